// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;

/**
 * Result of a MaxL statement: a cursor over rows, columns numbered from 1.
 */
public interface IEssMaxlResultSet
{
	public boolean next() throws EssException;

	public int getColumnCount() throws EssException;

	public String getColumnName(int column) throws EssException;

	public String getString(int column) throws EssException;

	public IEssValueAny getValue(int column) throws EssException;

	/** The cell of the named column in the current row, null when there is no such column. */
	public IEssValueAny getValue(String columnName) throws EssException;
}
