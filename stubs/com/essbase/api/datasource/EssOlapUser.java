// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.IEssBaseObject;

/**
 * An Essbase user as the server lists it.
 */
public class EssOlapUser implements IEssOlapUser, IEssBaseObject
{
	private final String name;

	private final long access;

	public EssOlapUser(String name, long access)
	{
		this.name = name;
		this.access = access;
	}

	public String getName()
	{
		return name;
	}

	public long getAccess()
	{
		return access;
	}
}
