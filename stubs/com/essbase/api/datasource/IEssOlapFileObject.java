// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

/**
 * A file kept on the server for a database (calc script, text file).
 */
public interface IEssOlapFileObject
{
}
