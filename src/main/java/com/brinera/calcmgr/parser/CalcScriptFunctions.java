package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.calcscript.Token;

import java.util.ArrayList;

/**
 * This class parses the CalcScript code and returns an array of {@code Function}
 * objects found in the CalcScript.
 * <p>
 * <i>Usage:<br>Instantiate with the script and then call {@link #getFunctions(boolean)} method.</i>
 * <p>
 */
public class CalcScriptFunctions
{
    private String script = null;
    private SimpleNode node = null;

    ArrayList<ParserToken> list = new ArrayList<ParserToken>();

    /**
     * Instantiates a new Calc Function parser.
     * 
     * @param script is the Calc Script statement to inspect for functions.
     */
    public CalcScriptFunctions(String script)
    {
        // Trims the script and appends ";" when it is missing, so the parser always gets a
        // terminated statement. A null script throws NullPointerException here.
        this.script = script.trim();
        if (!this.script.endsWith(";")) this.script = this.script + ";"; //$NON-NLS-1$
    }

    /**
     * Instantiates a new Calc Function parser,
     * 
     * @param node is the parsed node reference to extract calc functions from.<br>
     * This will fetch all the function objects referenced in the CalcScript statements.
     */
    public CalcScriptFunctions(SimpleNode node)
    {
        this.node = node;
    }

    /**
     * Parses the calc script statements to get the array of function objects.
     * 
     * @param includeNestedFunctions indicates whether Function objects that appear
     * as function arguments are included.
     * @return array of {@code Function} objects with data from the CalcScript.<br>
     * Subsequent calls to this method reuse the cached data.
     */
    public Function[] getFunctions(boolean includeNestedFunctions)
    {
    	// Parses only when no node is held yet, so the node constructor and repeated calls never
    	// re-parse.
    	parse();
        ParserToken[] tokens = getFunctionTokens(includeNestedFunctions);
        
        if (Util.isEmpty(tokens)) {
        	return Function.EMPTY_ARRAY;
        }
        
        Function[] functions = new Function[tokens.length];
        for (int i = 0; i < functions.length; i++) {
        	functions[i] = (Function)tokens[i].getObject(); 
        }
        
        return functions;
    }

    /**
     * @param includeNestedFunctions indicates whether Function objects that appear
     * as function arguments are included.
     * @return {@code Function} tokens with data from the CalcScript.<br>
     */
    public ParserToken[] getFunctionTokens(boolean includeNestedFunctions) {
    	parse();

    	// The list is filled only on the first call. Later calls return the cached tokens even
    	// when includeNestedFunctions differs from the first call.
    	if (list.isEmpty()) {
            findFunctions(node, includeNestedFunctions);
    	}
    	
    	// Each call returns a new array, so callers can modify it without touching the cache.
    	return list.toArray(new ParserToken[list.size()]);
    }

    private void parse() throws ParsingException {
    	if (node == null) {
            CalcScriptParseHelper helper = new CalcScriptParseHelper();
            helper.parse(script, false);
            node = helper.getRootNode();
    	}
    }
    
    private void findFunctions(SimpleNode curr, boolean includeNestedFunctions)
    {
        // 102: function call node
        if (curr.getId() == 102) {
            Function function = new Function();
            // The token is built from the call node itself, so its span covers the whole call,
            // including the name and all arguments.
            ParserToken token = getToken(curr, function);

            SimpleNode child;
            for (int i = 0; i <= curr.jjtGetNumChildren() - 1; i++) {

                child = (SimpleNode) curr.jjtGetChild(i);

                switch (child.getId()) {
                    case 103: // function name
                        function.setName(child.first_token.image);
                        break;
                    case 104: // argument list

                        //when the comma count matches the argument node count, each argument node is one argument;
                        //otherwise empty arguments are added for the gaps between argument nodes.
                        String asString = child.toStringMyTokens();
                        // The count covers every comma in the list text, including commas inside
                        // nested calls. "a,b" has 1 comma and 2 argument nodes, so it takes the
                        // fast path. "a,,b" has 2 commas and 2 nodes, so it goes to the gap path.
                        int commas = countChars(asString, ',');
                        if (commas == child.jjtGetNumChildren() - 1)
                        {
                            SimpleNode child2;
                            for (int j = 0; j < child.jjtGetNumChildren(); j++){
                                child2 = (SimpleNode)child.jjtGetChild(j);
                                if (child2.getId() == 107) {
                                    function.addArgument(new Argument(child2.toString()));
                                    if (includeNestedFunctions) { findFunctions(child2, includeNestedFunctions); }
                                }
                            }
                        }
                        else
                        {
                        	// lastNextToken is the first token after the previous child. Tokens
                        	// between it and the next argument's first token are separators.
                        	Token lastNextToken = child.first_token;
                        	for (int j = 0; j < child.jjtGetNumChildren(); j++){
                        		    SimpleNode child2 = (SimpleNode)child.jjtGetChild(j);
                        		    Token currToken = child2.first_token;
                        		    if (child2.getId() == 107) {
	                        		    if (currToken != lastNextToken) {
	                        		    	int tokes = 0;
	                        		    	// This relies on currToken being reachable through
	                        		    	// next from lastNextToken. For "a,,b", b starts two
	                        		    	// tokens after a, so tokes is 2. Less the one
	                        		    	// separator, that gives one empty argument. For the
	                        		    	// first argument, every skipped token counts.
	                        		    	while (currToken != lastNextToken) {
	                        		    		tokes++; lastNextToken = lastNextToken.next;
	                        		    	}
	                        		    	
	                        		    	if (j != 0) tokes--; //the separator after the previous argument is not an empty argument
	                        		    	
	                        		    	for (int c = 0; c < tokes; c++) function.addArgument(new Argument(""));
	                        		    }
                        		    	
                        		    	function.addArgument(new Argument(child2.toString()));
	                                    if (includeNestedFunctions) { findFunctions(child2, includeNestedFunctions); }
                        		    }
                        		    
                        		    // Advanced past every child, not only argument nodes, so the
                        		    // tokens of other children never count as gaps.
                        		    lastNextToken = child2.last_token.next;
                        	}
                        	
                        	// Trailing separators become empty arguments: one for the first, plus
                        	// one per further token. "a," gives one empty argument; "a,," gives
                        	// two.
                        	SimpleNode lastInnerChild = (SimpleNode)child.jjtGetChild(child.jjtGetNumChildren() - 1);
                        	if (lastInnerChild.last_token != child.last_token) {
                        		function.addArgument(new Argument(""));
                        		while (lastNextToken != child.last_token) {
                        			function.addArgument(new Argument(""));
                        			lastNextToken = lastNextToken.next;
                        		}
                        	}
                        }
                        break;
                    default:
                        break;
                }
            }

            // Added after the argument loop, so when includeNestedFunctions is set, inner calls
            // appear in the list before the call that contains them.
            list.add(token);

        } else if (curr.jjtGetNumChildren() > 0) {
            // Only non-call nodes are walked here. Calls nested inside arguments are reached only
            // through the recursion on argument nodes.
            for (int z = 0; z < curr.jjtGetNumChildren(); z++) {
                findFunctions((SimpleNode) curr.jjtGetChild(z), includeNestedFunctions);
            }
        }
    }
    
    private int countChars(String asString, char c) {
    	int retval = 0;
    	int count = asString.length();
    	for (int i = 0; i < count; i++) {
    		if (asString.charAt(i) == c) retval++;
    	}
    	return retval;
    }

    /**
     * The span runs from the start of the node's first token to the end of its last token.
     */
    private ParserToken getToken(SimpleNode node, Object object) {
    	ParserToken token = new ParserToken(object, 
    			node.first_token.beginLine, 
    			node.first_token.beginColumn, 
    			node.last_token.endLine, 
    			node.last_token.endColumn);
    	return token;
    }
    
    /**
     * After this the object is unusable: list is null, so any later getFunctionTokens call throws
     * NullPointerException.
     */
    public void dispose() {
    	if (list != null) {
    		list.clear();
    	}
    	
    	script = null;
    	node = null;
    	list = null;
    }
}
