// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * One axis of an MDX result.
 */
public interface IEssMdAxis
{
	public boolean isSlicerAxis() throws EssException;

	public int getTupleCount() throws EssException;

	public int getDimensionCount() throws EssException;

	/** One entry per dimension of the axis; its name is the dimension name. */
	public IEssMdMember[] getAllDimensions() throws EssException;

	public IEssMdMember[] getAllTupleMembers(int tuple) throws EssException;
}
