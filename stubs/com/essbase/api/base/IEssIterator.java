// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.base;

/**
 * The list type every Essbase call returns its lists in.
 */
public interface IEssIterator
{
	public int getCount() throws EssException;

	public IEssBaseObject getAt(int index) throws EssException;

	public IEssBaseObject[] getAll() throws EssException;
}
