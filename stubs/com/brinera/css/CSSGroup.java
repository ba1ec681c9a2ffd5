package com.brinera.css;

import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;

import java.util.List;

/**
 * Part of the CSS stand-in (see CSSAPI): a group of the data file.
 */
class CSSGroup extends CSSPrincipal implements CSSGroupIF {
	CSSGroup(String name, String identity, List<String[]> roles) {
		super(name, identity, roles);
	}

	public String getName() {
		return name;
	}

	public String[] getRolesList(CSSPrincipalIF caller, String applicationID, boolean inherited) {
		return getRoles(applicationID, inherited).toArray(new String[0]);
	}
}
