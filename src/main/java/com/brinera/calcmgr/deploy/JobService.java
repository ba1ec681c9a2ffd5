/*
 * These are the calls JobStatusThread makes on each poll, plus the status codes it compares
 * against. Codes 1 to 10 index JobManager.STATUS, and INVALID falls outside that table.
 */
package com.brinera.calcmgr.deploy;

public interface JobService {
	public static final int SCHEDULED_START = 1, 
				SCHEDULED_STOP = 2, 
				STARTING = 3, 
				RUNNING = 4,
				STOPPING = 5, 
				STOPPED = 6, 
				ABORTED = 7, 
				COMPLETED = 8, 
				NOT_RESPONDING = 9,
				PAUSED = 10,
				INVALID = -1;
	
	int getJobStatus(int jobId) throws Exception;
	
	String getJobErrorLog(int jobId) throws Exception;
	
	String getJobStatusLog(int jobId) throws Exception;
	
	void releaseJob() throws Exception;
}
