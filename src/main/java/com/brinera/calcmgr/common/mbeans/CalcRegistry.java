/*
 * Publishes deployment registry details over JMX by delegating each getter to the RegistryManager
 * singleton, fetched again on every call. Most values pass through unchanged. The cluster list is
 * reformatted into readable pairs, and the three database getters each fill a new Properties from
 * getDBConfig and read one key from it, with the type code turned into a name.
 */
package com.brinera.calcmgr.common.mbeans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RegistryManager;

import java.util.Properties;

public class CalcRegistry implements CalcRegistryMXBean
{
	public static final String MBEAN_NAME = "CalcRegistry";

	@Override
	public String getCalcManagerUrl()
	{
		return RegistryManager.getInstance().getCalcManagerUrl();
	}

	@Override
	public String getWorkspaceUrl()
	{
		return RegistryManager.getInstance().getWorkspaceUrl();
	}

	@Override
	public String getDimensionServerUrl()
	{

		return RegistryManager.getInstance().getDimensionServerUrl();
	}

	@Override
	public String getEPMAServerUrl()
	{
		return RegistryManager.getInstance().getEPMAServerUrl();
	}

	@Override
	public String getPlanningServerUrl()
	{
		return RegistryManager.getInstance().getPlanningServerUrl();
	}

	@Override
	public String getHFMServerUrl()
	{
		return RegistryManager.getInstance().getHFMServerUrl();
	}

	@Override
	public String getEssbaseAPSUrl()
	{
		return RegistryManager.getInstance().getEssbaseAPSUrl();
	}

	@Override
	public String[] getEssbaseURLs()
	{
		return RegistryManager.getInstance().getEssbaseURLs();
	}

	@Override
	public String[] getEssbaseClusterURLs()
	{
		String[] urls = RegistryManager.getInstance().getEssbaseClusterURLs();
		// When Util.isEmpty reports the array empty, the shared Util.EMPTY_STRINGS is returned and
		// nothing is built.
		if (!Util.isEmpty(urls))
		{
			// Entries come in pairs: URL followed by its cluster name
			String[] newUrls = new String[urls.length / 2];
			// Integer division drops an unpaired trailing entry: [u1, c1, u2, c2] gives [u1 on
			// Cluster:c1, u2 on Cluster:c2], and a five-entry array gives the same two.
			for (int i = 0; i < newUrls.length; i++)
			{
				newUrls[i] = urls[i * 2] + " on Cluster:" + urls[i * 2 + 1];
			}
			return newUrls;
		}
		else
		{
			return Util.EMPTY_STRINGS;
		}
	}

	@Override
	public String getHFMScriptUrl()
	{
		return RegistryManager.getInstance().getHFMScriptUrl();
	}

	@Override
	public boolean getCalcClustered()
	{
		return RegistryManager.getInstance().isCalcClustered();
	}

	@Override
	public boolean getFusionEnviornment()
	{
		return RegistryManager.getInstance().isFusionEnviornment();
	}

	@Override
	public String getSOA_WSDL_Location()
	{
		return RegistryManager.getInstance().getSOA_WSDL_Location();
	}

	@Override
	public String getSP_WSDL_Location()
	{
		return RegistryManager.getInstance().getSP_WSDL_Location();
	}

	@Override
	public String getDatasourceName()
	{
		Properties prop = new Properties();
		// getDBConfig fills the Properties passed to it; a new one is built on each call, so
		// nothing is kept between reads.
		RegistryManager.getInstance().getDBConfig(prop);
		return prop.getProperty("DB.datasource");
	}

	@Override
	public String getDatabaseType()
	{
		Properties prop = new Properties();
		RegistryManager.getInstance().getDBConfig(prop);
		String dbType = prop.getProperty("DB.dbtype");
		if (dbType != null)
		{
			// Codes are compared as text: 1, 2 and 3 map to the three names below, and any other
			// code or a missing key gives an empty string.
			if (dbType.equals(String.valueOf(1)))
				return "SQLSERVER";
			if (dbType.equals(String.valueOf(2)))
				return "ORACLE";
			if (dbType.equals(String.valueOf(3)))
				return "DB2";
		}
		return "";
	}

	@Override
	public String getJDBCDriver()
	{
		Properties prop = new Properties();
		RegistryManager.getInstance().getDBConfig(prop);
		return prop.getProperty("DB.driverclass");
	}

}
