// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.base;

/**
 * Common type of the objects that an {@link IEssIterator} returns.
 */
public interface IEssBaseObject
{
}
