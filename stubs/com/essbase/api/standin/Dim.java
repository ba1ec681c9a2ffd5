// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;

/**
 * A dimension of an outline of the stand-in, as kept in its state and as the API returns it. A storage change made
 * through an opened outline waits in pendingStorage until the outline is saved.
 */
public class Dim implements IEssDimension
{
	final Database db;

	final String name;

	EEssDimensionTag tag = EEssDimensionTag.NONE;

	EEssDimensionStorageType storage = EEssDimensionStorageType.SPARSE;

	EEssDimensionStorageType pendingStorage;

	EEssAttributeDataType attributeType = EEssAttributeDataType.NONE;

	IEssMember.EEssHierarchyType hierarchy = IEssMember.EEssHierarchyType.STORED;

	String comment = "";

	/** attribute dimensions associated with this base dimension */
	final List<Dim> associated = new ArrayList<Dim>();

	Mbr top;

	/** index of the dimension in the cell coordinates; -1 for attribute dimensions */
	int slot = -1;

	Dim(Database db, String name)
	{
		this.db = db;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getDimensionNumber()
	{
		return db.dims.indexOf(this) + 1;
	}

	public EEssDimensionTag getTag()
	{
		return tag;
	}

	public EEssDimensionStorageType getStorageType()
	{
		return storage;
	}

	public void setStorageType(EEssDimensionStorageType storageType)
	{
		pendingStorage = storageType;
	}

	public void updatePropertyValues()
	{
		// the change waits in the opened outline until it is saved
	}

	public EEssAttributeDataType getAttributeDimensionDataType()
	{
		return attributeType;
	}

	public String[] getUDAs()
	{
		Set<String> udas = new LinkedHashSet<String>();
		for (Mbr member : members())
			udas.addAll(member.udas);
		return udas.toArray(new String[udas.size()]);
	}

	public String getDescription()
	{
		return comment;
	}

	public int getDeclaredSize()
	{
		return members().size();
	}

	public int getActualSize()
	{
		int stored = 0;
		for (Mbr member : members())
		{
			if (member.isStored())
				stored++;
		}
		return stored;
	}

	EEssDimensionCategory getCategory()
	{
		if (tag == EEssDimensionTag.ATTRIBUTE)
			return EEssDimensionCategory.ATTRIBUTE;
		if (tag == EEssDimensionTag.ATTRCALC)
			return EEssDimensionCategory.ATTRIBUTE_CALC;
		return EEssDimensionCategory.REGULAR;
	}

	/** all members, top first, in outline order */
	List<Mbr> members()
	{
		return top.subtree(new ArrayList<Mbr>());
	}

	List<Mbr> level0()
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr member : members())
		{
			if (member.children.isEmpty())
				list.add(member);
		}
		return list;
	}

	int getLevelCount()
	{
		return top.getLevel() + 1;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
