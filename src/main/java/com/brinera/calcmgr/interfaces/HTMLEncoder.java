package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.common.JSON;

import java.io.IOException;
import java.io.Writer;

/**
 * Each encoding comes in two forms: one returns a String, the other appends to a given writer or
 * JSON buffer. escapeSingleQuote is passed through in every form.
 */
public interface HTMLEncoder {
    /**
     * Encodes a String for use in HTML conforming to style rules akin to
     * Java String literals.
     *
     * @param str Raw text (plain text)
     * @return Safe textfield (HTML)
     */
    public String toHTML(String str, boolean escapeSingleQuote) throws IOException;

    /**
     * Encodes a String for use in HTML conforming to style rules akin to
     * Java String literals.
     *
     * @param text Raw text (plain text)
     * @param buf Buffer to append to
     */
    public void toHTML(Writer buf, String text, boolean escapeSingleQuote) throws IOException;

    /**
     * Encodes a String for use in HTML conforming to style rules akin to
     * Java String literals.
     *
     * @param str Raw text (plain text)
     * @return Safe textfield (HTML)
     */
    public String toJSONHTML(String str, boolean escapeSingleQuote) throws IOException;

    /**
     * Encodes a String for use in HTML conforming to style rules akin to
     * Java String literals.
     *
     * @param text Raw text (plain text)
     * @param buf Buffer to append to
     */
    public void toJSONHTML(JSON buf, String text, boolean escapeSingleQuote) throws IOException;
}
