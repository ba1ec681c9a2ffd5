/*
 * Holds details of one session as plain strings, for SessionManagerMXBean.getSessions. The public
 * no-arg constructor and a setter for each getter let the MXBean mapping rebuild an instance from
 * CompositeData. Every getter returns an empty string instead of null, so unset fields reach JMX
 * clients as blanks.
 */
package com.brinera.calcmgr.common.mbeans;

public class SessionState
{
	private String language;
	private String aplicationID;
	private String dateFormatStr;
	private String productContext;
	private String globalRole;
	private String appRoles;
	/**
	 * Kept as text, so JMX clients receive this count as a string item.
	 */
	private String objectCount;
	private String sessId;
	
	

	public SessionState()
	{
	}

	public String getLanguage()
	{
		return language != null ? language : "";
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getAplicationID()
	{
		return aplicationID != null ? aplicationID : "";
	}

	public void setAplicationID(String aplicationID)
	{
		this.aplicationID = aplicationID;
	}

	public String getDateFormatStr()
	{
		return dateFormatStr != null ? dateFormatStr : "";
	}

	public void setDateFormatStr(String dateFormatStr)
	{
		this.dateFormatStr = dateFormatStr;
	}

	public String getProductContext()
	{
		return productContext != null ? productContext : "";
	}

	public void setProductContext(String productContext)
	{
		this.productContext = productContext;
	}

	public String getGlobalRole()
	{
		return globalRole != null ? globalRole : "";
	}

	public void setGlobalRole(String globalRole)
	{
		this.globalRole = globalRole;
	}

	public String getAppRoles()
	{
		return appRoles != null ? appRoles : "";
	}

	public void setAppRoles(String appRoles)
	{
		this.appRoles = appRoles;
	}

	public String getObjectCount()
	{
		return objectCount != null ? objectCount : "";
	}

	public void setObjectCount(String objectCount)
	{
		this.objectCount = objectCount;
	}

	/**
	 * The identifier is stored in sessId but exposed through the getID and setID pair, so its JMX
	 * item name is ID.
	 */
	public String getID()
	{
		return sessId != null ? sessId : "";
	}

	public void setID(String id)
	{
		this.sessId = id;
	}
}
