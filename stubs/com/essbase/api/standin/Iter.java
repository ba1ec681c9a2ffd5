// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;

/**
 * A list the API returns.
 */
public class Iter implements IEssIterator
{
	private final List<IEssBaseObject> items;

	public Iter(List<? extends IEssBaseObject> items)
	{
		this.items = new ArrayList<IEssBaseObject>(items);
	}

	public int getCount()
	{
		return items.size();
	}

	public IEssBaseObject getAt(int index) throws EssException
	{
		if (index < 0 || index >= items.size())
			throw new EssException("Index " + index + " out of range", Server.ERR_ARGUMENT);
		return items.get(index);
	}

	public IEssBaseObject[] getAll()
	{
		return items.toArray(new IEssBaseObject[items.size()]);
	}
}
