package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;

/**
 * Dimension key for an application, or for one of its plan types when planType is set. planType
 * stays null for application-level keys. Names and user are lower-cased, and a null string throws
 * NullPointerException.
 */
public class DimensionKey {

	private int applicationType;
	private String applicationName;
	private String planType = null;
	private String user;

	public DimensionKey (IApplication application, String user) {
		this.applicationType = application.getSourceType();
		this.applicationName = application.getName().toLowerCase();
		this.user = user.toLowerCase();
	}

	/**
	 * Application type and name come from the plan type's own application.
	 */
	public DimensionKey (IDatabase planType, String user) {
		this.applicationType = planType.getApplication().getSourceType();
		this.applicationName = planType.getApplication().getName().toLowerCase();
		this.planType = planType.getName().toLowerCase();
		this.user = user.toLowerCase();
	}

	public DimensionKey (int applicationType, String applicationName, String user) {
		this.applicationType = applicationType;
		this.applicationName = applicationName.toLowerCase();
		this.user = user.toLowerCase();
	}

	public DimensionKey (int applicationType, String applicationName, String planType, String user) {
		this.applicationType = applicationType;
		this.applicationName = applicationName.toLowerCase();
		this.planType = planType.toLowerCase();
		this.user = user.toLowerCase();
	}

	public int hashCode() {
		int result = 0;
		result = applicationType;
		result = 31*result + applicationName.hashCode();
		result = 31*result + user.hashCode();
		// The plan type enters the hash only when set. An application-level key and a plan-type
		// key for the same application therefore usually hash apart.
		if (planType != null) result = 31*result + planType.hashCode();
		return result;
	}

	public boolean equals (Object o) {
		// Quick check to see if the two references point to the same object
		if (this == o) return true;

		// If argument type is different to this object's type, the objects are definitely
		// not equal so return false else cast the object in order to access its state.
		if (!(o instanceof DimensionKey)) return false;
		DimensionKey dk = (DimensionKey) o;

		// Check to see if all the object's attributes are equal and return false if not
		if (applicationType != dk.applicationType ||
			!Util.compare(this.applicationName, dk.applicationName, false) || 
			!Util.compare(this.planType, dk.planType, false) || 
			!Util.compare(this.user, dk.user, false))
		return false;

		// All the attributes are equal so the objects must be equal! :)
		return true;
	}
}
