/*
 * Carries one jar's name, location and version strings from CalcConfig.getJarInfo to JMX clients.
 * The public no-arg constructor and a setter for each getter let the MXBean mapping rebuild an
 * instance from CompositeData. Getters turn null into an empty string, so a missing version shows
 * as blank.
 */
package com.brinera.calcmgr.common.mbeans;

public class CalcJarInfo
{
	private String jarName;
	private String path;
	private String implVersion;
	private String specVersion;
	private String buildVersion;

	public CalcJarInfo()
	{
	}

	/**
	 * Arguments run name, path, then implementation, specification and build version, which is the
	 * order CalcConfig passes them in.
	 */
	public CalcJarInfo(String jarName, String path, String implVersion, String specVersion,
		String buildVersion)
	{
		this.jarName = jarName;
		this.path = path;
		this.implVersion = implVersion;
		this.specVersion = specVersion;
		this.buildVersion = buildVersion;
	}

	public String getJarName()
	{
		return jarName != null ? jarName : "";
	}

	public void setJarName(String jarName)
	{
		this.jarName = jarName;
	}

	public String getImplVersion()
	{
		return implVersion != null ? implVersion : "";
	}

	public void setImplVersion(String implVersion)
	{
		this.implVersion = implVersion;
	}

	public String getSpecVersion()
	{
		return specVersion != null ? specVersion : "";
	}

	public void setSpecVersion(String specVersion)
	{
		this.specVersion = specVersion;
	}

	public String getBuildVersion()
	{
		return buildVersion != null ? buildVersion : "";
	}

	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}

	public String getPath()
	{
		return path != null ? path : "";
	}

	public void setPath(String path)
	{
		this.path = path;
	}

}
