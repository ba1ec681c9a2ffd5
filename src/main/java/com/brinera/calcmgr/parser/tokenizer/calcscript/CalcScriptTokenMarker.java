/*
 * Configures the EditorTokenMarker base for calc scripts: it sets the operator characters, enables
 * // comments and treats '@' as a keyword character. The first instance reads the token table, and
 * every later instance reuses it. getMarker hands out a single shared instance.
 */
package com.brinera.calcmgr.parser.tokenizer.calcscript;

import com.brinera.calcmgr.parser.tokenizer.EditorToken;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;

import java.util.Map;

public class CalcScriptTokenMarker extends EditorTokenMarker {
    /**
     * The static cache hides the inherited tokens field; volatile makes the map assigned by one
     * thread visible to others.
     */
    private static volatile Map<String, EditorToken> tokens = null;
    private static CalcScriptTokenMarker marker = null;

    public CalcScriptTokenMarker() {
        operators = "*/%+->=<!";
        // Only the first construction pays for readTokens; later ones copy the cached map into the
        // inherited field.
        if (tokens == null) {
            readTokens();
            tokens = super.tokens;
        } else {
            super.tokens = tokens;
        }
    }

    protected boolean doesSupportDoubleSlashComment() {
        return true;
    }

    protected boolean isCharKeyWord(char ch) {
        if (ch == '@') {
            return true;
        } else {
            return super.isCharKeyWord(ch);
        }
    }

    public static synchronized CalcScriptTokenMarker getMarker() {
        if (marker == null) {
            marker = new CalcScriptTokenMarker();
        }
        return marker;
    }
}
