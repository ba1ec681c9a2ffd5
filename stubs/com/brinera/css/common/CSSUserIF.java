package com.brinera.css.common;

import com.brinera.css.CSSException;

/**
 * Stand-in for a CSS user as the sessions and security/ObjectPrivilege use it: login name, identity, the SSO token of
 * a signed-on user, and its roles.
 */
public interface CSSUserIF {
	/**
	 * The SSO token handed out at sign-in; null for a user found by a look-up.
	 */
	String getToken();

	String getLoginName();

	String getIdentity();

	CSSPrincipalIF getPrincipal();

	/**
	 * The Fusion session preferences; null here, as the stand-in has no Fusion sessions.
	 */
	CssSession getCssSession();

	/**
	 * The roles of the user in the application (a hub key such as HP:PlanApp; null or empty for the global roles),
	 * with the roles of its groups when inherited is true.
	 */
	String[] getRolesList(CSSPrincipalIF caller, String applicationID, boolean inherited) throws CSSException;
}
