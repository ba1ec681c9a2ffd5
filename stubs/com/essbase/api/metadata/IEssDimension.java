// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;

/**
 * A dimension of an outline; toString() gives its name.
 */
public interface IEssDimension extends IEssBaseObject
{
	public String getName() throws EssException;

	public int getDimensionNumber() throws EssException;

	public EEssDimensionTag getTag() throws EssException;

	public EEssDimensionStorageType getStorageType() throws EssException;

	/** Changes the storage in the opened outline; it takes effect when the outline is saved. */
	public void setStorageType(EEssDimensionStorageType storageType) throws EssException;

	public void updatePropertyValues() throws EssException;

	public EEssAttributeDataType getAttributeDimensionDataType() throws EssException;

	public String[] getUDAs() throws EssException;

	public String getDescription() throws EssException;

	public int getDeclaredSize() throws EssException;

	public int getActualSize() throws EssException;

	public enum EEssDimensionTag
	{
		NONE("None"), CCATEGORY("Accounts"), CTIME("Time"), CTYPE("CurrencyType"), CPARTITION("CurrencyPartition"), CNAME(
				"Country"), ATTRIBUTE("Attribute"), ATTRCALC("AttributeCalculations");

		private final String text;

		private EEssDimensionTag(String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	public enum EEssDimensionStorageType
	{
		DENSE(0, "Dense"), SPARSE(1, "Sparse"), ATTRIBUTE(2, "Attribute");

		private final int value;

		private final String text;

		private EEssDimensionStorageType(int value, String text)
		{
			this.value = value;
			this.text = text;
		}

		public int intValue()
		{
			return value;
		}

		public String stringValue()
		{
			return text;
		}

		public static EEssDimensionStorageType sm_fromInt(int value)
		{
			for (EEssDimensionStorageType type : values())
			{
				if (type.value == value)
					return type;
			}
			return null;
		}
	}

	public enum EEssDimensionCategory
	{
		REGULAR, ATTRIBUTE, ATTRIBUTE_CALC
	}

	public enum EEssAttributeDataType
	{
		NONE(0), NUMERIC(1), BOOLEAN(2), TEXT(3), DATE(4);

		private final int value;

		private EEssAttributeDataType(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
		}
	}
}
