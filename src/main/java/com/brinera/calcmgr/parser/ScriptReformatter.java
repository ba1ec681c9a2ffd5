/*
 * Converts script text between plain and HTML-escaped forms and marks parse errors for display.
 * escape replaces the four markup characters, and optionally CR and LF as numeric entities, while
 * unescape reverses the four named entities. cleanupScript turns non-breaking spaces into spaces
 * and tabs into three spaces, and can unescape and append a final newline. hiLiteError turns an
 * error's line and column range into string offsets and wraps that span in a tt element whose
 * title holds the escaped message.
 */
package com.brinera.calcmgr.parser;

public class ScriptReformatter {
    // const
    public static final String LESSTHAN = "&lt;";
    public static final String GREATERTHAN = "&gt;";
    public static final String AMPERSAND = "&amp;";
    public static final String DOUBLEQUOTE = "&quot;";

    /**
     * The two arrays pair up by index. Because the ampersand entity comes last, "&amp;lt;" is
     * decoded once to "&lt;" instead of all the way to "<".
     */
    static final String[] escaped = new String[] { LESSTHAN, GREATERTHAN, DOUBLEQUOTE, AMPERSAND };
    static final String[] natural = new String[] { "<", ">", "\"", "&" };  

    public static String escape(String text, StringBuilder buf)
    {
        return escape(text, buf, false);
    }

    protected static String cleanupScript(String script, boolean escape) {
        return cleanupScript(script, escape, false);
    }
    
    protected static  String cleanupScript(String script, boolean escape, boolean needsNewLine) {
        // Character 160 is the non-breaking space, and it is replaced by a plain space.
        script = script.replace((char)160, (char) 32);  

        if (escape)
            script = ScriptReformatter.unescape(script); 
        
        script = script.replace("\t", "   ");
        
        if (needsNewLine)
            return ScriptReformatter.endWithNewLine(script); 
    
        return script;
    }

    /**
     * Appends a newline only when the text after the last newline contains a non-whitespace
     * character. "a\nb" becomes "a\nb\n", while "a\n  ", text already ending in a newline, and
     * text with no newline at all come back unchanged.
     */
    protected static String endWithNewLine(String script) {
        int lastNL = script.lastIndexOf('\n');
        if (lastNL < 0 || lastNL >= script.length()-1)
            return script;
        // check to see if it just whitespace
        for (; lastNL < script.length(); lastNL++)
            if (!isWhiteSpace(script.charAt(lastNL)))
                return script + '\n';
        return script;
    }
    
    protected static boolean isWhiteSpace(char c) {
        switch (c) {
        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case ' ':
        case 8201:  // thin space
            return true;
        default:
            return false;
        }
    }

    /**
     * Copies runs of untouched characters into buf only once a replacement occurs, with pos
     * marking where the pending run starts. For example, "a<b" becomes "a&lt;b". Without crlf,
     * line breaks pass through unchanged.
     */
    public static String escape(String text, StringBuilder buf, boolean crlf)
    {
        int length = text.length();
        int pos = 0;
        if (buf == null)
             buf = new StringBuilder();
        // Any content already in a caller-supplied buffer is discarded, so one buffer can be
        // reused across calls.
        buf.setLength(0);
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            String rep = null;
            switch (ch)
            {
            case '\n':
                if (crlf) rep = "&#10;"; break;
            case '\r':
                if (crlf) rep = "&#13;"; break;
            case '"':
                rep = DOUBLEQUOTE; break;
            case '&':
                rep = AMPERSAND; break;
            case '<':
                rep = LESSTHAN; break;
            case '>':
                rep = GREATERTHAN; break;
            }
            if (rep != null)
            {
                //Save to the buffer and replace the char to an HTML Entity
                if (i > pos)
                    buf.append(text.substring(pos, i));
                buf.append(rep);
                pos = i + 1;
            }
        }
        // Perform below IFF modifications made
        if (pos == 0)
            return text;
        // Finish saving info to buffer 
        buf.append(text.substring(pos));
        return buf.toString();
    }

    protected static String getErrorTitle(String msg) {
        // Line breaks are encoded as well, so a multi-line message survives inside the attribute
        // value.
        return " title=\"" + escape(msg, null, true) + "\" ";
    }

	protected static String hiLiteError(boolean escape, String script, boolean showErr, String msg, int beginline, int endline, int beginCol, int endCol) {
		//Special handling of Lexical error: take the position from the message text
		String lexErr1 = "Lexical error at line "; 
		String lexErr2 = ", column "; 
		String lexErr3 = "."; 
		if (msg.contains(lexErr1)){
		   int ls = msg.indexOf(lexErr1)+lexErr1.length();
		   int le = msg.indexOf(lexErr2, ls);
		   int cs = le+lexErr2.length();
		   int ce = msg.indexOf(lexErr3, cs);
		   beginline = Integer.parseInt(msg.substring(ls, le))-1; //the line in the message is 1 based, convert to zero based
		   beginline = endline = beginline; 

		   beginCol = Integer.parseInt(msg.substring(cs, ce))-1; //the column in the message is 1 based, convert to zero based
		   beginCol = endCol = beginCol;
		   
		}
		
		// Line lengths exclude the newline characters, which is why the line index is added back
		// below.
		String[] lines = script.split("[\n]");
		int startOff = 0;
		for (int i=0;i<beginline && i < lines.length;i++)
			startOff += lines[i].length();
		
		int endOff = startOff;
		if (endline > beginline)
		{
			for (int i=beginline;i<endline && i < lines.length;i++)
				endOff += lines[i].length();
		}
		
		startOff += (beginCol+beginline);
		endOff	+= (endCol+endline);
		
		String errorTitle = "";
		if (showErr) 
			errorTitle = getErrorTitle(msg);
		
		// The end offset is inclusive and is clamped to the last character. An inverted range
		// falls back to highlighting the whole script.
		if (endOff >= script.length())
			endOff = script.length() - 1;
		
		if (startOff > endOff)
		{
			startOff = 0;
			endOff = (script.length() - 1);
		}
		
		// Make sure the hilite isnt blank or spaces
		if ((endOff-startOff) >= 0)
		{
			String hilit = script.substring(startOff,endOff+1);
			if (hilit.trim().length() > 0) {
				StringBuilder buff = null;
				if (escape) {
					buff = new StringBuilder();
				}
				
				if (hilit.trim().length() == 0)
				{
					startOff = 0;
					endOff = script.length() - 1;
					hilit = script;
				}
				else if (escape)
				{
					hilit = escape(hilit, buff);	
				}
				
	
				if (escape) {
					// Each piece is escaped separately so the inserted tt tags themselves stay as
					// markup.
					script = escape(script.substring(0,startOff),buff) + "<tt" + errorTitle + ">" + hilit + "</tt>" + escape(script.substring(endOff+1),buff);
				}
				else {
					script = script.substring(0,startOff) + "<tt" + errorTitle + ">" + hilit + "</tt>" + script.substring(endOff+1);
				}
			}
			else if(escape) {
				StringBuilder buff = new StringBuilder();
				script = "<tt" + errorTitle + ">" + escape(script,buff) + "</tt>";
			}else {
				script = "<tt" + errorTitle + ">" + script +  "</tt>";
			}
		}
		//Nothing to highlight, wrap the whole script
		else if(escape) {
			StringBuilder buff = new StringBuilder();
			script = "<tt" + errorTitle + ">" + escape(script, buff) +  "</tt>";
		}else {
			script = "<tt" + errorTitle + ">" + script +  "</tt>";
		}
		
		return script;
	}

    /**
     * Applies each entity replacement in turn across the whole string, in the order of the escaped
     * array.
     */
    public static String unescape(String inString) 
    { 
        for (int i = 0; i < escaped.length; i ++)
            inString = inString.replace(escaped[i],natural[i]);
        return inString; 
    } 
}
