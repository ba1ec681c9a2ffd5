/*
 * Adapts the condition parsing in ConditionParserHelper to HFM parse trees. It navigates
 * SimpleNode objects, and each node kind is recognised by a fixed node id.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.plugin.essbase.hfm.SimpleNode;

public class HFMConditionParser extends ConditionParserHelper
{
	public HFMConditionParser(IScriptParser parser)
	{
		super(parser);
	}

	protected int getNodeId(Object node)
	{
		// -1 for anything that is not a SimpleNode, so no kind test matches it.
		if (!(node instanceof SimpleNode)) return -1;
		return ((SimpleNode) node).getId();
	}

	protected int getNumChildren(Object node)
	{
		// Returning -1 makes the child loops in the base class skip a node that is not a
		// SimpleNode.
		if (!(node instanceof SimpleNode)) return -1;
		return ((SimpleNode) node).jjtGetNumChildren();
	}

	protected Object getParent(Object node)
	{
		if (!(node instanceof SimpleNode)) return null;
		return ((SimpleNode) node).jjtGetParent();
	}

	protected Object getChild(Object node, int index)
	{
		if (!(node instanceof SimpleNode)) return null;
		return ((SimpleNode) node).jjtGetChild(index);
	}

	// node ids of the HFM parse tree
	protected boolean isConditionStuff(Object node)
	{
		// Each kind test compares the node id with one fixed value.
		return getNodeId(node) == 60;
	}

	protected boolean isParentExp(Object node)
	{
		return getNodeId(node) == 59;
	}

	protected boolean isExpression(Object node)
	{
		return getNodeId(node) == 64;
	}

	protected boolean isDisJunction(Object node)
	{
		return getNodeId(node) == 66;
	}

	protected boolean isConjunction(Object node)
	{
		return getNodeId(node) == 67;
	}

}
