/*
 * Read-only JMX attributes for a cached item count and a state text.
 */
package com.brinera.calcmgr.common.mbeans;

public interface MetadataCacheMXBean
{
	int getCachedCount();

	String getState();
}
