// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;

/**
 * A member query on a database. Selections: @member, @child, @descendant, @ancestor, @match(dim, pattern),
 * @levmbrs(dim, level), @LIST(...) and a AND b; several selections in a row give their union.
 */
public interface IEssMemberSelection
{
	public void executeQuery(String fieldSelection, String memberSelection) throws EssException;

	/** As above, keeping the first maxCount members. */
	public void executeQuery(String fieldSelection, String memberSelection, int maxCount) throws EssException;

	/**
	 * Searches dimension for members whose name (operation 11) or alias in aliasTable (operation 12, null: the current
	 * table) is value.
	 */
	public void executeQuery(String member, int operation, int option, String dimension, String value, String aliasTable)
			throws EssException;

	public IEssIterator getMembers() throws EssException;

	public int getCountMembers() throws EssException;

	public void close() throws EssException;
}
