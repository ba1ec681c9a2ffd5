/*
 * Reads the status and named attachments of jobs on the dimension server through one job session.
 * The session ID comes from the token when the object is built, and every job lookup reuses it.
 * Once releaseJob clears it, later lookups pass a null session.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.awb.web.jobstask.Service;
import com.brinera.awb.webservice.datatypes.JobAttachment;
import com.brinera.awb.webservice.datatypes.JobAttachmentBatchLocator;
import com.brinera.awb.webservice.datatypes.JobInformation;
import com.brinera.awb.webservice.datatypes.JobStatus;
import com.brinera.awb.webservice.util.ConnectionManager;
import com.brinera.awb.webservice.util.ConnectionPoolFactory;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.deploy.JobService;

import java.util.HashMap;

public class EPMAJobService extends Service implements JobService {
	
	private String jobSessionId;
	
	/**
	 * Maps each job status string to the integer code that getJobStatus returns; strings not in
	 * the map yield -1.
	 */
	private static HashMap<String, Integer> jobStatusMap = new HashMap<String, Integer>();	//JobStatus is String

	 static {
		jobStatusMap.put(JobStatus._Aborted, new Integer(7));
		jobStatusMap.put(JobStatus._Completed, new Integer(8));
		jobStatusMap.put(JobStatus._NotResponding, new Integer(9));
		jobStatusMap.put(JobStatus._Paused, new Integer(10));
		jobStatusMap.put(JobStatus._Running, new Integer(4));
		jobStatusMap.put(JobStatus._ScheduledStart, new Integer(1));
		jobStatusMap.put(JobStatus._ScheduledStop, new Integer(2));
		jobStatusMap.put(JobStatus._Starting, new Integer(3));
		jobStatusMap.put(JobStatus._Stopping, new Integer(5));
		jobStatusMap.put(JobStatus._Aborted, new Integer(7));		
		// Runs when the class initializes, so it finishes before any constructor calls
		// DimensionServerService.getServer.
		DimensionServerService.Initialize();
	}
	
	public EPMAJobService(String token) throws Exception {
		super(DimensionServerService.getServer());
		// Every later job call reuses this session ID until releaseJob clears it.
		jobSessionId = BaseService.getSessionID(this, token);
	}

	
	public void returnService(Object stub) {
		// With no type or stub there is nothing to return. Otherwise the service type is worked
		// out again from the stub's class name before the stub goes back to the pool. Failures are
		// only logged.
		if ( type == null || stub == null ) return;
		String soapStubClassName = stub.getClass().getName();
		try {
			type = ConnectionPoolFactory.getServiceTypeForWebService(soapStubClassName);
			ConnectionManager.getInstance().returnService(server, type, stub);
		} catch(Exception e) {
			GenericLogger.logStackTrace(e);
		}
	}

	
	public int getJobStatus(int jobID) throws Exception {
		GenericLogger.entering();
		try {
			JobInformation  jobInfo = getJobInformation(jobSessionId, jobID);  
			String sts = jobInfo.getJobStatus().getValue();
			// A null or unmapped status gives -1; for example, the Running status gives 4.
			if ( sts == null ) return -1;
			Integer value = jobStatusMap.get(sts);
			if ( value == null ) return -1;
			return value.intValue();
		} finally {
			GenericLogger.exiting();
		}
	}

	public void releaseJob() throws Exception {
		GenericLogger.entering();
		try {
			if ( jobSessionId != null ) {
				try {
					// A failed close is ignored and the ID is still cleared, so a second call does
					// nothing.
					closeSession(jobSessionId);
				} catch (Throwable ignore){
					//ignore	
				}
				jobSessionId = null;
			}
		} finally {
			GenericLogger.exiting();
		}
	}

	public String getJobErrorLog(int jobID) throws Exception {
		return getAttachement(jobID, "DeployErrorLog");
	}
	
	public String getJobStatusLog(int jobID) throws Exception {
		return getAttachement(jobID, "DeployStatusXml");
	}
	
	private String getAttachement(int jobID, String name) {
		GenericLogger.entering();
		try {
			JobInformation jobInfo = getJobInformation(jobSessionId, jobID);
			JobAttachment[] attachements = jobInfo.getJobAttachments();
			if ( !Util.isEmpty(attachements) ) {
				for ( int i = 0; i < attachements.length; i++ ) {
					JobAttachment attachement = attachements[i];
					// The first attachment whose name matches, ignoring case, wins, and only batch
					// sequence 1 is read.
					if ( attachement.getAttachmentName().equalsIgnoreCase(name) ) {
						JobAttachmentBatchLocator locator = new JobAttachmentBatchLocator();
						locator.setBatchSequenceID(1);
						locator.setJobID(jobID);
						locator.setAttachmentID(attachement.getAttachmentID());
						locator.setSessionID(jobSessionId);
						return getJobBatchAttachment(locator);
					}
				}
			}
		} catch(Exception e) {
			// Errors are logged and end in the same null return as finding no match.
			GenericLogger.logStackTrace(e);
		} finally {
			GenericLogger.exiting();
		}
		return null;
	}  
}
