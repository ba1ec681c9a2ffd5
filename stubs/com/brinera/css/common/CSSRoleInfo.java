package com.brinera.css.common;

/**
 * Stand-in for the role filter of CSSUserProvisioningAPIIF.getAllProvisionedUsersInApps: roles of an application.
 */
public class CSSRoleInfo {
	private final String applicationID;
	private final String[] roles;

	public CSSRoleInfo(String applicationID, String[] roles) {
		this.applicationID = applicationID;
		this.roles = roles;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String[] getRoles() {
		return roles;
	}
}
