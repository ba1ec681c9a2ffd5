package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the request of properties of several dimensions of an application (plan type optional).
 */
public class MultiMemberLocatorByName {
	private String sessionID;
	private int applicationID;
	private int libraryID;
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

	/**
	 * The plan type; the dimension properties asked already name it (as Plan1Density), so nothing more is kept.
	 */
	public void setApplicationPlanName(String applicationPlanName) {
	}

	public MultiMemberLocatorByNameItem[] getMembers() {
		return members;
	}

	public void setMembers(MultiMemberLocatorByNameItem[] members) {
		this.members = members;
	}
}
