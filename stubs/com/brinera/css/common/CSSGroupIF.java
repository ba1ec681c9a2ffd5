package com.brinera.css.common;

import com.brinera.css.CSSException;

/**
 * Stand-in for a CSS group as security/ObjectPrivilege lists it: identity, name and roles.
 */
public interface CSSGroupIF {
	String getIdentity();

	String getName();

	/**
	 * The roles of the group in the application (null or empty for the global roles).
	 */
	String[] getRolesList(CSSPrincipalIF caller, String applicationID, boolean inherited) throws CSSException;
}
