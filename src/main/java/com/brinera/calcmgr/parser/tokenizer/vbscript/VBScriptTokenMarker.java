/*
 * Configures the EditorTokenMarker base for VBScript: its operator set includes a backslash and a
 * caret, // comments are off and apostrophe comments are on. The first instance reads the token
 * table and clones the shared styles, replacing entry 5 with a plain blue style. Later instances
 * reuse both through static caches.
 */
package com.brinera.calcmgr.parser.tokenizer.vbscript;

import com.brinera.calcmgr.parser.tokenizer.EditorSettings;
import com.brinera.calcmgr.parser.tokenizer.EditorToken;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.SyntaxStyle;

import java.awt.Color;
import java.util.Map;

public class VBScriptTokenMarker extends EditorTokenMarker {
    private static volatile Map<String, EditorToken> tokens = null;
    private static SyntaxStyle[] styles = null;
    private static VBScriptTokenMarker marker = null;

    public VBScriptTokenMarker() {
        operators = "^*\\/&+->=<";
        if (tokens == null) {
            readTokens();
            tokens = super.tokens;
            styles = EditorSettings.cloneStyles();
            // Changes only this class's cloned array, so other markers that use the shared styles
            // keep their entry 5.
            styles[5] = new SyntaxStyle(Color.decode("#0000ff"), false, false, false);
        } else {
            super.tokens = tokens;
        }
    }

    @Override
    protected boolean doesSupportDoubleSlashComment() {
        return false;
    }

    @Override
    protected boolean isCharKeyWord(char ch) {
        if (ch == '@') {
            return true;
        } else {
            return super.isCharKeyWord(ch);
        }
    }

    protected boolean isComment(String line, int startIndex, int index) {
        String string = line.substring(startIndex, index);
        // Trimming lets leading whitespace precede the apostrophe: "  ' note" counts as a comment.
        // Indices out of range throw StringIndexOutOfBoundsException.
        if (string.trim().startsWith("'")) {
            return true;
        } else {
            return false;
        }
    }

    protected SyntaxStyle getStyleForToken(int tokenType) {
        // Types 3 and 10 get no style; every other type is looked up in this class's styles rather
        // than the shared ones.
        if (tokenType == 3) {
            return null;
        } else if (tokenType == 10) {
            return null;
        } else {
            return EditorSettings.getStyles(styles, tokenType);
        }
    }

    protected boolean doesSupportQuotedComment() {
        return true;
    }

    public static synchronized VBScriptTokenMarker getMarker() {
        if (marker == null) {
            marker = new VBScriptTokenMarker();
        }
        return marker;
    }
}
