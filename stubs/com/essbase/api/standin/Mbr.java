// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.essbase.api.base.IEssIterator;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;

/**
 * A member of an outline of the stand-in, as kept in its state and as the API returns it.
 */
public class Mbr implements IEssMember
{
	final Dim dim;

	final String name;

	Mbr parent;

	final List<Mbr> children = new ArrayList<Mbr>();

	/** alias table (lower case) to alias */
	final Map<String, String> aliases = new LinkedHashMap<String, String>();

	final List<String> udas = new ArrayList<String>();

	/** names of the attribute members, as the data file gives them */
	final List<String> attributeNames = new ArrayList<String>();

	/** attribute members of the member */
	final List<Mbr> attributes = new ArrayList<Mbr>();

	EEssShareOption share = EEssShareOption.STORE_DATA;

	String formula;

	String comment = "";

	char consolidation = '+';

	int number;

	Mbr(Dim dim, String name)
	{
		this.dim = dim;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getUniqueName()
	{
		if (dim.db.duplicateNames && parent != null && dim.db.findMembers(name).size() > 1)
			return "[" + parent.name + "].[" + name + "]";
		return name;
	}

	public int getMemberNumber()
	{
		return number;
	}

	public String getAlias(String aliasTable)
	{
		return aliases.get(aliasTable == null ? Database.DEFAULT_ALIAS_TABLE : aliasTable.toLowerCase());
	}

	public int getGenerationNumber()
	{
		return parent == null ? 1 : parent.getGenerationNumber() + 1;
	}

	int getLevel()
	{
		int level = 0;
		for (Mbr child : children)
			level = Math.max(level, child.getLevel() + 1);
		return level;
	}

	public String getDimensionName()
	{
		return dim.name;
	}

	public int getDimensionNumber()
	{
		return dim.getDimensionNumber();
	}

	public int getChildCount()
	{
		return children.size();
	}

	public String getParentMemberName()
	{
		return parent == null ? "" : parent.name;
	}

	public String getDescription()
	{
		return comment;
	}

	public String getFormula()
	{
		return formula;
	}

	public EEssShareOption getShareOption()
	{
		return share;
	}

	public IEssIterator getAssociatedAttributes()
	{
		return new Iter(dim.associated);
	}

	public EEssHierarchyType getHierarchyType()
	{
		return dim.hierarchy;
	}

	public IEssDimension.EEssDimensionCategory getDimensionCategory()
	{
		return dim.getCategory();
	}

	/** true when this member is the given one or lies below it */
	boolean isUnder(Mbr ancestor)
	{
		for (Mbr m = this; m != null; m = m.parent)
		{
			if (m == ancestor)
				return true;
		}
		return false;
	}

	/** the member and its descendants, in outline order */
	List<Mbr> subtree(List<Mbr> list)
	{
		list.add(this);
		for (Mbr child : children)
			child.subtree(list);
		return list;
	}

	/** data is kept for the member (not dynamic, label only or shared) */
	boolean isStored()
	{
		return share == EEssShareOption.STORE_DATA || share == EEssShareOption.NEVER_SHARE
				|| share == EEssShareOption.DYNAMIC_CALC_AND_STORE;
	}

	boolean matches(String text, String aliasTable)
	{
		if (name.equalsIgnoreCase(text))
			return true;
		String alias = getAlias(aliasTable);
		return alias != null && alias.equalsIgnoreCase(text);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
