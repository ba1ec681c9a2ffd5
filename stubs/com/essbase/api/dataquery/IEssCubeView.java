// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

/**
 * A view on one database for MDX queries and grid retrieve and update.
 */
public interface IEssCubeView
{
	public IEssOpMdxQuery createIEssOpMdxQuery() throws EssException;

	public IEssOpUpdate createIEssOpUpdate() throws EssException;

	public IEssOperation createIEssOpLock() throws EssException;

	public IEssOperation createIEssOpUnlock() throws EssException;

	public IEssOperation createIEssOpRetrieve() throws EssException;

	public void performOperation(IEssOperation operation) throws EssException;

	/** Result of the last MDX query; stays readable after close(). */
	public IEssMdDataSet getMdDataSet() throws EssException;

	public IEssGridView getGridView() throws EssException;

	public void close() throws EssException;
}
