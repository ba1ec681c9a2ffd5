package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.util.ArrayList;

/**
 * This class parses the CalcScript code and returns a list of member names
 * used in the CalcScript. Result may contain duplicate member names.
 * <p>
 * <i>Usage:<br>Instantiate with the script and then call {@link #getMembers()} method.</i>
 * <p>
 */
public class CalcScriptMembers
{
    private String script = null;
    private SimpleNode node = null;

    ArrayList<String> list = new ArrayList<String>();
    ArrayList<String> xlist = new ArrayList<String>();
    
    /**
     * Instantiates a new Calc Member parser.
     * 
     * @param script is the Calc Script statement to parse for Member names.
     */
    public CalcScriptMembers(String script)
    {
        // Trims the script and appends ";" when it is missing. A null script throws
        // NullPointerException here.
        this.script = script.trim();
        if (!this.script.endsWith(";")) this.script = this.script + ";"; //$NON-NLS-1$
    }

    /**
     * Instantiates a new Calc Member parser,
     * 
     * @param node is parsed node reference to extract member names. 
     * This will fetch all the member names used in the script.
     */
    public CalcScriptMembers(SimpleNode node)
    {
    	this.node = node;
    }

    /**
     * Parses the calc script statements to get the array of Member names.
     * 
     * @return member names string array from the script.<br>
     * The array also contains any quote characters contained in the script.
     * 
     * @throws ParsingException in case the script has parsing errors. 
     */
    public String[] getMembers() throws ParsingException
    {
    	parse();

        // Both lists are cleared on every call, so results do not build up. The node is parsed
        // only once.
        list.clear();xlist.clear();
        findMbrs(node);
        return list.toArray(new String[list.size()]);
    }

    private void parse() throws ParsingException {
    	if (node == null) {
            CalcScriptParseHelper helper = new CalcScriptParseHelper();
            helper.parse(script, false);
            node = helper.getRootNode();
    	}
    }
    
    private void findMbrs(SimpleNode currNode) {
        int count = currNode.jjtGetNumChildren();
        if (count > 0) {
        	SimpleNode child;
            for (int i = 0; i < count; i++) {
            	child = (SimpleNode)currNode.jjtGetChild(i);
            	// A leaf node with id 71 is always taken. With children, it is taken only when its
            	// first child has id 72. No #Missing or script-variable filtering happens here.
            	if (child.getId() == 71) {
            		if (child.jjtGetNumChildren() == 0) {
            			list.add(child.toString().trim());
            		} else {
            			SimpleNode childChild = (SimpleNode) child.jjtGetChild(0);
            			if (childChild.getId() == 72) {
	            			String mbrName = child.toString().trim();
	                		list.add(mbrName);
            			}
            		}
            	} else if (child.getId() == 74) {
            		xlist.add(child.toString().trim());
            		findMbrs(child);
            	} else if (child.jjtGetNumChildren() > 0) {
            		findMbrs(child);
            	}
            }
        }
    }
    
    /**
     * After this the lists are null, so a later getMembers call throws NullPointerException.
     */
    public void dispose() {
    	if (list != null) list.clear();
    	if (xlist != null) xlist.clear();
    	
    	script = null;
    	node = null;
    	list = null;
    	xlist = null;
    }
}
