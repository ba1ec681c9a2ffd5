// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;

/**
 * A MaxL session on a server.
 */
public interface IEssMaxlSession
{
	/** Runs one MaxL statement; true on success. Errors are thrown. */
	public boolean execute(String maxlStatement) throws EssException;

	/** Result of the last statement (no columns and no rows when it returned none). */
	public IEssMaxlResultSet getResultSet() throws EssException;

	public void close() throws EssException;
}
