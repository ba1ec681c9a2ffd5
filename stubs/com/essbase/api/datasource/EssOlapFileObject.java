// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.IEssBaseObject;

/**
 * A file kept on the server for a database.
 */
public class EssOlapFileObject implements IEssOlapFileObject, IEssBaseObject
{
	private final String name;

	public EssOlapFileObject(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
