/*
 * Checks member tokens from a parsed CalcScript. It keeps only the tokens that still need a check,
 * asks the subclass which of their unquoted names are invalid, and then either throws at the first
 * invalid token it can locate or collects one message per invalid name. Subclasses answer the
 * hidden-member, dimension and invalid-member questions. Script variables are gathered from the
 * parser on first use unless set beforehand, and messages build up in msg until dispose.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.interfaces.IKeyGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * This class validates the member names used in the CalcScript.
 * <p>
 * <i>Usage:<br>Instantiate with the parser and then call {@link #validate(boolean)} method.</i>
 * <p>
 */
public abstract class CalcScriptMemberValidator
{
    protected CalcScriptParseHelper parser = null;
    
    protected Map<String, String> scriptVars = null;
    protected StringBuilder msg = null;
    
    public CalcScriptMemberValidator() {
    }
    
    
    /**
     * Instantiates a new Calc Member validator,
     * 
     * @param parser supplying the member tokens to validate
     */
    public CalcScriptMemberValidator(CalcScriptParseHelper parser)
    {
    	this.parser = parser;
    }

    public CalcScriptParseHelper getParser() {
    	return parser;
    }
    
    public void setParser(CalcScriptParseHelper parser) {
    	this.parser = parser;
    }

    public void setScriptVars(Map<String, String> scriptVars) {
    	this.scriptVars = scriptVars;
    }
    
    public Map<String, String> getScriptVars() {
    	// The map is filled from the parser only once, so parser must be set first unless
    	// setScriptVars supplied a non-null map.
    	if (scriptVars == null) {
    		scriptVars = new HashMap<String, String>();
    		parser.findScriptVariables(scriptVars);
    	}
    	
    	return scriptVars;
    }
    
    public void validate(boolean showAllErrors) throws Exception {
        validate(parser.getMemberTokens(true), showAllErrors);
    }
    
    public void validate(ParserToken[] tokens, boolean showAllErrors) throws Exception {
    	if (Util.isEmpty(tokens)) return;
        
    	// Keys drop the double quotes, so a name returned by getInvalidMembers, such as Sales,
    	// finds the token written as "Sales".
    	CHashList<String, ParserToken> list = 
    			new CHashList<String, ParserToken>(new IKeyGenerator<String, ParserToken>() {
					@Override
					public String generateKey(ParserToken token) {
						return Util.removeDQuoteString(token.toString().trim(), true);
					} });
    	
        for (int i = 0; i < tokens.length; i++) {
        	ParserToken token = tokens[i];
        	String member = token.toString().trim();
        	if (validationRequired(member)) {
        		list.add(token);
        	}
        }
        
        if (list.size() == 0) return;
        
        String[] members = new String[list.size()];
        String[] dims = new String[members.length];
        for (int i = 0; i < members.length; i++) {
        	// The two arrays run in parallel with equal length, and every dims entry is an empty
        	// string.
        	dims[i] = ""; members[i] = Util.removeDQuoteString(list.get(i).toString(), true); 
        }
        
        String[] invMembers = getInvalidMembers(dims, members);
        try {
	        ParserToken token;
	        if (!Util.isEmpty(invMembers)) {
	        	for (int i = 0; i < invMembers.length; i++) {
	        		String invalidMember = invMembers[i];
	        		// The base class returns false here, so every invalid name is reported unless
	        		// a subclass overrides it.
	        		if (!isExecutionVariable(invalidMember)) {
		        		if (!showAllErrors) {
		        			// If no token matches the name, nothing is thrown for it and the loop
		        			// moves on to the next invalid name.
		        			token = list.getValue(invalidMember);
		        			if (token != null) {
		        				throw new ParsingException(getInvalidMemberMessage(invalidMember),
		        					token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(),
		        					true);
		        			}
		        		} else {
		        			addMessage(getInvalidMemberMessage(invalidMember));
		        		}
	        		}
	        	}
	        }
        } finally {
            // The list is disposed even when a ParsingException leaves the method.
            list.dispose();
        }
    }
    
    public String getMessage() {
    	if (msg != null) {
    		return msg.toString();
    	} else {
    		return "";
    	}
    }

    protected void addMessage(String message) {
    	if (message != null && message.length() > 0) {
	    	if (msg == null) {
	    		msg = new StringBuilder();
	    	} else if (msg.length() > 0) {
	    		msg.append("\n");
	    	}
	    	
	    	msg.append(message);
    	}
    }
    
    protected boolean validationRequired(String member)  throws Exception{
    	// Names starting with {, & or [ are skipped. Other names are unquoted and excluded if they
    	// are hidden, a script variable or a dimension, checked in that order.
    	if (!member.startsWith("{") && !member.startsWith("&") && !member.startsWith("[")) {
    		member = Util.removeDQuoteString(member, true);
    		if (isHiddenMember(member)) return false;
    		if (getScriptVars() != null && getScriptVars().get(member) != null) return false;
    		if (isDimension(member)) return false;
    		return true;
    	} else {
    		return false;
    	}
    }

    protected boolean isExecutionVariable(String member) {
    	// Hook that lets subclasses keep names from being reported as invalid.
    	return false;
    }
    
    protected String getInvalidMemberMessage(String member) {
    	return CalcManagerStrings.getString(2155, member);
    }
    
    protected abstract boolean isHiddenMember(String member);
    protected abstract boolean isDimension(String member);
    protected abstract String[] getInvalidMembers(String[] dims, String[] members) throws Exception;

    public void dispose() {
    	parser = null;
    	scriptVars = null;
    	msg = null;
    }
}
