package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an opened EPMA session.
 */
public class SessionInfo {
	private final String sessionID;

	public SessionInfo(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}
}
