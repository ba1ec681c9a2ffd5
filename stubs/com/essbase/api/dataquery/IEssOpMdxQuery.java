// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * An MDX query operation.
 */
public interface IEssOpMdxQuery extends IEssOperation
{
	public void setQuery(boolean dataLess, boolean hideData, String mdx, boolean needCellAttributes,
			EEssMemberIdentifierType identifierType) throws EssException;

	public void setXMLAMode(boolean xmlaMode) throws EssException;

	public void setNeedFormattedCellValue(boolean need) throws EssException;

	public void setNeedSmartlistName(boolean need) throws EssException;

	public void setNeedFormatString(boolean need) throws EssException;

	public void setNeedMeaninglessCells(boolean need) throws EssException;

	public void setNeedProcessMissingCells(boolean need) throws EssException;

	public enum EEssMemberIdentifierType
	{
		NAME
	}
}
