/*
 * Mutable value that bundles a TextFilter with two flags, whether to search children and whether
 * to search basic properties, so they travel as one object. The setters let a context be adjusted
 * after construction.
 */
package com.brinera.calcmgr.common;

public class SearchContext
{
	private boolean searchChildren;
	private boolean searchBasicProperties;
	private TextFilter filter;

	public SearchContext ( TextFilter filter, boolean searchChildren, boolean searchBasicProperties )
	{
		// Stored as given; null is not rejected.
		this.filter = filter;
		this.searchChildren = searchChildren;
		this.searchBasicProperties = searchBasicProperties;
	}

	public boolean isSearchChildren ()
	{
		return searchChildren;
	}

	public void setSearchChildren ( boolean searchChildren )
	{
		this.searchChildren = searchChildren;
	}

	public boolean isSearchBasicProperties ()
	{
		return searchBasicProperties;
	}

	public void setSearchBasicProperties ( boolean searchBasicProperties )
	{
		this.searchBasicProperties = searchBasicProperties;
	}

	public TextFilter getFilter ()
	{
		return filter;
	}

	public void setFilter ( TextFilter filter )
	{
		this.filter = filter;
	}
}
