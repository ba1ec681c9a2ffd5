package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.interfaces.IUserContext;

public class UserKey {

	private String userID = "";
	private String identity = "";

	public UserKey (IUserContext context) {
		this(context.getUserID(), context.getIdentity());
	}

	/**
	 * Nulls become "", so hashCode and equals never see null.
	 */
	public UserKey (String userID, String identity) {
		this.userID = userID == null ? "" : userID;
		this.identity = identity == null ? "" : identity;
	}

	public int hashCode() {
		int result = 0;
		// The user ID is lower-cased so the hash matches equalsIgnoreCase below. The identity
		// stays case-sensitive in both methods.
		result = this.userID.toLowerCase().hashCode();
		result = 31*result + this.identity.hashCode();
		return result;
	}

	public boolean equals (Object o) {
		// Quick check to see if the two references point to the same object
		if (this == o) return true;

		// If argument type is different to this object's type, the objects are definitely
		// not equal so return false else cast the object in order to access its state.
		if (!(o instanceof UserKey)) return false;
		UserKey uk = (UserKey) o;

		// Check to see if all the object's attributes are equal and return false if not
		if (!this.userID.equalsIgnoreCase (uk.userID) ||
			!this.identity.equals (uk.identity))
		return false;

		// All the attributes are equal so the objects must be equal! :)
		return true;
	}
}
