/*
 * Polls a JobService in the background until a job ends. startThreadForJobId wraps the service,
 * job id and an optional callback in a JobStatusThread and gives it to the shared ThreadScheduler
 * with a 30-second argument. Each run reads the status. On COMPLETED or ABORTED it traces the
 * error and status logs and runs the callback only on COMPLETED. It then releases the job and
 * removes the task, as it also does after 30 minutes or on any exception.
 */
package com.brinera.calcmgr.deploy;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.thread.ThreadScheduler;

import java.util.concurrent.TimeUnit;

public class JobManager {
	/**
	 * Indexed by the JobService status codes: index 1 is SCHEDULED_START through index 10 PAUSED,
	 * and index 0 is unused, so getStatusString(8) gives "Completed".
	 */
	public final static String[] STATUS = { "", 
			"Scheduled to start", 
			"Scheduled to stop", 
			"Strting", 
			"Running", 
			"Stopping", 
			"Stopped", 
			"Aborted", 
			"Completed", 
			"Not responding",
			"Paused" };
	
	
	
	/**
	 * Any failure while scheduling is logged and swallowed, so the caller gets no exception when
	 * polling does not start.
	 */
	public static void startThreadForJobId(final JobService service, final int jobId, final Runnable statusThread) {
		GenericLogger.entering();
		try {
			CalcManagerTraceMessages.trace(8, String.valueOf(jobId));
			// start a new thread to check the status
			ThreadScheduler.getInstance().addTask(new JobStatusThread(service, jobId, statusThread), 30, TimeUnit.SECONDS);
			
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static class JobStatusThread implements Runnable {
		private int jobId;
		private JobService service;
		private Runnable statusThread;
		/**
		 * Set when startThreadForJobId builds the task, not at its first run, so the 30-minute
		 * limit counts from scheduling.
		 */
		private long startTime;
		
		public JobStatusThread(JobService service, int jobId, Runnable statusThread) {
			this.service = service;
			this.jobId = jobId;
			this.statusThread = statusThread;
			this.startTime = System.currentTimeMillis();
		}

		public void run() {
			GenericLogger.entering();
			try {
				int status = service.getJobStatus(jobId);
				CalcManagerTraceMessages.trace(9, new Object[] { getStatusString(status), String.valueOf(jobId)});
				if (status == JobService.COMPLETED || status == JobService.ABORTED) {
					// get log files
					if (statusThread != null) {
	                    // Logs are fetched only when a callback was supplied, and a null log is
	                    // traced as an empty string.
	                    String text = service.getJobErrorLog(jobId);
	                    if (text == null)
	                        text = "";
	                    CalcManagerTraceMessages.trace(10, text);                    
	                    
	                    text = service.getJobStatusLog(jobId);
	                    if (text == null)
	                        text = "";
	                    CalcManagerTraceMessages.trace(11, text);
	                    
	                    // if success, run the status thread
	                    if (status == JobService.COMPLETED) {
	                        statusThread.run();
	                    }
					}
					
					// release job
					releaseJob();
					
				} else {
					// Reached for every other status, including INVALID or unknown codes. The task
					// stays registered until more than 1000 * 30 * 60 = 1,800,000 ms have passed;
					// that product fits in an int.
					long now = System.currentTimeMillis();
					// over 30 minutes since the task was created, give up on the job
					if (now - startTime > 1000 * 30 * 60 ) {
						// simply release job and clean up
						releaseJob();
					}
				}
			} catch (Throwable t){ 
				GenericLogger.logStackTrace(t);
				// nothing to do about the exceptions, simply release the job and remove the task
				releaseJob();
			} finally {
				GenericLogger.exiting();
			}
		}
		
		/**
		 * Errors from service.releaseJob are ignored so that removeTask still runs.
		 */
		private void releaseJob() {
            try {
                service.releaseJob();
            } catch (Throwable t) {                    
            }

            ThreadScheduler.getInstance().removeTask(this);			
		}
	} 
	
	/**
	 * Codes outside 0..STATUS.length-1, such as INVALID (-1) or 11, return "Invalid"; 0 returns
	 * the empty string.
	 */
	static String getStatusString(int status) {
	    if (status < 0 || status >= STATUS.length)
	        return "Invalid";
	    
	    return STATUS[status];
	}
}
