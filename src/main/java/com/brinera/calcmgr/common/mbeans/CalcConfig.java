/*
 * Serves the configuration MXBean: single properties are read and written straight through
 * ConfigurationManager, getProperties copies the property set into CalcConfigProperty pairs, and
 * getJarInfo turns ClassPath's per-jar version map into CalcJarInfo records.
 */
package com.brinera.calcmgr.common.mbeans;

import com.brinera.calcmgr.common.ClassPath;
import com.brinera.calcmgr.common.ConfigurationManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CalcConfig implements ConfigMXBean
{

	public static final String MBEAN_NAME = "CalcConfig";

	public String getProperty(String key)
	{
		return ConfigurationManager.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		ConfigurationManager.setProperty(key, value);
	}

	public CalcConfigProperty[] getProperties()
	{
		Properties p = ConfigurationManager.getProperties();
		// The array is sized from the same Properties object it is then filled from, and entry
		// order follows the key set's iteration order.
		CalcConfigProperty[] props = new CalcConfigProperty[p.size()];
		Iterator<Object> it = p.keySet().iterator();
		int count = 0;
		while(it.hasNext())
		{
			String key = it.next().toString();
			props[count++] = new CalcConfigProperty(key, p.getProperty(key));
		}
		return props;
	}

	public CalcJarInfo[] getJarInfo()
	{
		ClassPath p = new ClassPath();
		Map<String, Properties> map = p.getCalcJarsVersionMap();
		CalcJarInfo[] infos = new CalcJarInfo[map.size()];
		Iterator<String> it = map.keySet().iterator();
		int count = 0;
		while (it.hasNext())
		{
			String jarName = it.next();
			Properties prop = map.get(jarName);
			// Each jar's Properties supplies path, Implementation-Version, Specification-Version
			// and Build; an absent key yields null, which the CalcJarInfo getters report as an
			// empty string.
			infos[count++] = new CalcJarInfo(	jarName, prop.getProperty("path"), prop
																					.getProperty("Implementation-Version"), prop
																					.getProperty("Specification-Version"), prop
																					.getProperty("Build"));
		}
		return infos;
	}

}
