// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * The grid of a cube view: member names in text cells, values in the others.
 */
public interface IEssGridView
{
	public void setSize(int rows, int columns) throws EssException;

	public void setValue(int row, int column, String text) throws EssException;

	public void setValue(int row, int column, double value) throws EssException;

	/** 7 #Missing, 9 #NoAccess. */
	public void setCellContentType(int row, int column, int type) throws EssException;

	public int getCountRows() throws EssException;

	public int getCountColumns() throws EssException;

	public Object getValue(int row, int column) throws EssException;
}
