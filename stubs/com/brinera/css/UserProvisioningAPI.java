package com.brinera.css;

import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSRoleInfo;
import com.brinera.css.common.CSSUserIF;
import com.brinera.css.common.UserSearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the CSS stand-in (see CSSAPI): the user provisioning API, answering from the data file.
 */
class UserProvisioningAPI implements CSSUserProvisioningAPIIF {
	private final CSSAPI css;

	UserProvisioningAPI(CSSAPI css) {
		this.css = css;
	}

	public CSSUserIF[] getAllProvisionedUsersInApp(Map<Object, Object> context, CSSPrincipalIF caller, String namePattern, String accessType, String applicationID) throws CSSException {
		css.userOf(context);
		return provisioned(css.users.values(), namePattern, applicationID).toArray(new CSSUserIF[0]);
	}

	public CSSGroupIF[] getAllProvisionedGroupsInApp(Map<Object, Object> context, CSSPrincipalIF caller, String namePattern, String accessType, String applicationID) throws CSSException {
		css.userOf(context);
		return provisioned(css.groups.values(), namePattern, applicationID).toArray(new CSSGroupIF[0]);
	}

	/**
	 * The users or groups whose name matches the pattern with a role in the application (a user's groups count).
	 */
	private static <P extends CSSPrincipal> List<P> provisioned(Collection<P> principals, String namePattern, String applicationID) {
		List<P> list = new ArrayList<P>();
		for (P principal : principals) {
			if (CSSAPI.matches(namePattern, principal.name) && !principal.getRoles(applicationID, true).isEmpty()) {
				list.add(principal);
			}
		}
		return list;
	}

	public CSSUserIF[] getAllProvisionedUsersInApps(Map<Object, Object> context, CSSPrincipalIF caller, UserSearchFilter filter, CSSRoleInfo[] roles, String accessType) throws CSSException {
		css.userOf(context);
		List<CSSUserIF> list = new ArrayList<CSSUserIF>();
		for (CSSUser user : css.users.values()) {
			if (!CSSAPI.matches(filter == null ? null : filter.getPattern(), user.name)) {
				continue;
			}
			for (CSSRoleInfo info : roles) {
				Set<String> held = user.getRoles(info.getApplicationID(), true);
				held.addAll(user.getRoles(null, true));
				if (info.getRoles() != null && !Collections.disjoint(held, Arrays.asList(info.getRoles()))) {
					list.add(user);
					break;
				}
			}
		}
		return list.toArray(new CSSUserIF[list.size()]);
	}

	public CSSUserIF getUserByIdentity(Map<Object, Object> context, CSSPrincipalIF caller, String identity, String applicationName) throws CSSException {
		css.userOf(context);
		for (CSSUser user : css.users.values()) {
			if (user.identity.equalsIgnoreCase(identity) || user.name.equalsIgnoreCase(identity)) {
				return user;
			}
		}
		return null;
	}
}
