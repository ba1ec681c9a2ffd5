/*
 * Holds a color with bold, italic and underline flags and writes text or padded line numbers as
 * HTML wrapped in a font color tag plus b, i and u tags. The hex color string is computed once, in
 * the constructor. Opening tags go out in the order b, i, u and closing tags in the reverse order,
 * so the markup nests correctly. The Writer and StringBuilder variants produce identical markup.
 */
package com.brinera.calcmgr.parser.tokenizer;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;

public class SyntaxStyle implements Cloneable {
    private final static String START_BOLD = "<b>";
    private final static String START_ITALIC = "<i>";
    private final static String START_UNDERLINE = "<u>";
    private final static String START_FONT = "<font color=\"";
    private final static String END_BOLD = "</b>";
    private final static String END_ITALIC = "</i>";
    private final static String END_UNDERLINE = "</u>";
    private final static String END_FONT = "</font>";

    private Color color;
    private boolean italic;
    private boolean bold;
    private boolean underline;
    /**
     * Cached "#rrggbb" form of color, built once by getColorHexString.
     */
    private String colorString;

    public SyntaxStyle(Color color, boolean italic, boolean bold, boolean underline) {
        this.color = color;
        this.italic = italic;
        this.bold = bold;
        this.underline = underline;
        this.colorString = getColorHexString(color);
    }

    public String getColorString() {
        return colorString;
    }

    public Color getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderLine() {
        return underline;
    }

    public boolean isPlain() {
        return !bold && !italic && !underline;
    }

    public void toHTML(Writer writer, String line) throws IOException {
        toHTML(writer, getColorString(), bold, italic, underline, line);
    }

    public void toHTML(Writer writer, int lineNumber, int length) throws IOException {
        // isColor is true when the color string is empty, and in that case no tags are written at
        // all, so the bold, italic and underline flags are dropped as well.
        boolean isColor = Util.isEmpty(colorString);
        if (!isColor) {
            writeStyleStart(writer, colorString, bold, italic, underline);
        }
        formatLineNumber(writer, lineNumber, length);
        if (!isColor) {
            writeStyleEnd(writer, bold, italic, underline);
        }
    }

    public void toHTML(StringBuilder writer, int lineNumber, int length) {
        boolean isColor = Util.isEmpty(colorString);
        if (!isColor) {
            writeStyleStart(writer, colorString, bold, italic, underline);
        }
        formatLineNumber(writer, lineNumber, length);
        if (!isColor) {
            writeStyleEnd(writer, bold, italic, underline);
        }
    }

    /**
     * Pads with leading zeros to length digits and adds two spaces: 7 with length 4 gives "0007
     * ". A wider number is neither padded nor cut, so 12345 gives "12345  ".
     */
    public static void formatLineNumber(StringBuilder writer, int lineNumber, int length) {
        String ch = String.valueOf(lineNumber);
        length -= ch.length();
        while (length > 0) {
            writer.append('0');
            length--;
        }
        writer.append(ch);
        writer.append("  ");
    }

    public static void formatLineNumber(Writer writer, int lineNumber, int length) throws IOException {
        String ch = String.valueOf(lineNumber);
        length -= ch.length();
        while (length > 0) {
            writer.write('0');
            length--;
        }
        writer.write(ch);
        writer.write("  ");
    }

    public static void toHTML(Writer writer, String colorString,
                              boolean bold, boolean italic, boolean underline,
                              String line) throws IOException {
        // With an empty color string the text is only escaped, with no tags; the tag writers
        // always emit a font tag, so bold and italic need a color.
        boolean isColor = Util.isEmpty(colorString);
        if (!isColor) {
            writeStyleStart(writer, colorString, bold, italic, underline);
        }
        XmlUtil.escapeXMLString(writer, line, false, false);
        if (!isColor) {
            writeStyleEnd(writer, bold, italic, underline);
        }
    }

    private static void writeStyleStart(Writer writer, String colorString,
                                        boolean bold, boolean italic, boolean underline) throws IOException {
        writer.write(START_FONT);
        writer.write(colorString);
        writer.write("\">");
        if (bold) {
            writer.write(START_BOLD);
        }
        if (italic) {
            writer.write(START_ITALIC);
        }
        if (underline) {
            writer.write(START_UNDERLINE);
        }
    }

    private static void writeStyleEnd(Writer writer, boolean bold, boolean italic, boolean underline) throws IOException {
        // Closes in the reverse of the opening order so the tags nest properly.
        if (underline) {
            writer.write(END_UNDERLINE);
        }
        if (italic) {
            writer.write(END_ITALIC);
        }
        if (bold) {
            writer.write(END_BOLD);
        }
        writer.write(END_FONT);
    }

    private static void writeStyleStart(StringBuilder writer, String colorString,
                                        boolean bold, boolean italic, boolean underline) {
        writer.append(START_FONT);
        writer.append(colorString);
        writer.append("\">");
        if (bold) {
            writer.append(START_BOLD);
        }
        if (italic) {
            writer.append(START_ITALIC);
        }
        if (underline) {
            writer.append(START_UNDERLINE);
        }
    }

    private static void writeStyleEnd(StringBuilder writer, boolean bold, boolean italic, boolean underline) {
        if (underline) {
            writer.append(END_UNDERLINE);
        }
        if (italic) {
            writer.append(END_ITALIC);
        }
        if (bold) {
            writer.append(END_BOLD);
        }
        writer.append(END_FONT);
    }

    public static String getColorHexString(Color c) {
        // The mask drops the alpha byte, and toHexString drops leading zeros. For Color(0,0,255)
        // it yields "ff", which is prefixed with "#0000" to give "#0000ff"; black yields "0" and
        // becomes "#000000". A null color throws NullPointerException.
        String colString = Integer.toHexString(c.getRGB() & 0x00FFFFFF);
        return "#000000".substring(0, 7 - colString.length()).concat(colString);
    }
}
