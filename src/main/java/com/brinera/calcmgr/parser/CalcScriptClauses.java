package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.util.ArrayList;

/**
 * 
 * Used to get the clause strings used in a parsed script
 * 
 */

public class CalcScriptClauses
{
	/**
	 * (static) an OR string
	 */
	private static final String OR = "or";

	/**
	 * (static) an AND string
	 */
	private static final String AND = "and";

	/**
	 * The script string
	 */
	private String script;

	/**
	 * The root node
	 */
	private SimpleNode node = null;
	/**
	 * Doubles as a cache. Once filled, later calls return the same clauses without walking the
	 * tree again. After dispose it is null, so further calls fail.
	 */
	ArrayList<String> list = new ArrayList<String>();

	/**
	 * Creates an instance of CalcScriptClauses
	 * 
	 * @param script
	 *            a string representing the calc script
	 */
	public CalcScriptClauses(String script)
	{
		super();
		this.script = script;
	}

	/**
	 * Creates an instance of CalcScriptClauses
	 * 
	 * @param node
	 *            The root node
	 */
	public CalcScriptClauses(SimpleNode node)
	{
		super();
		this.node = node;
	}

	/**
	 * Gets clause strings in a calc script
	 * 
	 * @return the clause strings
	 * 
	 * @throws ParsingException
	 *             Error occurred during parsing
	 */
	public String[] getClausesString()
	{
		// Parses only when built from a script string. A node given to the constructor is used as
		// is. ParsingException is unchecked, so it passes straight to the caller.
		parse();
		// If the first walk found nothing, each call walks the tree again.
		if (list.isEmpty())
			findClauses(node, list);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Parses the calc script string
	 * 
	 * @throws ParsingException
	 *             Error occurred during parsing
	 */
	private void parse() throws ParsingException
	{
		if (node == null)
		{
			CalcScriptParseHelper helper = new CalcScriptParseHelper();
			helper.parse(script, false);
			node = helper.getRootNode();
		}
	}

	/**
	 * Finds clause strings in a calc script. The numbers compared against
	 * are parser node ids.
	 * 
	 * @param curr
	 *            the current node
	 * @param list
	 *            the list of clauses
	 */
	private void findClauses(SimpleNode curr, ArrayList<String> list)
	{
		// Below a node with id 80, only the fixed nesting 80, 79, 88, 90, 91, 92 is read, and
		// nothing deeper is searched. Any other node is searched through all of its children.
		if (curr.getId() == 80)
		{
			int childCount, childCount1, childCount2, i, j, k, l, m;
			SimpleNode child, child1, child2, child3, child4;
			int count = curr.jjtGetNumChildren() - 1;
			for (i = 0; i <= count; i++)
			{
				child = (SimpleNode) curr.jjtGetChild(i);

				if (child.getId() == 79)
				{
					childCount = child.jjtGetNumChildren();
					for (j = 0; j < childCount; j++)
					{
						child1 = (SimpleNode) child.jjtGetChild(j);
						if (child1.getId() == 88)
						{
							childCount1 = child1.jjtGetNumChildren() - 1;
							for (k = 0; k <= childCount1; k++)
							{
								child2 = (SimpleNode) child1.jjtGetChild(k);

								if (child2.getId() == 90)
								{
									// A 90 node with more than one child records only "or" and
									// none of its clauses.
									if (child2.jjtGetNumChildren() > 1)
										list.add(OR); // an "or" case
									else
									{
										childCount2 = child2.jjtGetNumChildren() - 1;
										for (l = 0; l <= childCount2; l++)
										{
											child3 = (SimpleNode) child2.jjtGetChild(l);
											if (child3.getId() == 91)
											{
												for (m = 0; m <= child3.jjtGetNumChildren() - 1; m++)
												{
													// "and" is added before every child of a 91 node,
													// even a child that is not a 92. For two 92 children
													// the output is and, c1, and, c2.
													list.add(AND); // an "and"
																	// case
													child4 = (SimpleNode) child3.jjtGetChild(m);
													if (child4.getId() == 92)
														list.add(child4.toString()); // the
																						// actual
																						// clause
												}
											}
										}
									}
								}
							}
						}

					}
				}
			}
		}
		else
		{
			int i, childCount;
			if ((childCount = curr.jjtGetNumChildren()) > 0)
			{
				for (i = 0; i < childCount; i++)
					findClauses((SimpleNode) curr.jjtGetChild(i), list);
			}
		}
	}

	/**
	 * Releases the references held by this object.
	 */
	public void dispose()
	{
		if (list != null)
			list.clear();

		script = null;
		node = null;
		list = null;
	}
}
