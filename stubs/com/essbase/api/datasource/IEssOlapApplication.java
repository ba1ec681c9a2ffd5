// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;

/**
 * An Essbase application.
 */
public interface IEssOlapApplication extends IEssBaseObject
{
	public String getName() throws EssException;

	public String getDescription() throws EssException;

	public String getType() throws EssException;

	public EEssDataStorageType getDataStorageType() throws EssException;

	public EEssLoadStatus getAppLoadStatus() throws EssException;

	public EEssOlapApplicationAccess getUserOrGroupAccess(String user) throws EssException;

	public IEssIterator getCubes() throws EssException;

	public IEssCube getCube(String name) throws EssException;

	/** Application substitution variables, rows [name, value, application, database]. */
	public String[][] getSubstitutionVariables() throws EssException;

	public void createSubstitutionVariable(String name, String value) throws EssException;

	/** Application custom functions and macros, rows [name, spec, comment, kind]. */
	public String[][] getCDM_CDF() throws EssException;

	public void deleteCDF(String name) throws EssException;

	public void start() throws EssException;

	public void stop() throws EssException;

	public enum EEssDataStorageType
	{
		MULTIDIMENSIONAL(0), ASO(1);

		private final int value;

		private EEssDataStorageType(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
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

	public enum EEssOlapApplicationAccess
	{
		NO_ACCESS(0), ACCESS(1), APPLICATION_MANAGER(2);

		private final int value;

		private EEssOlapApplicationAccess(int value)
		{
			this.value = value;
		}

		public int intValue()
		{
			return value;
		}
	}
}
