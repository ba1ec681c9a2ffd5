// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * Writes the values of the view's grid to the database.
 */
public interface IEssOpUpdate extends IEssOperation
{
	public void setPreviousLockRequired(boolean required) throws EssException;
}
