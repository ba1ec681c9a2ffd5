package com.brinera.css;

import com.brinera.css.common.CSSPrincipalIF;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the CSS stand-in (see CSSAPI): a user or group of the data file with its role assignments.
 */
abstract class CSSPrincipal implements CSSPrincipalIF {
	final String name;
	final String identity;
	/**
	 * Pairs of application (empty for a global role) and role.
	 */
	final List<String[]> roles;

	CSSPrincipal(String name, String identity, List<String[]> roles) {
		this.name = name;
		this.identity = identity.isEmpty() ? name : identity;
		this.roles = roles;
	}

	public String getIdentity() {
		return identity;
	}

	/**
	 * Adds the roles assigned directly in the application (null or empty: the global roles).
	 */
	void addRoles(String applicationID, Set<String> list) {
		String application = applicationID == null ? "" : applicationID;
		for (String[] role : roles) {
			if (role[0].equalsIgnoreCase(application)) {
				list.add(role[1]);
			}
		}
	}

	Set<String> getRoles(String applicationID, boolean inherited) {
		Set<String> list = new LinkedHashSet<String>();
		addRoles(applicationID, list);
		return list;
	}
}
