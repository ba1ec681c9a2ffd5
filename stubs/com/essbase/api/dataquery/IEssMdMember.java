// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;

/**
 * A member (or dimension) in an MDX result.
 */
public interface IEssMdMember
{
	public String getName() throws EssException;

	public IEssMdMember getDimension() throws EssException;

	/** MEMBER_UNIQUE_NAME or MEMBER_ALIAS; null when the member has none. */
	public IEssValueAny getPropertyValueAny(String property) throws EssException;
}
