/*
 * The user context for the server's own work: each access check overridden here grants full
 * access, answering true or the administrator level for any product, application, owner, object
 * type or role. One shared instance, made when the class loads, is handed out by getContext, and
 * the private constructor prevents others. Members not overridden keep UserContextAdapter's
 * behavior.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.security.UserContextAdapter;

/**
 * The user context of the server's own work (XML import, resolving references): it has full
 * (administrator) access everywhere.
 */
public class InternalUserContext extends UserContextAdapter {
	/**
	 * The level returned by getAccess and getGlobalAccess, the two checks here that answer with a
	 * level rather than a boolean.
	 */
	private static final int ADMINISTRATOR = 1;
	/**
	 * Created eagerly, so getContext needs no locking and always returns this same instance.
	 */
	private static final InternalUserContext context = new InternalUserContext();

	private InternalUserContext() {
	}

	public static IUserContext getContext() {
		return context;
	}

	public int getAccess(IApplication application) {
		return ADMINISTRATOR;
	}

	public int getGlobalAccess(int productID) {
		return ADMINISTRATOR;
	}

	public boolean hasAccess(IApplication application) {
		return true;
	}

	public boolean hasAccess(int productID, String application) {
		return true;
	}

	public boolean hasDeployAccess(IApplication application) {
		return true;
	}

	public boolean hasDeployAccess(int productID, String application) {
		return true;
	}

	public boolean hasGlobalAdminAccess(int productID) {
		return true;
	}

	public boolean hasAnyGlobalAccess(int productID) {
		return true;
	}

	public boolean hasAdminAccess(int productID, String application) {
		return true;
	}

	public boolean hasMigrateAccess(int productID, IApplication application) {
		return true;
	}

	public boolean hasModifyAccess(int productID, String application, String objectOwner, int objectType) {
		return true;
	}

	public boolean hasCreateAccess(int productID, String application, int objectType) {
		return true;
	}

	public boolean hasViewAccess(int productID, String application, String objectOwner, int objectType) {
		return true;
	}

	public boolean hasDeleteAccess(int productID, String application, String objectOwner, int objectType) {
		return true;
	}

	public boolean hasDeployAccess(int productID, String application, String objectOwner, int objectType) {
		return true;
	}

	public boolean hasLaunchAccess(int productID, String application, String objectOwner, int objectType) {
		return true;
	}

	/**
	 * Grants any role name, even an unknown one, since the argument is never read.
	 */
	public boolean hasRole(String role) {
		return true;
	}
}
