package com.brinera.calcmgr.plugin.essbase.hfm;

/**
 * A node of the HFM condition tree built by {@link HFMParser}.
 * <p>
 * Written by hand instead of by JJTree: the node keeps the first and the last token it consumed, and its
 * {@link #toString()} is its source text, which ConditionParserHelper takes as the text of a clause.
 */
public class SimpleNode implements Node
{
	protected Node parent;
	protected Node[] children;
	protected int id;

	/** first token consumed by the node */
	public Token first_token;

	/** last token consumed by the node */
	public Token last_token;

	public SimpleNode(int id)
	{
		this.id = id;
	}

	@Override
	public void jjtOpen()
	{
	}

	@Override
	public void jjtClose()
	{
	}

	@Override
	public void jjtSetParent(Node n)
	{
		parent = n;
	}

	@Override
	public Node jjtGetParent()
	{
		return parent;
	}

	@Override
	public void jjtAddChild(Node n, int i)
	{
		if (children == null)
		{
			children = new Node[i + 1];
		}
		else if (i >= children.length)
		{
			Node[] c = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	@Override
	public Node jjtGetChild(int i)
	{
		return children[i];
	}

	@Override
	public int jjtGetNumChildren()
	{
		return (children == null) ? 0 : children.length;
	}

	@Override
	public int getId()
	{
		return id;
	}

	/**
	 * Returns the source text of the node: its tokens with the whitespace and comments between them.
	 */
	@Override
	public String toString()
	{
		if (first_token == null || last_token == null || last_token.next == first_token)
		{
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (Token t = first_token; t != null; t = t.next)
		{
			if (t != first_token)
			{
				StringBuilder specials = new StringBuilder();
				for (Token special = t.specialToken; special != null; special = special.specialToken)
				{
					specials.insert(0, special.image);
				}
				buf.append(specials);
			}
			buf.append(t.image);
			if (t == last_token)
			{
				break;
			}
		}
		return buf.toString();
	}
}
