package com.brinera.calcmgr.metadata;

/**
 * A User Defined Attribute of a dimension or member.
 */
public class UDA
{
	public static final UDA[] EMPTY_ARRAY = new UDA[0];

	private String name;
	private String id;

	public UDA()
	{
	}

	public UDA(String name, String id)
	{
		this.name = name;
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return true when the UDA has no name
	 */
	public boolean isEmpty()
	{
		return name == null || name.length() == 0;
	}

	/**
	 * @return the UDA name
	 */
	public String toString()
	{
		return name;
	}
}
