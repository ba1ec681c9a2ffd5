package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the status and attachments of an EPMA job.
 */
public class JobInformation {
	private final JobStatus jobStatus;
	private final JobAttachment[] jobAttachments;

	public JobInformation(JobStatus jobStatus, JobAttachment[] jobAttachments) {
		this.jobStatus = jobStatus;
		this.jobAttachments = jobAttachments;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public JobAttachment[] getJobAttachments() {
		return jobAttachments;
	}
}
