/*
 * Read-only JMX attributes: the current count, the in, out, discard, overflow and average
 * counters, and a state text.
 */
package com.brinera.calcmgr.common.mbeans;

public interface ObjectCacheMXBean
{
	int getCount();

	long getOutCount();

	long getInCount();

	long getDiscardCount();

	long getOverFlowCount();

	long getAverageCount();

	String getState();
}
