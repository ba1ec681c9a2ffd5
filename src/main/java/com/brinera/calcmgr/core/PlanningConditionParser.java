/*
 * Adapts the condition-parsing helper to tree nodes of type SimpleNode by supplying navigation
 * (id, child count, parent, child) and node-kind tests. Any other object gets -1 or null from the
 * navigation methods. Because getNodeId returns -1 for such objects, every kind test returns false
 * for them.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

/**
 * A helper class with some common methods for parsing Planning expressions.
 * 
 *
 */

public class PlanningConditionParser extends ConditionParserHelper {

	public PlanningConditionParser(IScriptParser parser) {
		super(parser);
	}

	@Override
    protected int getNodeId( Object node ) {
		if (!(node instanceof SimpleNode))
			return -1;
		return ((SimpleNode)node).getId();
	}

	@Override
    protected int getNumChildren( Object node ) {
		if (!(node instanceof SimpleNode))
			return -1;
		return ((SimpleNode)node).jjtGetNumChildren();
	}
	
	@Override
    protected Object getParent( Object node ) {
		if (!(node instanceof SimpleNode))
			return null;
		return ((SimpleNode)node).jjtGetParent();
	}
	
	@Override
    protected Object getChild( Object node, int index ) {
		if (!(node instanceof SimpleNode))
			return null;
		// The index goes to jjtGetChild unchecked.
		return ((SimpleNode)node).jjtGetChild(index);
	}
	
	// The node kinds below are the parser's tree node ids
	@Override
    protected boolean isConditionStuff( Object node ) {
		// Each kind test compares the node id with one fixed id, so a node matches at most one of
		// the five tests.
		return getNodeId(node) == 80;
	}
	
	@Override
    protected boolean isParentExp( Object node ) {
		return getNodeId(node) == 79;
	}
	
	@Override
    protected boolean isExpression( Object node ) {
		return getNodeId(node) == 88;
	}
	
	@Override
    protected boolean isDisJunction( Object node ) {
		return getNodeId(node) == 90;
	}
	
	@Override
    protected boolean isConjunction( Object node ) {
		return getNodeId(node) == 91;
	}
	
}
