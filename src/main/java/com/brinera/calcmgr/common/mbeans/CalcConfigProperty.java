package com.brinera.calcmgr.common.mbeans;

/**
 * One configuration property (name and value), as shown by the CalcConfig MBean.
 */
public class CalcConfigProperty
{
	private String key;
	private String value;

	public CalcConfigProperty(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key != null ? key : "";
	}

	public String getValue()
	{
		return value != null ? value : "";
	}
}
