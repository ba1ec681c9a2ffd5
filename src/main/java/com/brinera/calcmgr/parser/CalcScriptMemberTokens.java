package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.util.Map;

/**
 * This class parses the CalcScript code and returns the member tokens
 * used in the CalcScript.
 * <p>
 * <i>Usage:<br>Instantiate with the script and then call {@link #getMembers(boolean)} method.</i>
 * <p>
 */
public class CalcScriptMemberTokens
{
    private String script = null;
    private SimpleNode node = null;
    private boolean ignoreFuncs = true;

    CHashList<String, ParserToken> mbrTokens = new CHashList<String, ParserToken>(new ParserTokenKeyGen());
    Map<String, String> scriptVars = new CHashMap<String, String>();
    
    /**
     * true collects member tokens; false rewrites member nodes in place using replaceMembers.
     */
    private boolean action = true;
    private Map<String, String> replaceMembers = null;
    
    /**
     * Instantiates a new Calc Member parser.
     * 
     * @param script is the Calc Script statement to parse for Member names.
     */
    public CalcScriptMemberTokens(String script)
    {
        this.script = script.trim();
        if (!this.script.endsWith(";")) this.script = this.script + ";"; //$NON-NLS-1$
    }

    /**
     * Instantiates a new Calc Member parser,
     * 
     * @param node is parsed node reference to extract member names. 
     * This will fetch all the member names used in the script.
     */
    public CalcScriptMemberTokens(SimpleNode node)
    {
    	this.node = node;
    }

    /**
     * Parses the calc script statements to get the array of Member names.
     * 
     * @param ignoreFuncs when true, members that appear inside function calls such as <code>@name(parm, param)</code> are skipped.
     * 
     * @return member names string array from the script.<br>
     * The array also contains any quote characters contained in the script.
     * 
     * @throws ParsingException in case the script has parsing errors. 
     */
    public String[] getMembers(boolean ignoreFuncs) throws ParsingException {
    	action = true;
    	ParserToken[] tokens = getTokens(ignoreFuncs);
    	return ParserToken.toStringArray(tokens);
    }

    /**
     * Parses the calc script statements to get the array of Member Tokens.
     * 
     * @param ignoreFuncs when true, members that appear inside function calls such as <code>@name(parm, param)</code> are skipped.
     * 
     * @return ParserToken array of Member tokens found in the script.<br>
     * Each token represents a single occurrence of the Member in the script.
     * 
     * @throws ParsingException in case the script has parsing errors. 
     */
    public ParserToken[] getTokens(boolean ignoreFuncs) throws ParsingException {
    	action = true;
    	this.ignoreFuncs = ignoreFuncs;
    	getMemberTokens();
    	// mbrTokens is never cleared here, so each call adds to what earlier calls collected.
    	return mbrTokens.toArray(new ParserToken[mbrTokens.size()]);
    }

    /**
     * Replaces member names in the parsed script.
     * 
     * @param replaceMembers is the map containing the replace member list.
     * @return script with the replacement values.
     */
    public String replaceMembers(Map<String, String> replaceMembers) {
    	// Reuses the same ignoreFuncs as the last getTokens call (true by default), so members
    	// inside function calls are replaced only after getTokens(false). Script variables are
    	// excluded only if an earlier getTokens call loaded them.
    	this.replaceMembers = replaceMembers;
    	action = false;
    	try {
    		parse();
    	} catch (ParsingException e) {
    		// Wrapped because this method does not declare ParsingException.
    		throw new IllegalStateException(e);
    	}
    	findMbrs(node, null);
    	// The tree is edited in place, so later calls on this object see the replaced names.
    	return node.toStringWithComments();
    }
    
    private void getMemberTokens() throws ParsingException {
    	parse();

        // Loaded before the walk so isMember can exclude script variables, compared by their
        // unquoted names.
        String[] scriptVars = new CalcScriptScriptVariables(node).getVariables();
        for (String scriptVar : scriptVars) {
        	this.scriptVars.put(scriptVar, scriptVar);
        }
        
        findMbrs(node, null);
    }
    
    private void parse() throws ParsingException {
    	if (node == null) {
            CalcScriptParseHelper helper = new CalcScriptParseHelper();
            helper.parse(script, false);
            node = helper.getRootNode();
    	}
    }
    
    private boolean isMember(String mbrName) {
    	// #Missing (in any case) and names holding ? or * are never treated as members.
    	if (mbrName.equalsIgnoreCase("#Missing") ||
    	    mbrName.indexOf('?') >= 0 || mbrName.indexOf('*') >= 0) {
    		return false;
    	}
    	
    	mbrName = Util.removeDQuoteString(mbrName);
    	return !scriptVars.containsKey(mbrName);
    }

    private void findMbrs(SimpleNode currNode, String functionName) {
        int count = currNode.jjtGetNumChildren();
        if (count > 0) {
        	SimpleNode child;
            for (int i = 0; i < count; i++) {
            	child = (SimpleNode)currNode.jjtGetChild(i);
            	// A leaf node with id 71 or 25 is checked as a name candidate. The same node with
            	// children is taken only when its first child has id 72, and then without the
            	// isMember check.
            	if (child.getId() == 71 || 
            	     child.getId() == 25) {
            		if (child.jjtGetNumChildren() == 0) {
            			String mbrName = child.toString().trim();
            			if (!Util.isEmpty(mbrName)) {
	                		if (functionName == null) {
	                			if (isMember(mbrName)) proceess(child);
	                		} else if (CalcScriptParseHelper.functionOptions.get(mbrName.toUpperCase()) == null) {
	                			if (isMember(mbrName)) proceess(child);
	                		}
            			}
            		} else {
        				SimpleNode childChild = (SimpleNode) child.jjtGetChild(0);
        				if (childChild.getId() == 72) {
        					proceess(child);
        				}            			
            		}
            	} else if (child.jjtGetNumChildren() > 0) {
            		// Function calls are walked only when ignoreFuncs is false. The function name
            		// comes from the call's first token.
            		if (child.getId() == 102) {
            			if (!ignoreFuncs) {
	        				String funcName = child.first_token.toString().trim();
	        				findMbrs(child, funcName);
            			}
            		} else {
            			findMbrs(child, functionName);
            		}
            	}
            }
        }
    }
    
    protected void proceess(SimpleNode child) {
		if (action) {
			mbrTokens.add(CalcScriptParseHelper.getToken(child, true));
		} else {
			// The lookup uses the unquoted name. A match is written back in double quotes, and
			// names missing from the map stay as they are.
			String mbrName = Util.removeDQuoteString(child.toString());
			mbrName = replaceMembers.get(mbrName);
			if (mbrName != null) {
				CalcScriptParseHelper.updateNodeWithValue(child, Util.dQuoteString(mbrName));
			}
		}
    }
    
    public void dispose() {
    	if (mbrTokens != null) mbrTokens.dispose();
    	if (scriptVars != null) scriptVars.clear();
    	
    	script = null;
    	node = null;
    	mbrTokens = null;
    	scriptVars = null;
    }
}
