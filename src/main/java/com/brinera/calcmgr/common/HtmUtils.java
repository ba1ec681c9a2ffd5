/*
 * Writes a string into out as HTML, optionally wrapped in an enclosing tag with alignment or
 * margin attributes and an inner style tag. Each public overload writes the opening markup and
 * hands the text to the private stringToHTML(out, str). That method splits the text at newlines
 * into <BR> breaks and passes each piece to ScanToken.normalize. The overload then closes the tags
 * in reverse order. All output goes through StreamWriter.write with out passed along as given, and
 * an empty string writes nothing at all, not even the tags.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.parser.tokenizer.ScanToken;

import java.io.IOException;

/** This class provides HTML Formatting methods.
*/
public class HtmUtils {
    public static final String SPACE = "&nbsp;";
        
    /**
     * Same as the four-argument overload with no alignment, so the opening tag gets no style
     * attribute.
     */
    public static void stringToHTML(Object out, String str, String enclosingTag)
            throws IOException {
        stringToHTML(out, str, enclosingTag, null);
    } // stringToHTML()
        
    /** Converts a string to a fully HTML encoded string with formatting, such
        as alignment.
    */
    public static void stringToHTML(Object out, String str, String enclosingTag,
                                    String align)
            throws IOException {
        // An empty string produces no output, not even an empty tag pair; a null str throws
        // NullPointerException here.
        if (str.length() > 0) {
            StreamWriter.write(out, "<");
            StreamWriter.write(out, enclosingTag);
                
            // Alignment becomes an inline CSS text-align rule; e.g. enclosingTag "td" and align
            // "right" open with <td style="text-align: right">.
            if (align!=null) {
                StreamWriter.write(out, " style=\"text-align: ");
                StreamWriter.write(out, align);
                StreamWriter.write(out, "\"");
            } // if
                
            StreamWriter.write(out, ">");
            stringToHTML(out, str);
            StreamWriter.write(out, "</");
            StreamWriter.write(out, enclosingTag);
            StreamWriter.write(out, ">");
        } // if
    } // stringToHTML()
    /**
     * Puts alignment in an align attribute rather than CSS, sets equal left and right margins, and
     * can wrap the text in an inner styleTag such as b.
     */
    public static void stringToHTML(Object out, String str, String enclosingTag,
                                    String align, String margin, String styleTag)
            throws IOException {
        if (str.length() > 0) {
            StreamWriter.write(out, "<");
            StreamWriter.write(out, enclosingTag);
                
            if (align!=null||margin!=null) {
                if (align!=null) {
                    StreamWriter.write(out, " align=\"");
                    StreamWriter.write(out, align);
                    StreamWriter.write(out, "\"");
                } // if
            } // if

            // The same margin value is used on both sides; e.g. margin "2em" gives
            // style="margin-left: 2em; margin-right: 2em".
            if (margin!=null) {
                StreamWriter.write(out, " style=\"margin-left: ");
                StreamWriter.write(out, margin);
                StreamWriter.write(out, "; margin-right: ");
                StreamWriter.write(out, margin);
                StreamWriter.write(out, "\"");
            } // if

            StreamWriter.write(out, ">");
            // The style tag opens inside the enclosing tag and closes before it, so the elements
            // stay properly nested.
            if (styleTag!=null) {
                StreamWriter.write(out, "<");
                StreamWriter.write(out, styleTag);
                StreamWriter.write(out, ">");
            } // if <b>
            stringToHTML(out, str);
            if (styleTag!=null) {
                StreamWriter.write(out, "</");
                StreamWriter.write(out, styleTag);
                StreamWriter.write(out, ">");
            } // if </b>
            StreamWriter.write(out, "</");
            StreamWriter.write(out, enclosingTag);
            StreamWriter.write(out, ">");
        } // if
    } // stringToHTML()

    /**
     * Emits only the text itself; the callers write the surrounding markup.
     */
    private static void stringToHTML(Object out, String str)
            throws IOException {
        if (str.length() > 0) {
            // Each newline becomes a <BR>
            int ndx;
                
            // Consumes str one line at a time: "a\nb" writes normalized "a", then <BR>, then
            // leaves "b" for the step below.
            while ((ndx=str.indexOf('\n'))>=0) {
                ScanToken.normalize(out, str.substring(0, ndx));
                StreamWriter.write(out, "<BR>");
                str = str.substring(ndx+1);
            } // while

            // Text after the last newline is written here; a trailing newline leaves an empty
            // remainder, so the output then ends with <BR>.
            if (str.length()>0) {
                ScanToken.normalize(out, str);
            } // if
        } // if
    } // stringToHTML()

} // HtmUtils
