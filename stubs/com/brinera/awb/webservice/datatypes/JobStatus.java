package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the status of an EPMA job: the status names, and the status of one job (the status attribute of a job
 * in the EPMA data file).
 */
public class JobStatus {
	public static final String _ScheduledStart = "ScheduledStart";
	public static final String _ScheduledStop = "ScheduledStop";
	public static final String _Starting = "Starting";
	public static final String _Running = "Running";
	public static final String _Stopping = "Stopping";
	public static final String _Aborted = "Aborted";
	public static final String _Completed = "Completed";
	public static final String _NotResponding = "NotResponding";
	public static final String _Paused = "Paused";

	private final String value;

	public JobStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
