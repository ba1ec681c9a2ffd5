package com.brinera.css;

import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSRoleInfo;
import com.brinera.css.common.CSSUserIF;
import com.brinera.css.common.UserSearchFilter;

import java.util.Map;

/**
 * Stand-in for the CSS user provisioning API that security/ObjectPrivilege asks: users and groups provisioned for an
 * application, users holding roles, a user by identity. The context map carries the token of the signed-on user under
 * CSSAPI.TOKEN.
 */
public interface CSSUserProvisioningAPIIF {
	/**
	 * Users with a role in the application (directly or through a group) whose name matches the pattern (* = any).
	 */
	CSSUserIF[] getAllProvisionedUsersInApp(Map<Object, Object> context, CSSPrincipalIF caller, String namePattern, String accessType, String applicationID) throws CSSException;

	/**
	 * Groups with a role in the application whose name matches the pattern.
	 */
	CSSGroupIF[] getAllProvisionedGroupsInApp(Map<Object, Object> context, CSSPrincipalIF caller, String namePattern, String accessType, String applicationID) throws CSSException;

	/**
	 * Users matching the filter that hold one of the roles of a role info, in its application or as a global role.
	 */
	CSSUserIF[] getAllProvisionedUsersInApps(Map<Object, Object> context, CSSPrincipalIF caller, UserSearchFilter filter, CSSRoleInfo[] roles, String accessType) throws CSSException;

	/**
	 * The user of that identity (or login name), or null.
	 */
	CSSUserIF getUserByIdentity(Map<Object, Object> context, CSSPrincipalIF caller, String identity, String applicationName) throws CSSException;
}
