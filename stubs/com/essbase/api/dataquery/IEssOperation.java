// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.dataquery;

/**
 * An operation that {@link IEssCubeView#performOperation} runs: MDX query, grid update, lock, unlock, retrieve.
 */
public interface IEssOperation
{
}
