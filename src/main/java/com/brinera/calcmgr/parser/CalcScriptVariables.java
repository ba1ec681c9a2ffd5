/*
 * Collects the variables referenced in a calc script by walking its parse tree, and parses the
 * script text only when no tree was given. Each getter first makes sure a root node exists, then
 * walks the tree depth-first. Each matching variable node becomes a ParserToken holding its
 * trimmed text and start and end positions. Two show flags choose which kinds are kept, so set
 * them before calling a getter.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

public class CalcScriptVariables
{
    private String script;
    private SimpleNode node = null;
    /**
     * Results pile up in this shared list, and getScriptVariablesMap hands back this same instance
     * rather than a copy.
     */
    CHashList<String, ParserToken> variableList = new CHashList<String, ParserToken>(new ParserTokenKeyGen());
    private boolean bEssbaseVariable = false;
    /**
     * By default only calc-script variables are collected; Essbase variables need
     * showEssbaseVariable(true).
     */
    private boolean bCalcVariable = true;
    
    public CalcScriptVariables(String script)
    {
        this.script = script;
    }

    public CalcScriptVariables(SimpleNode node)
    {
        this.node = node;
    }
    
    public void showEssbaseVariable(boolean essbaseVariable)
    {
        this.bEssbaseVariable = essbaseVariable;
    }
    
    public void showCalcVariable(boolean calcVariable)
    {
        this.bCalcVariable = calcVariable;
    }
    
	public String[] getVariables() throws ParsingException
	{
        parse();

        findScriptVariables(node, variableList);

        return Util.listToStringArray(variableList);
	}
	
	public ParserToken[] getVariableTokens() throws ParsingException
    {
        parse();

        findScriptVariables(node, variableList);
        
        return variableList.toArray(new ParserToken[variableList.size()]);
    }

	public CHashList<String, ParserToken> getScriptVariablesMap() throws ParsingException
    {
        parse();

        // The tree is walked only while nothing has been collected yet, so later calls return the
        // same map without rescanning.
        if (variableList.size() == 0)
            findScriptVariables(node, variableList);

        return variableList;
    }
	
    private void parse() throws ParsingException
    {
        // Only the script constructor leaves node null, so a tree passed in directly is never
        // reparsed.
        if (node == null)
        {
            CalcScriptParseHelper helper = new CalcScriptParseHelper();
            helper.parse(script, false);

            node = helper.getRootNode();
        }
    }
	
	private void findScriptVariables(SimpleNode currNode, CHashList<String, ParserToken> varNames) 
    {
        int i, childID, count = currNode.jjtGetNumChildren();
        
        if (count > 0)
        {
            for (i = 0; i < count; i++)
            {
            	SimpleNode child = (SimpleNode) currNode.jjtGetChild(i);
                childID = child.getId();
                
                // Variable nodes end the descent; any other node with children is searched
                // recursively.
                if (childID == 119) // CalcScript variable
                {
                    if (bCalcVariable)
                        variableList.add(getToken(child));
                }
                else if (childID == 117) // Essbase script variable
                {
                    if (bEssbaseVariable)
                        variableList.add(getToken(child));
                } 
                else if (child.jjtGetNumChildren() > 0)
                    findScriptVariables(child, varNames);
            }
        }
    }
	
	private ParserToken getToken(SimpleNode node)
    {
        String name = node.toString().trim();

        // The position spans from the node's first token to its last, so a variable made of
        // several tokens keeps its full range.
        return new ParserToken(name, node.first_token.beginLine, node.first_token.beginColumn,
                node.last_token.endLine, node.last_token.endColumn);
    }

    public void dispose()
    {
        // Clearing before dropping the reference also empties any map a caller got from
        // getScriptVariablesMap.
        if (variableList != null)
        	variableList.clear();

        script = null;
        node = null;
        variableList = null;
    }
}
