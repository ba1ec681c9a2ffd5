package com.brinera.calcmgr.plugin.essbase.VB;

/**
 * A node of the VBScript parse tree built by {@link VBParser}.
 * <p>
 * Written by hand instead of by JJTree: the node keeps the first and the last token it consumed, so that it can
 * give back its source text. The tokens are those of the parser's token chain, shared by all nodes; a child's
 * tokens are a part of its parent's. Whitespace, line continuations and comments are special tokens; in VBScript a
 * comment always runs to the end of its line, so it is a special token of the line end (or of the end of input).
 */
public class SimpleNode implements Node
{
	protected Node parent;
	protected Node[] children;
	protected int id;

	/** first token consumed by the node */
	public Token first_token;

	/** last token consumed by the node; before {@link #first_token} when the node consumed none */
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

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Returns the comment written before the node's first token, with its quote or Rem; empty when there is none.
	 * Only the nodes that start at a line end (end of statement, blank lines) have one.
	 */
	public String getComments()
	{
		if (first_token == null)
		{
			return "";
		}
		for (Token special = first_token.specialToken; special != null; special = special.specialToken)
		{
			if (special.kind == VBParserConstants.COMMENT)
			{
				return special.image;
			}
		}
		return "";
	}

	/**
	 * Returns the source text of the node: its tokens with the whitespace and comments between them, starting
	 * with the comment before the first token if there is one (see {@link #getComments()}).
	 */
	@Override
	public String toString()
	{
		return getComments() + text();
	}

	/**
	 * Returns the exact source text of the node, with all whitespace and comments before its first token.
	 */
	public String toStringWithComments()
	{
		if (!hasTokens())
		{
			return "";
		}
		return specials(first_token) + text();
	}

	/**
	 * Prints the tree below this node, one node a line with the first line of its text, indented by depth (for
	 * debugging).
	 */
	public void dump(String prefix)
	{
		String name = (id >= 0 && id < VBParserTreeConstants.jjtNodeName.length)
				? VBParserTreeConstants.jjtNodeName[id] : Integer.toString(id);
		String text = text().trim();
		int end = text.indexOf('\n');
		System.out.println(prefix + name + ": " + ((end < 0) ? text : text.substring(0, end) + " ..."));
		for (int i = 0; i < jjtGetNumChildren(); i++)
		{
			((SimpleNode) children[i]).dump(prefix + " ");
		}
	}

	// text from the first to the last token, with the special tokens between them
	private String text()
	{
		if (!hasTokens())
		{
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (Token t = first_token; t != null; t = t.next)
		{
			if (t != first_token)
			{
				buf.append(specials(t));
			}
			buf.append(t.image);
			if (t == last_token)
			{
				break;
			}
		}
		return buf.toString();
	}

	private boolean hasTokens()
	{
		return first_token != null && last_token != null && last_token.next != first_token;
	}

	// the special tokens before a token, in source order
	private static String specials(Token t)
	{
		StringBuilder buf = new StringBuilder();
		for (Token special = t.specialToken; special != null; special = special.specialToken)
		{
			buf.insert(0, special.image);
		}
		return buf.toString();
	}
}
