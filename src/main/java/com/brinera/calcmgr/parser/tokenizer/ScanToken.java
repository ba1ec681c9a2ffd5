/*
 * Represents one token in a singly linked chain and renders its slice of a source line as HTML.
 * The token carries an offset, a length, a running line number and an optional SyntaxStyle. The
 * static toHTML splits the slice at newlines and increments the token's line number at each one.
 * It returns a flag telling whether the next output must begin with a line number, so a caller
 * passes that flag from one token to the next. The static normalize overloads escape text
 * character by character to any output that StreamWriter accepts.
 */
package com.brinera.calcmgr.parser.tokenizer;

import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.xml.XmlUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

public class ScanToken {
    private SyntaxStyle style = null;
    private int offset;
    private int length;
    private ScanToken next;
    private int id;
    private int lineNumber;

    public ScanToken(int id) {
        this.id = id;
        // The style comes from EditorSettings by id; the constructor taking only a style leaves id
        // at 0.
        style = EditorSettings.getStyles(id);
    }

    public ScanToken(SyntaxStyle style) {
        this.style = style;
    }

    public ScanToken(int id, SyntaxStyle style) {
        this.id = id;
        this.style = style;
    }

    public int getId() {
        return id;
    }

    public SyntaxStyle getSyntaxStyle() {
        return style;
    }

    public void setSyntaxStyle(SyntaxStyle style) {
        this.style = style;
    }

    public boolean isBold() {
        if (style != null) {
            return style.isBold();
        } else {
            return false;
        }
    }

    public boolean isItalic() {
        if (style != null) {
            return style.isItalic();
        } else {
            return false;
        }
    }

    /**
     * Only bold and italic count here, so an underlined style still reports plain, unlike
     * SyntaxStyle.isPlain.
     */
    public boolean isPlain() {
        if (style != null) {
            return (!style.isBold() && !style.isItalic());
        } else {
            return true;
        }
    }

    public int getLength() {
        return length;
    }

    public void setLength(int len) {
        this.length = len;
    }

    public ScanToken getNext() {
        return next;
    }

    /**
     * Sets the single successor, replacing any existing one rather than appending to the end of
     * the chain.
     */
    public void addNext(ScanToken next) {
        this.next = next;
    }

    public int getFontStyle() {
        if (isBold() && isItalic()) {
            // BOLD and ITALIC are distinct bits, so their sum equals their bitwise OR; a null
            // style yields PLAIN.
            return Font.BOLD + Font.ITALIC;
        } else if (isBold()) {
            return Font.BOLD;
        } else if (isItalic()) {
            return Font.ITALIC;
        } else {
            return Font.PLAIN;
        }
    }

    private void toHTML(Writer writer, String buff) throws IOException {
        // An empty slice writes nothing, not even empty style tags; a null style falls back to
        // escaping only.
        if (buff.length() > 0) {
            if (style == null) {
                XmlUtil.escapeXMLString(writer, buff, false, false);
            } else {
                style.toHTML(writer, buff);
            }
        }
    }

    public boolean toHTML(Writer writer, String line,
                          int offset, boolean showLineNumber, boolean addLineNumber) throws IOException {
        // Uses the offset argument, not the stored offset field, together with the stored length.
        return toHTML(this, writer, line, offset, this.length, showLineNumber, addLineNumber);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int number) {
        this.lineNumber = number;
    }

    public int incrementLineNumber() {
        return ++lineNumber;
    }

    public static boolean toHTML(ScanToken token, Writer writer, String line,
                                 int offset, int length, boolean showLineNumber, boolean addLineNumber) throws IOException {
        // Throws StringIndexOutOfBoundsException when offset plus length runs past the end of the
        // line. Tabs are widened after the cut, so the cut itself follows the original offsets.
        line = line.substring(offset, offset + length);
        line = line.replaceAll("\t", "  ");
        int index = line.indexOf('\n');
        addLineNumber = addLineNumber(token, writer, showLineNumber, addLineNumber);
        if (index < 0) {
            addText(token, writer, line);
        } else {
            do {
                String text = line.substring(0, index);
                addLineNumber = addLineNumber(token, writer, showLineNumber, addLineNumber);
                addText(token, writer, text);
                writer.write("\n");
                token.incrementLineNumber();
                addLineNumber = true;
                line = line.substring(index + 1);
            } while ((index = line.indexOf('\n')) >= 0);

            if (line.length() > 0) {
                addLineNumber = addLineNumber(token, writer, showLineNumber, addLineNumber);
                addText(token, writer, line);
            }
        }
        return addLineNumber;
    }

    private static boolean addLineNumber(ScanToken token, Writer writer, boolean showLineNumber, boolean addLineNumber) throws IOException {
        // Writes the current number in the line-number style, padded to 4 digits, then clears the
        // flag so it is written once per line.
        if (showLineNumber && addLineNumber) {
            SyntaxStyle lineStyle = EditorSettings.getLineNumberStyle();
            lineStyle.toHTML(writer, token.getLineNumber(), 4);
            addLineNumber = false;
        }
        return addLineNumber;
    }

    private static void addText(ScanToken token, Writer writer, String text) throws IOException {
        if (token != null) {
            token.toHTML(writer, text);
        } else {
            XmlUtil.escapeXMLString(writer, text, false, false);
        }
    }

    public static void normalize(InputStream inpStream, Object outStream) throws IOException {
        if (inpStream == null) {
            return;
        }
        // Decodes as UTF-8; the finally block closes the reader, and closing an InputStreamReader
        // also closes the wrapped stream.
        Reader reader = new InputStreamReader(inpStream, "UTF-8");
        try {
            for (int ch = -1; (ch = reader.read()) != -1; ) {
                normalize(outStream, (char) ch);
            }
        } finally {
            FileUtils.close(reader);
        }
    }

    /**
     * Unlike the stream overload, this overload leaves the reader open for the caller to close.
     */
    public static void normalize(Reader reader, Object outStream) throws IOException {
        if (reader == null) {
            return;
        }
        for (int ch = -1; (ch = reader.read()) != -1; ) {
            normalize(outStream, (char) ch);
        }
    }

    public static void normalize(Object outStream, String str) throws IOException {
        if (str == null) {
            return;
        }
        int len = str.length();
        for (int i = 0; i < len; i++) {
            normalize(outStream, str.charAt(i));
        }
    }

    /**
     * A space becomes &nbsp; so runs of spaces keep their width in HTML; every other character is
     * written unchanged.
     */
    public static void normalize(Object outStream, char ch) throws IOException {
        switch (ch) {
            case '<':
                StreamWriter.write(outStream, "&lt;");
                break;
            case '>':
                StreamWriter.write(outStream, "&gt;");
                break;
            case '&':
                StreamWriter.write(outStream, "&amp;");
                break;
            case '"':
                StreamWriter.write(outStream, "&quot;");
                break;
            case ' ':
                StreamWriter.write(outStream, "&nbsp;");
                break;
            default:
                StreamWriter.write(outStream, ch);
        }

    }
}
