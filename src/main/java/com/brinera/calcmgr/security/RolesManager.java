package com.brinera.calcmgr.security;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.interfaces.IRoleManager;
import com.brinera.css.CSSException;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSUserIF;

import java.util.Map;

/** This class is responsible for basic role manager functions like getting the specific roles for the user or the application
 */
public class RolesManager implements IRoleManager 
{
	/**
	 * Guarded by LOCK. When it is null, the next getInstance creates a default RolesManager.
	 */
	private static IRoleManager manager = null;
	private static Object LOCK= new Object();
	
	/**
	 * Replaces the manager for later getInstance calls; callers already holding the previous
	 * instance keep it. Passing null makes the next getInstance fall back to a new RolesManager.
	 */
	public static void setInstance(IRoleManager manager)
	{
		synchronized (LOCK) 
		{
			RolesManager.manager = manager;
		}
		
	}
	/**
	 * Lazily creates the default on first use. Holding the lock across the null check and
	 * assignment means concurrent first calls share one instance.
	 */
	public static IRoleManager getInstance()
	{
		synchronized (LOCK) 
		{
			if (manager == null)
			{
				manager = new RolesManager();				
			}
			return manager;
		}
		
	}
	

	/**
	 * Every method here delegates to the static ObjectPrivilege with the same arguments.
	 */
	@Override
	public int getGlobalRole(CSSUserIF userIF) throws CSSException
	{
		return ObjectPrivilege.getGlobalRole(userIF);
	}
	
	@Override
	public int getApplicationRole(CSSUserIF userIF, String key) throws CSSException
	{
		return ObjectPrivilege.getApplicationRole(userIF, key);
	}
	
	@Override
	public UserBean[] getUserGroupsForApplication(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException
	{
		return ObjectPrivilege.getUserGroupsForApplication(token, userIF, userProvAPI, appId);
	}
	
	@Override
	public UserBean[] getUsersWithRoles(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String[] roles) throws CSSException
	{
		return ObjectPrivilege.getUsersWithRoles(token, userIF, userProvAPI, roles);
	}
	
	/**
	 * Retrieves users for given application id.
	 * 
	 * @param context the context 
	 * @param userIF  the user IF
	 * @param userProvAPI the user prov api
	 * @param appId the app id
	 * 
	 * @return the users
	 * 
	 * @throws CSSException the CSS exception
	 */
	 @Override
	 public UserBean[] getUsersForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException
	 {
		 return ObjectPrivilege.getUsersForApplication(context, userIF, userProvAPI, appId);
	 }
	
	/**
	 * Retrieves groups for given application id.
	 * 
	 * @param context the context 
	 * @param userIF  the user IF
	 * @param userProvAPI the user prov api
	 * @param appId the app id
	 * 
	 * @return the groups
	 * 
	 * @throws CSSException the CSS exception
	 */
	@Override
	public UserBean[] getGroupsForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException
	{
		return ObjectPrivilege.getGroupsForApplication(context, userIF, userProvAPI, appId);
	}
	
	/**
	 * Retrieves Users and Groups for given application id.
	 * 
	 * @param context the context 
	 * @param userIF  the user IF
	 * @param userProvAPI the user prov api
	 * @param appId the application id
	 * 
	 * @return Users and groups
	 * 
	 * @throws CSSException the CSS exception
	 */
	@Override
	public UserBean[] getUserGroupsForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException
	{
		return ObjectPrivilege.getUserGroupsForApplication(context,userIF, userProvAPI, appId);
	}
	
	@Override
	public UserBean[] getFusionUsers(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String applicationID) throws CSSException
	{
		return ObjectPrivilege.getFusionUsers(token, userIF, userProvAPI, applicationID);
	}
	@Override
	public boolean hasFusionRole(CSSUserIF userIF, String key, String role) throws CSSException
	{
		return ObjectPrivilege.hasFusionRole(userIF, key, role);
	}
	
	

}
