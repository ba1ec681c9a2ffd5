// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.base;

/**
 * A MaxL result cell or an MDX member property; toString() gives the text of the value.
 */
public interface IEssValueAny
{
	public Object getObject() throws EssException;

	public String getString() throws EssException;
}
