package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.util.ArrayList;

/**
 * 
 * Used to get the members in a FIX statement of a calc script
 * 
 */

public class CalcScriptFixMembers
{
	/**
	 * a string representing the calc script
	 */
	private String script;

	/**
	 * The root node
	 */
	private SimpleNode node = null;

	/**
	 * List of found members or items
	 */
	ArrayList<String> list = new ArrayList<String>();

	/**
	 * Creates an instance of CalcScriptFixMembers
	 * 
	 * @param script
	 *            a string representing the calc script
	 */
	public CalcScriptFixMembers(String script)
	{
		super();
		this.script = script;
	}

	/**
	 * Creates an instance of CalcScriptFixMembers
	 * 
	 * @param node
	 *            The root node
	 */
	public CalcScriptFixMembers(SimpleNode node)
	{
		super();
		this.node = node;
	}

	/**
	 * Gets the list of members
	 * 
	 * @return the list of members
	 * 
	 * @throws ParsingException
	 *             Error occurred during parsing
	 */
	public String[] getMembers() throws ParsingException
	{
		parse();
		// The list is shared with getFixItems. Whichever of the two runs first fills it, and the
		// other then returns those same strings.
		if (list.isEmpty())
			findFixMembers(node);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Gets the list of items of the first FIX found in the parsed calc script
	 * 
	 * @return the list of fixItems
	 * 
	 * @throws ParsingException
	 *             Error occurred during parsing
	 */
	public String[] getFixItems() throws ParsingException
	{
		parse();
		// Also returns the cached list if getMembers already filled it.
		if (list.isEmpty())
			findFixItems(node);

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
			// The constructor string is treated as a member list and wrapped in a FIX block before
			// parsing. For example, "A, B" is parsed as "FIX (A, B)\nENDFIX".
			helper.parse(createFixStatement(script), true);
			node = helper.getRootNode();
		}
	}

	/**
	 * Finds FIX members in a calc script. The numbers compared against are
	 * parser node ids.
	 * 
	 * @param currNode
	 *            The current node
	 */
	private void findFixMembers(SimpleNode currNode)
	{
		int parentID = currNode.getId();
		SimpleNode child;
		int i;
		int count = currNode.jjtGetNumChildren();
		if (count > 0)
		{
			for (i = 0; i < count; i++)
			{
				child = (SimpleNode) currNode.jjtGetChild(i);
				// Only 48 children directly under a 47 node are recorded. A 48 node found anywhere
				// else is neither recorded nor searched.
				if (child.getId() == 48)
				{
					if (parentID == 47)
						list.add(child.toString().trim());
				}
				else
				{
					if (child.jjtGetNumChildren() > 0)
						findFixMembers(child);
				}
			}
		}
	}

	/**
	 * Finds the items of the first FIX node in a calc script
	 * 
	 * @param currNode
	 *            The current node
	 * 
	 * @return <code>true</code> if a FIX node was found
	 */
	private boolean findFixItems(SimpleNode currNode)
	{
		int i;
		SimpleNode child;
		int parentID = currNode.getId();
		// Stops at the first 47 node in depth-first order. The text of every child is added,
		// whatever its id, and deeper 47 nodes are not visited.
		if (parentID == 47)
		{
			int count = currNode.jjtGetNumChildren();
			if (count > 0)
			{
				for (i = 0; i < count; i++)
				{
					child = (SimpleNode) currNode.jjtGetChild(i);
					list.add(child.toString().trim());
				}
			}
			return true;
		}
		int count = currNode.jjtGetNumChildren();
		if (count > 0)
		{
			for (i = 0; i < count; i++)
			{
				if (findFixItems((SimpleNode) currNode.jjtGetChild(i)))
					return true;
			}
		}
		return false;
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

	/**
	 * Creates a FIX statement around the given members
	 * 
	 * @param members
	 *            the members string
	 * 
	 * @return the FIX statement
	 */
	public static String createFixStatement(String members)
	{
		StringBuilder buf = new StringBuilder();
		buf.append("FIX");
		buf.append(" ");
		buf.append("(");
		buf.append(members);
		buf.append(")");
		buf.append("\n");
		buf.append("ENDFIX");
		return buf.toString();
	}

	/**
	 * Updates dimension names for an array of member strings
	 * 
	 * @param outlineSource
	 *            the IOutlineSource to use
	 * @param dimension
	 *            the dimension name whose members are being validated
	 * @param members
	 *            the array of member strings
	 * 
	 * @return the dimension array
	 * @throws Exception
	 *             Error occurred while reading the outline
	 */
	public static Dimension[] getDimensionFromMembers(IOutlineSource outlineSource, String dimension, String[] members) throws Exception
	{
		// An empty input returns the shared EMPTY_ARRAY.
		if (Util.isEmpty(members))
			return Dimension.EMPTY_ARRAY;

		IDimension dim, baseDim;
		IDimension def = null;
		dim = def = Util.isEmpty(dimension) ? null : outlineSource.findDimension(dimension);

		baseDim = def;
		// With no named dimension, or an unknown one, the first outline dimension becomes the
		// fallback.
		if (baseDim == null)
		{
			IDimension dims[] = null;
			if (outlineSource != null)
				dims = outlineSource.getDimensions();

			if (!Util.isEmpty(dims))
				baseDim = dims[0];
		}

		IMember mbr;
		CHashList<String, Dimension> list = new CHashList<String, Dimension>();
		Dimension[] dims;
		for (int i = 0; i < members.length; i++)
		{
			String member = members[i];

			// These prefixes are checked before trimming and are never looked up in the outline.
			// Such members are kept as written and filed under the named or fallback dimension.
			if (member.startsWith("{") || member.startsWith("&") || member.startsWith("@"))
			{
				dim = (def == null) ? baseDim : def;
				addMemeber(list, dim, member);
			}
			else
			{
				member = Util.removeDQuoteString(member.trim(), true);
				// The lookup order matters. A name that is both a dimension and a member is filed
				// as a dimension, and hidden-member lookup wins over both.
				if ((dim = outlineSource.getHiddenMemberDimension(member)) != null)
					addMemeber(list, dim, member);
				else
					if ((dim = outlineSource.findDimension(member)) != null)
						addMemeber(list, dim, member);
					else if ((dim = outlineSource.isHiddenDimension(member)) != null)
					{
						addMemeber(list, dim, member);
					}
					else
					{
						mbr = outlineSource.getMember(dimension, member);

						// A member not found in the named dimension is searched for again across
						// all dimensions.
						if (mbr == null && !Util.isEmpty(dimension))
							mbr = outlineSource.getMember(null, member);

						// Unknown members are still kept, under the named or fallback dimension.
						// addMemeber needs a non-null dimension here.
						if (mbr == null)
						{
							if (def == null)
								dim = baseDim;
							else
								dim = def;

							addMemeber(list, dim, member);
						}
						else
						{
							// When a dimension was named, a found member is filed under it even if
							// it belongs elsewhere. Found members are stored as their quoted
							// unique name.
							if (def == null)
								dim = outlineSource.findDimension(mbr.getDimensionId());
							if (dim == null)
							{
								if (def == null)
									dim = baseDim;
								else
									dim = def;
							}
							addMemeber(list, dim, Util.dQuoteString(mbr.getUniqueName()));
						}
					}
			}
		}

		dims = list.toArray(new Dimension[list.size()]);
		list.clear();

		return dims;
	}

	/**
	 * Adds a member to the list of dimension names and members
	 * 
	 * @param list
	 *            list of dimension names and related members
	 * @param dim
	 *            the IDimension assocated with curr member
	 * @param member
	 *            the currently processing member
	 * 
	 * @see Dimension
	 */
	private static void addMemeber(CHashList<String, Dimension> list, IDimension dim, String member)
	{
		// Members are grouped by dimension name. A and B in one dimension give the member string
		// "A,B".
		Dimension mbrDim = list.getValue(dim.getName());
		if (mbrDim == null)
		{
			mbrDim = new Dimension(dim.getName(), member);
			list.add(dim.getName(), mbrDim);
		}
		else
		{
			String mem = mbrDim.getMemberString();
			// An empty existing string is replaced, so no leading comma is written.
			if (!Util.isEmpty(mem))
				mbrDim.setMember(mem + "," + member);
			else
				mbrDim.setMember(member);
		}
	}
}
