package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;

/**
 * Cache key for one user's application. Name and user are lower-cased on construction, so keys
 * that differ only in case hash alike. A null name or user throws NullPointerException here.
 */
public class ApplicationKey {

	private int applicationType;
	private String applicationName;
	private String user;

	public ApplicationKey (IApplication application, String user) {
		this.applicationType = application.getSourceType();
		this.applicationName = application.getName().toLowerCase();
		this.user = user.toLowerCase();
	}

	public ApplicationKey (int applicationType, String applicationName, String user) {
		this.applicationType = applicationType;
		this.applicationName = applicationName.toLowerCase();
		this.user = user.toLowerCase();
	}

	public int hashCode() {
		int result = 0;
		result = applicationType;
		// Example with type 1: (31 + name hash) * 31 + user hash.
		result = 31*result + applicationName.hashCode();
		result = 31*result + user.hashCode();
		return result;
	}

	public boolean equals (Object o) {
		// Quick check to see if the two references point to the same object
		if (this == o) return true;

		// If argument type is different to this object's type, the objects are definitely
		// not equal so return false else cast the object in order to access its state.
		if (!(o instanceof ApplicationKey)) return false;
		ApplicationKey ak = (ApplicationKey) o;

		// Check to see if all the object's attributes are equal and return false if not
		if (applicationType != ak.applicationType ||
			!Util.compare(this.applicationName, ak.applicationName, false) || 
			!Util.compare(this.user, ak.user, false))
		return false;

		// All the attributes are equal so the objects must be equal! :)
		return true;

	}
}
