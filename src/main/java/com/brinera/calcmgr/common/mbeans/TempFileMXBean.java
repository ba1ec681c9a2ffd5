/*
 * Read-only JMX attributes giving a temp file count and a state text.
 */
package com.brinera.calcmgr.common.mbeans;

public interface TempFileMXBean
{
	int getTempFileCount();
	String getState();
}
