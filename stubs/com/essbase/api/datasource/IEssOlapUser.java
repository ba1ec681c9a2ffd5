// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;

/**
 * An Essbase user.
 */
public interface IEssOlapUser
{
	/** Server access bits; 0xFFFF is a server administrator. */
	public long getAccess() throws EssException;
}
