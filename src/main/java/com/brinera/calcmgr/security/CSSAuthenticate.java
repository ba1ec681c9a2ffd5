package com.brinera.calcmgr.security;

import com.brinera.css.CSSAPI;
import com.brinera.css.CSSException;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSUserIF;
import com.brinera.hit.registry.Component;
import com.brinera.hit.registry.ComponentType;
import com.brinera.hit.registry.Registry;

import java.util.HashMap;
import java.util.Map;

/**
 * The product's access to the CSS (Shared Services) security API: sign-in, sign-in of the trusted proxy user,
 * the roles of a user, the user provisioning API and its context, and whether the registry runs in Fusion mode.
 */
public class CSSAuthenticate
{
	/** Shared Services registry property that is true in Fusion deployments */
	private static final String FUSIONMODE = "FUSIONAPPS";

	private static final CSSAuthenticate authenticate = new CSSAuthenticate();

	private CSSAuthenticate()
	{
	}

	public static CSSAuthenticate getCSSAuthenticate()
	{
		return authenticate;
	}

	/**
	 * Signs the user on.
	 * 
	 * @return the user, with its SSO token
	 */
	public CSSUserIF authenticateUserToken(String user, String password) throws CSSException
	{
		return CSSAPI.getInstance().authenticate(user, password);
	}

	/**
	 * Signs the user on to the application: the user must hold a role in it.
	 * 
	 * @return the user, with its SSO token
	 */
	public CSSUserIF authenticateUserToken(String user, String password, String applicationID) throws CSSException
	{
		CSSUserIF userIF = authenticateUserToken(user, password);
		String[] roles = getRolesForUser(userIF, applicationID);
		if (roles == null || roles.length == 0)
		{
			throw new CSSException("User " + user + " is not provisioned for " + applicationID);
		}
		return userIF;
	}

	/**
	 * @return the global roles of the user and its groups
	 */
	public String[] getRolesForUser(CSSUserIF user) throws CSSException
	{
		return getRolesForUser(user, null);
	}

	/**
	 * @return the roles of the user and its groups in the application (hub key such as HP:PlanApp)
	 */
	public String[] getRolesForUser(CSSUserIF user, String appKey) throws CSSException
	{
		return user.getRolesList(user.getPrincipal(), appKey, true);
	}

	/**
	 * @return the provisioning API for the signed-on user of the token
	 */
	public CSSUserProvisioningAPIIF getUserProvisionAPI(String token) throws CSSException
	{
		Map<Object, Object> map = new HashMap<Object, Object>();
		getMap(token, map);
		return CSSAPI.getInstance().getUserProvisioningAPI(map);
	}

	/**
	 * Signs on the proxy user with the trusted-service key.
	 * 
	 * @return the proxy user's token, or an empty string when the key is refused
	 */
	public static String authenticateProxyUser(String trustKey)
	{
		try
		{
			return CSSAPI.getInstance().authenticateProxyUser(trustKey).getToken();
		}
		catch (CSSException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Fills the context map of the provisioning calls for the signed-on user of the token.
	 */
	public static void getMap(String token, Map<Object, Object> map) throws CSSException
	{
		map.put(CSSAPI.TOKEN, token);
	}

	/**
	 * @return true if the Shared Services entry of the registry says Fusion mode
	 */
	public static boolean isFusionMode()
	{
		try
		{
			Component sharedServices = Registry.getInstance().lookupComponent(ComponentType.SHARED_SERVICES_PRODUCT);
			return sharedServices != null && Boolean.parseBoolean(sharedServices.getPropertyValue(FUSIONMODE));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
