/*
 * Holds a currency's name and id, set only by the constructor; EMPTY_ARRAY is a shared zero-length
 * array.
 */
package com.brinera.calcmgr.metadata;

/**
 * A currency of a Planning application.
 */
public class Currency
{
	public static final Currency[] EMPTY_ARRAY = new Currency[0];

	private String name;
	private String id;

	public Currency(String name, String id)
	{
		this.name = name;
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}
}
