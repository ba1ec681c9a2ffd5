/*
 * Management interface for reading and setting properties and listing jar versions.
 */
package com.brinera.calcmgr.common.mbeans;

public interface ConfigMXBean
{

	String getProperty(String key);

	void setProperty(String key, String value);

	CalcConfigProperty[] getProperties();

	CalcJarInfo[] getJarInfo();

}
