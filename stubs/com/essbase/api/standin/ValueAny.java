// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import com.essbase.api.base.IEssValueAny;

/**
 * A value of a MaxL result or an MDX member property. Numbers are kept as Double (their text has a decimal point).
 */
public class ValueAny implements IEssValueAny
{
	private final Object value;

	public ValueAny(Object value)
	{
		this.value = value;
	}

	public Object getObject()
	{
		return value;
	}

	public String getString()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		return value == null ? "" : value.toString();
	}
}
