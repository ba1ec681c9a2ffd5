/*
 * Read-only JMX attributes for a job count, a state text and job class names.
 */
package com.brinera.calcmgr.common.mbeans;

public interface JobStatusMXBean
{

	int getJobCount();

	String getState();
	
	String[] getJobClasses();
}
