// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * Result of an MDX query. Cells are numbered row by row over the axes that are not the slicer, the first (columns)
 * axis running fastest.
 */
public interface IEssMdDataSet
{
	/** The slicer axis first when there is one, then columns, rows and further axes. */
	public IEssMdAxis[] getAllAxes() throws EssException;

	public int getCellCount() throws EssException;

	public double getCellValue(int ordinal) throws EssException;

	public boolean isMissingCell(int ordinal) throws EssException;

	public boolean isNoAccessCell(int ordinal) throws EssException;
}
