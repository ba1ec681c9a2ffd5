package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the request of the content of a job attachment.
 */
public class JobAttachmentBatchLocator {
	private int batchSequenceID;
	private int jobID;
	private int attachmentID;
	private String sessionID;

	public int getBatchSequenceID() {
		return batchSequenceID;
	}

	public void setBatchSequenceID(int batchSequenceID) {
		this.batchSequenceID = batchSequenceID;
	}

	public int getJobID() {
		return jobID;
	}

	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

	public int getAttachmentID() {
		return attachmentID;
	}

	public void setAttachmentID(int attachmentID) {
		this.attachmentID = attachmentID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
