/*
 * Declares the read-only attributes CalcRegistry exposes: server URLs, cluster entries,
 * environment flags, web-service locations and database settings. It has no setters, so JMX
 * clients can only read these values.
 */
package com.brinera.calcmgr.common.mbeans;

public interface CalcRegistryMXBean
{
	String getCalcManagerUrl();

	String getWorkspaceUrl();

	String getDimensionServerUrl();

	String getEPMAServerUrl();

	String getPlanningServerUrl();

	String getHFMServerUrl();

	String getEssbaseAPSUrl();

	String[] getEssbaseURLs();

	String[] getEssbaseClusterURLs();

	boolean getCalcClustered();

	String getHFMScriptUrl();

	boolean getFusionEnviornment();

	String getSOA_WSDL_Location();

	String getSP_WSDL_Location();

	String getDatasourceName();

	String getDatabaseType();

	String getJDBCDriver();

}
