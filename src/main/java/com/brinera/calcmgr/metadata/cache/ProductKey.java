package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.metadata.Product;

/**
 * Per-user product key. The user is upper-cased, so user matching ignores case even though equals
 * itself is case-sensitive. A null user throws NullPointerException.
 */
public class ProductKey {

	private int id;
	private int appType;
	private String user;

	public ProductKey (Product product) {
		this.id = product.getId();
		this.appType = product.getApplicationType();
		this.user = product.getContext().getUserID().toUpperCase();
	}

	public ProductKey (int id, int appType, String user) {
		this.id = id;
		this.appType = appType;
		this.user = user.toUpperCase();
	}

	public int hashCode() {
		int result = 0;
		result = id;
		// Example: id 1 and type 2 give (31*1 + 2)*31 = 1023, plus the user hash.
		result = 31*result + appType;
		result = 31*result + user.hashCode();
		return result;
	}

	public boolean equals (Object o) {
		// Quick check to see if the two references point to the same object
		if (this == o) return true;

		// If argument type is different to this object's type, the objects are definitely
		// not equal so return false else cast the object in order to access its state.
		if (!(o instanceof ProductKey)) return false;
		ProductKey pk = (ProductKey) o;

		// Check to see if all the object's attributes are equal and return false if not
		if (id != pk.id||
			appType != pk.appType ||
			!user.equals (pk.user))
		return false;

		// All the attributes are equal so the objects must be equal! :)
		return true;
	}

	public String toString () {
		return "[" + id + "," + appType + "," + user + "]";
	}
}
