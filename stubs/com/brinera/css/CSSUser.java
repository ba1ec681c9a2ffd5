package com.brinera.css;

import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSUserIF;
import com.brinera.css.common.CssSession;

import java.util.List;
import java.util.Set;

/**
 * Part of the CSS stand-in (see CSSAPI): a user of the data file; with a token when signed on.
 */
class CSSUser extends CSSPrincipal implements CSSUserIF {
	final String password;
	final List<CSSGroup> groups;
	private final String token;

	CSSUser(String name, String password, String identity, List<String[]> roles, List<CSSGroup> groups, String token) {
		super(name, identity, roles);
		this.password = password;
		this.groups = groups;
		this.token = token;
	}

	CSSUser signedOn(String token) {
		return new CSSUser(name, password, identity, roles, groups, token);
	}

	public String getToken() {
		return token;
	}

	public String getLoginName() {
		return name;
	}

	public CSSPrincipalIF getPrincipal() {
		return this;
	}

	public CssSession getCssSession() {
		return null;
	}

	public String[] getRolesList(CSSPrincipalIF caller, String applicationID, boolean inherited) {
		return getRoles(applicationID, inherited).toArray(new String[0]);
	}

	@Override
	Set<String> getRoles(String applicationID, boolean inherited) {
		Set<String> list = super.getRoles(applicationID, inherited);
		if (inherited) {
			for (CSSGroup group : groups) {
				group.addRoles(applicationID, list);
			}
		}
		return list;
	}
}
