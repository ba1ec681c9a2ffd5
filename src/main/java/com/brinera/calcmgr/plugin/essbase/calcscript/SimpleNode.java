package com.brinera.calcmgr.plugin.essbase.calcscript;

/**
 * Node of the calc script parse tree (CLBParse.jjt).
 * <p>
 * A node keeps the first and the last token it consumed. The tokens of a child are a part of the token chain of
 * its parent, and whitespace and comments are special tokens in front of the token they precede, so the source
 * text of a node is rebuilt from its tokens at the time it is asked for: changes to the images or to the chain
 * show up in the text.
 */
public class SimpleNode implements Node
{
	protected Node parent;
	protected Node[] children;
	protected int id;

	/** the first token of the node */
	public Token first_token;
	/** the last token of the node */
	public Token last_token;

	public SimpleNode(int i)
	{
		id = i;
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
			Node c[] = new Node[i + 1];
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

	/** drops the children, after the text of the node has been replaced */
	public void zeroChildren()
	{
		children = null;
	}

	/**
	 * @return false when the node consumed no token
	 */
	public boolean hasTokens()
	{
		return first_token != null && last_token != null && last_token.next != first_token;
	}

	/**
	 * @return the source text of the node without comments: the token images and the whitespace between them
	 */
	@Override
	public String toString()
	{
		return getText(false);
	}

	/**
	 * @return the source text of the node with the comments and whitespace in front of it and between its tokens
	 */
	public String toStringWithComments()
	{
		return getText(true);
	}

	/**
	 * @return the text of the tokens of this node that belong to none of its children
	 */
	public String toStringMyTokens()
	{
		StringBuilder buf = new StringBuilder();
		if (!hasTokens())
			return "";
		int child = 0;
		Token end = last_token.next;
		for (Token t = first_token; t != null && t != end; t = t.next)
		{
			SimpleNode kid = nextChildWithTokens(child);
			if (kid != null && t == kid.first_token)
			{
				t = kid.last_token;
				child = indexOf(kid) + 1;
				continue;
			}
			if (t != first_token)
				appendSpecial(buf, t, false);
			buf.append(t.image);
			if (t == last_token)
				break;
		}
		return buf.toString();
	}

	/**
	 * @return the comments in front of the node, in source order; never null
	 */
	public String getComments()
	{
		StringBuilder buf = new StringBuilder();
		if (first_token != null)
			appendComments(buf, first_token);
		return buf.toString();
	}

	/**
	 * @param leadingOnly true for the comments in front of the node only (as {@link #getComments()}), false for
	 *            the comments in front of any token of the node that belongs to none of its children (the comments
	 *            of a header as well)
	 * @return the comments; never null
	 */
	public String getComments(boolean leadingOnly)
	{
		if (leadingOnly || !hasTokens())
			return getComments();
		StringBuilder buf = new StringBuilder();
		int child = 0;
		Token end = last_token.next;
		for (Token t = first_token; t != null && t != end; t = t.next)
		{
			SimpleNode kid = nextChildWithTokens(child);
			if (kid != null && t == kid.first_token)
			{
				t = kid.last_token;
				child = indexOf(kid) + 1;
				continue;
			}
			appendComments(buf, t);
			if (t == last_token)
				break;
		}
		return buf.toString();
	}

	private String getText(boolean withComments)
	{
		StringBuilder buf = new StringBuilder();
		if (!hasTokens())
			return "";
		Token end = last_token.next;
		for (Token t = first_token; t != null && t != end; t = t.next)
		{
			if (withComments || t != first_token)
				appendSpecial(buf, t, withComments);
			buf.append(t.image);
			if (t == last_token)
				break;
		}
		return buf.toString();
	}

	private static boolean isComment(Token special)
	{
		return special.kind == CLBParseConstants.COMMENT;
	}

	/** appends the special tokens in front of t, in source order; a comment left out leaves a blank */
	private static void appendSpecial(StringBuilder buf, Token t, boolean withComments)
	{
		Token s = t.specialToken;
		if (s == null)
			return;
		while (s.specialToken != null)
			s = s.specialToken;
		for (; s != null && s != t; s = s.next)
		{
			if (withComments || !isComment(s))
				buf.append(s.image);
			else if (buf.length() > 0 && !Character.isWhitespace(buf.charAt(buf.length() - 1)))
				buf.append(' ');
		}
	}

	private static void appendComments(StringBuilder buf, Token t)
	{
		Token s = t.specialToken;
		if (s == null)
			return;
		while (s.specialToken != null)
			s = s.specialToken;
		for (; s != null && s != t; s = s.next)
		{
			if (isComment(s))
				buf.append(s.image);
		}
	}

	private SimpleNode nextChildWithTokens(int from)
	{
		for (int i = from; i < jjtGetNumChildren(); i++)
		{
			SimpleNode kid = (SimpleNode) children[i];
			if (kid.hasTokens())
				return kid;
		}
		return null;
	}

	private int indexOf(SimpleNode kid)
	{
		for (int i = 0; i < children.length; i++)
			if (children[i] == kid)
				return i;
		return -1;
	}
}
