// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

/**
 * An Essbase database (cube).
 */
public interface IEssCube extends IEssBaseObject
{
	public String getName() throws EssException;

	public String getApplicationName() throws EssException;

	public IEssOlapApplication getApplication() throws EssException;

	public EEssCubeType getCubeType() throws EssException;

	public EEssLoadStatus getCubeLoadStatus() throws EssException;

	public EEssCubeAccess getCubeAccess() throws EssException;

	public EEssCubeAccess getUserOrGroupAccess(String user) throws EssException;

	public EEssCurrencyConversionType getCurrencyConvType() throws EssException;

	public int getElapsedCubeTime() throws EssException;

	public double getTotalBlocks() throws EssException;

	public int getActualBlockSize() throws EssException;

	public double getActualMaxBlocks() throws EssException;

	public double getNonMissingLeafBlocks() throws EssException;

	public double getNonMissingNonLeafBlocks() throws EssException;

	public double getBlockDensity() throws EssException;

	public double getSparseDensity() throws EssException;

	public double getCompressionRatio() throws EssException;

	public IEssIterator getDimensions() throws EssException;

	public IEssMember getMember(String name) throws EssException;

	public boolean isValidMember(String name) throws EssException;

	public String getAliasTableName() throws EssException;

	public void setAliasTableName(String name) throws EssException;

	public String[] getAliasTableNames() throws EssException;

	public IEssCubeOutline openOutline() throws EssException;

	public IEssCubeOutline openOutline(boolean readOnly, boolean lock, boolean keepTrying) throws EssException;

	public IEssCubeOutline openOutline(boolean readOnly, boolean lock, boolean keepTrying, boolean verbose) throws EssException;

	public IEssMemberSelection openMemberSelection(String name) throws EssException;

	/** Runs a calc script, or with syntaxCheckOnly only checks it; messages go to the server's message handler. */
	public void calculate(String calcScript, boolean syntaxCheckOnly) throws EssException;

	public IEssPerformCustomCalc getPerformCustomCalcInstance() throws EssException;

	public IEssPerformAllocation getPerformAllocationInstance() throws EssException;

	public void createSubstitutionVariable(String name, String value) throws EssException;

	/** Variables visible to the database (server, application and database ones), rows [name, value, application, database]. */
	public String[][] getSubstitutionVariables() throws EssException;

	/** Server files of a type (2 calc script, 2048 text). */
	public IEssIterator getOlapFileObjects(int type) throws EssException;

	public IEssOlapFileObject getOlapFileObject(int type, String name) throws EssException;

	public void lockOlapFileObject(int type, String name) throws EssException;

	public void copyOlapFileObjectToServer(int type, String name, byte[] content, boolean unlock) throws EssException;

	public void copyOlapFileObjectFromServer(int type, String name, String localPath, boolean unlock) throws EssException;

	public void deleteOlapFileObject(int type, String name) throws EssException;

	public void createLocationAlias(String alias, String host, String application, String database, String user, String password)
			throws EssException;

	public void deleteLocationAlias(String alias) throws EssException;

	public void start() throws EssException;

	public void stop() throws EssException;

	public void setActive() throws EssException;

	public boolean isActive() throws EssException;

	public void clearActive() throws EssException;

	public enum EEssCubeType
	{
		NORMAL(0), CURRENCY(1), ASO(2);

		private final int value;

		private EEssCubeType(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
		}

		public static EEssCubeType sm_fromInt(int value)
		{
			for (EEssCubeType type : values())
			{
				if (type.value == value)
					return type;
			}
			return null;
		}
	}

	public enum EEssLoadStatus
	{
		NOT_LOADED(0), LOADED(2);

		private final int value;

		private EEssLoadStatus(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum EEssRestructureOption
	{
		KEEP_ALL_DATA, DISCARD_ALL_DATA
	}

	public enum EEssCubeAccess
	{
		NO_ACCESS(0, "No access"), READ(1, "Read"), WRITE(2, "Write"), CALCULATE(3, "Calculate"), DATABASE_MANAGER(4,
				"Database manager"), APPLICATION_MANAGER(5, "Application manager");

		private final int value;

		private final String text;

		private EEssCubeAccess(int value, String text)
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
	}

	public enum EEssCurrencyConversionType
	{
		NONE("None"), DIVISION("Division"), MULTIPLICATION("Multiplication");

		private final String text;

		private EEssCurrencyConversionType(String text)
		{
			this.text = text;
		}

		public String stringValue()
		{
			return text;
		}
	}
}
