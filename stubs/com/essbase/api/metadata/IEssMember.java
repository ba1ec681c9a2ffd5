// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;

/**
 * A member of an outline.
 */
public interface IEssMember extends IEssBaseObject
{
	public String getName() throws EssException;

	public String getUniqueName() throws EssException;

	public int getMemberNumber() throws EssException;

	public String getAlias(String aliasTable) throws EssException;

	public int getGenerationNumber() throws EssException;

	public String getDimensionName() throws EssException;

	public int getDimensionNumber() throws EssException;

	public int getChildCount() throws EssException;

	public String getParentMemberName() throws EssException;

	public String getDescription() throws EssException;

	/** The formula, null when the member has none. */
	public String getFormula() throws EssException;

	public EEssShareOption getShareOption() throws EssException;

	/** The attribute dimensions associated with the member's dimension. */
	public IEssIterator getAssociatedAttributes() throws EssException;

	public EEssHierarchyType getHierarchyType() throws EssException;

	public IEssDimension.EEssDimensionCategory getDimensionCategory() throws EssException;

	public enum EEssShareOption
	{
		STORE_DATA(0), NEVER_SHARE(1), LABEL_ONLY(2), SHARED_MEMBER(3), DYNAMIC_CALC_AND_STORE(4), DYNAMIC_CALC(5);

		private final int value;

		private EEssShareOption(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum EEssHierarchyType
	{
		STORED, MULTIPLE_HIERARCHY_IS_ENABLED
	}
}
