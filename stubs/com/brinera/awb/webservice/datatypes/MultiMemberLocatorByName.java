package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the request of properties of several dimensions of an application (plan type optional).
 */
public class MultiMemberLocatorByName {
	private String sessionID;
	private int applicationID;
	private int libraryID;
	private String applicationPlanName;
	private MultiMemberLocatorByNameItem[] members;

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public int getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(int applicationID) {
		this.applicationID = applicationID;
	}

	public int getLibraryID() {
		return libraryID;
	}

	public void setLibraryID(int libraryID) {
		this.libraryID = libraryID;
	}

	public String getApplicationPlanName() {
		return applicationPlanName;
	}

	public void setApplicationPlanName(String applicationPlanName) {
		this.applicationPlanName = applicationPlanName;
	}

	public MultiMemberLocatorByNameItem[] getMembers() {
		return members;
	}

	public void setMembers(MultiMemberLocatorByNameItem[] members) {
		this.members = members;
	}
}
