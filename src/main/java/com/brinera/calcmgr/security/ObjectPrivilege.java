package com.brinera.calcmgr.security;

import com.brinera.calcmgr.beans.GroupBean;
import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PrintBeanJSON;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.core.Roles;
import com.brinera.css.CSSException;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSRoleInfo;
import com.brinera.css.common.CSSUserIF;
import com.brinera.css.common.UserFilterAttribute;
import com.brinera.css.common.UserSearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The Class ObjectPrivilege.
 */
@SuppressWarnings("unchecked")
public class ObjectPrivilege {

	/** The logger. */
	protected static CalcMgrLogger logger = CalcMgrLogger.getLogger(ObjectPrivilege.class.getName());

	/**
	 * Retrieves global role.
	 * 
	 * @param userIF
	 *            the user IF
	 * 
	 * @return Global Role
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static int getGlobalRole(CSSUserIF userIF) throws CSSException {

		
		GenericLogger.entering();

		try {
			// A null user yields role value 0 without touching CSSAuthenticate; otherwise the
			// value is computed from every role the user holds.
			if (userIF == null)
				return 0;
			CSSAuthenticate authenticate = CSSAuthenticate.getCSSAuthenticate();
			String[] roles = authenticate.getRolesForUser(userIF);
			if (logger.isDebugEnabled())
				CalcManagerTraceMessages.trace(logger, 22, new Object[]{userIF.getLoginName(), Util
						.arryToString(roles)});
			return Roles.getRoleValue(roles);
		} finally 
		{			
			GenericLogger.exiting();
		}
	}

	/**
	 * Retrieves Application role.
	 * 
	 * @param userIF
	 *            the user IF
	 * @param key
	 *            the key
	 * 
	 * @return Application Role
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static int getApplicationRole(CSSUserIF userIF, String key) throws CSSException {

		
		GenericLogger.entering();

		try {
			CSSAuthenticate authenticate = CSSAuthenticate.getCSSAuthenticate();
			String[] roles = authenticate.getRolesForUser(userIF, key);
			
			// treat a missing role list as no roles
			if (roles == null)
			{
				roles = Util.EMPTY_STRINGS;
			}
			
			// With debug on, only the trace line is written, even in a Fusion environment; the
			// Fusion branch writes the roles twice, first as returned and then after
			// Roles.mapRoles.
			if (logger.isDebugEnabled())
			{
				CalcManagerTraceMessages.trace(logger, 23, new Object[]{userIF.getLoginName(), key, Arrays.toString(roles)});
			}
			// to print this message even if request web tracing is not
			// enabled
			else if(RegistryManager.getInstance().isFusionEnviornment())
			{
				String msg = CalcManagerTraceMessages.getMessage(23, new Object[]{userIF.getLoginName(), key, Arrays.toString(roles)});
				GenericLogger.println(msg);
				msg = CalcManagerTraceMessages.getMessage(23, new Object[]{userIF.getLoginName(), key, Arrays.toString(Roles.mapRoles(roles))});	
				GenericLogger.println(msg);
			}
				
			return Roles.getRoleValue(roles);
		} finally 
		{
			
			GenericLogger.exiting();
		}
	}

	/**
	 * This method is used to check whether the logged in user has a particular Fusion Product (like ESSBASE_ADMINISTRATOR) role or not for the application id passed.
	 * @param userIF user information
	 * @param key Fusion Application ID (like AnlyticProviderServer_cr_INFUSIONS1)
	 * @param role Fusion Role (like ESSBASE_ADMINISTRATOR)
	 * @return true, if the logged in user has the role passed else false
	 * @throws CSSException
	 */
	public static boolean hasFusionRole(CSSUserIF userIF, String key, String role) throws CSSException 
	{		
		
		GenericLogger.entering();

		try 
		{
			CSSAuthenticate authenticate = CSSAuthenticate.getCSSAuthenticate();
			String[] roles = authenticate.getRolesForUser(userIF, key);
			
			
			// The match is an exact, case-sensitive equals; a null role list also gives false.
			if (roles != null) 
			{
				for (String rol : roles) 
				{
					if (rol.equals(role))
					{
						return true;
					}
				}
				
			}
			return false; // the requested role is not assigned to the user
			
		} 
		finally 
		{			
			GenericLogger.exiting();
		}
	}
	


	
	
	/**
	 * Returns the login name that SID resolves to for this user. Any exception, including a null
	 * user from the lookup, gives an empty string instead of propagating.
	 */
	public static String validateUserSID(
			String token, 
			String SID,
			String appName,
			CSSUserIF userIF, 
			CSSUserProvisioningAPIIF userProvAPI) {
		

		
		GenericLogger.entering();

		// The pooled map is filled from the token and must be handed back to CHashMapCache on
		// every path.
		Map<Object, Object> map = CHashMapCache.getMap(true);
		try {
			CSSAuthenticate.getMap(token, map);

			if (appName==null)
				appName = "hyperion.none";
			
			CSSUserIF user = userProvAPI.getUserByIdentity(map, userIF
					.getPrincipal(), 
					SID, 
					appName);	
			
			
			return user.getLoginName();
			
			
		} catch (Exception e) {
			return "";
		} finally {
			CHashMapCache.releaseMap(map);
			
			GenericLogger.exiting();
		}
	}

	
	/**
	 * Retrieves Users and Groups  for given application id.
	 * 
	 * @param token
	 *            the token
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param appId
	 *            the app id
	 * 
	 * @return Users and Group
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getUserGroupsForApplication(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException {

		
		GenericLogger.entering();

		Map<Object, Object> map = CHashMapCache.getMap(true);
		try {
			CSSAuthenticate.getMap(token, map);
			return getUserGroupsForApplication(map, userIF, userProvAPI, appId);
			
		} finally {
			CHashMapCache.releaseMap(map);
			
			GenericLogger.exiting();
		}
	}

	/**
	 * Retrieves users for given role and application id.
	 * 
	 * @param token
	 *            the token
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param roles
	 *            the roles
	 * 
	 * @return the users with roles
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getUsersWithRoles(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String[] roles) throws CSSException {

		
		GenericLogger.entering();

		ArrayList<UserBean> userList = ArrayListCache.getArrayList();
		Map<String, String> userMap = CHashMapCache.getMap(true);
		Map<Object, Object> map = CHashMapCache.getMap(true);
		try {
			CSSAuthenticate.getMap(token, map);

			if (logger.isDebugEnabled())
				PrintBeanJSON.debugBean(logger, roles, true);
			CSSPrincipalIF principal = userIF.getPrincipal();
			
			
			
			UserSearchFilter usrSearchFilter = new UserSearchFilter(UserFilterAttribute.NAME, "*");
			CSSRoleInfo[] cssRoles = new CSSRoleInfo[1];
			
				// A single role info entry carries every requested role.
				cssRoles[0] = new CSSRoleInfo("HUB:1111", roles);
				
				CSSUserIF[] users = userProvAPI.getAllProvisionedUsersInApps (map, principal, usrSearchFilter, cssRoles, "hyperion.access.type.view");
				
			
			if (users != null) {
				
				if (logger.isDebugEnabled())
					logger.logDebugMsg("getAllProvisionedUsersInApps returned:" + users.length + " users");

				for (int j = 0; j < users.length; j++) {
					CSSUserIF user = users[j];
					if (user != null) {
						// Duplicates are found by upper-cased login name, and the first user seen
						// is kept with its original case. For example, "abc" then "ABC" produces
						// one bean named "abc".
						String name = user.getLoginName().toUpperCase();
						if (logger.isDebugEnabled())
							PrintBeanJSON.debugBean(logger, user, "getIdentity,getLoginName", true);

						if (userMap.get(name) == null) {
							userMap.put(name, name);

							UserBean userBean = new UserBean();
							userBean.setIdentity(user.getIdentity());
							userBean.setName(user.getLoginName());

							userList.add(userBean);
						}
					}
				}
			} else {
				if (logger.isDebugEnabled())
					logger.logDebugMsg("getUsersWithRoleInApplication returned with null users");
			}

			// toArray copies the list before the finally block returns it to the pool, so the
			// caller's array stays valid after the release.
			return userList.toArray(new UserBean[userList.size()]);
		} catch (java.lang.UnsatisfiedLinkError e) {
			GenericLogger.logStackTrace(e);
			return UserBean.EMPTY_ARRAY;
		} finally {
			ArrayListCache.releaseList(userList);
			CHashMapCache.releaseMap(userMap);
			CHashMapCache.releaseMap(map);
			
			GenericLogger.exiting();
		}
	}

	/**
	 * Retrieves users for given application id.
	 * 
	 * @param context
	 *            the context
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param appId
	 *            the app id
	 * 
	 * @return the users
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getUsersForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException {

		return getUserGroupsForApplication(context, userIF, userProvAPI, appId, true, false);
	}
	
	/**
	 * Retrieves groups for given application id.
	 * 
	 * @param context
	 *            the context
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param appId
	 *            the app id
	 * 
	 * @return the groups
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getGroupsForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException {

		return getUserGroupsForApplication(context, userIF, userProvAPI, appId, false, true);
	}
	

	/**
	 * Retrieves Users and Groups for given application id.
	 * 
	 * @param context
	 *            the context
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param appId
	 *            the app id
	 * 
	 * @return Users and groups
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getUserGroupsForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId) throws CSSException {

		// Both flags set, so the result holds users first and then groups.
		return getUserGroupsForApplication(context, userIF, userProvAPI, appId, true, true);
	}
	
	
	/**
	 * Private Method which actually retrieves users and/or groups for given application id.
	 * 
	 * @param context
	 *            the context
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param appId
	 *            the app id
	 * @param bUsers 
	 *            true indicate get user entries
	 * @param bGroups 
	 *            true indicate get group entries
	 * 
	 * @return the users
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	private static UserBean[] getUserGroupsForApplication(Map<Object, Object> context, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String appId, boolean bUsers, boolean bGroups) throws CSSException {

		
		GenericLogger.entering();

		ArrayList<UserBean> list = ArrayListCache.getArrayList();
		try {
			String userName = "*";
			CSSPrincipalIF principal = userIF.getPrincipal();
			CSSUserIF[] users;
			CSSGroupIF[] groups;
			
			// Entries added before an exception in this block stay in the result. The exception is
			// logged and not rethrown.
			if (bUsers)
			{

				// users
				try
				{
					users  = userProvAPI.getAllProvisionedUsersInApp(context, principal, userName, "hyperion.access.type.view", appId);

					if (users != null) {
						if (logger.isDebugEnabled())
							PrintBeanJSON.debugBean(logger, users, "getIdentity,getLoginName", true);
						
						for (int j = 0; j < users.length; j++) {
							CSSUserIF user = users[j];
							if (user != null) {
								UserBean bean = new UserBean();
								bean.setIdentity(user.getIdentity());
								bean.setName(user.getLoginName());
								bean.setRoles(user.getRolesList(principal, appId, true));
								
								
								list.add(bean);
							}
						}
					}
				}
				catch(Exception ex)
				{
					// a failure for users still lets groups be retrieved
					GenericLogger.logStackTrace(ex);
				}
			}
		
			// A group failure is logged and not rethrown, so the caller still gets whatever users
			// were collected.
			if (bGroups)
			{
				// groups
				try
				{
					groups = userProvAPI.getAllProvisionedGroupsInApp(context, principal, userName, "hyperion.access.type.view", appId);
					
					if (groups != null) {
						if (logger.isDebugEnabled())
							PrintBeanJSON.debugBean(logger, groups, "getIdentity,getName", true);
						
						for (int j = 0; j < groups.length; j++) {
							CSSGroupIF group = groups[j];
							if (group != null) {
								GroupBean bean = new GroupBean();
								bean.setIdentity(group.getIdentity());
								bean.setName(group.getName());
								bean.setRoles(group.getRolesList(principal, appId, true));

		
								
								// GroupBean entries share the UserBean list, so groups appear as
								// UserBean elements after all users.
								list.add(bean);
									
							}
						}
					}
				}
				catch(Exception ex)
				{
					GenericLogger.logStackTrace(ex);				
				}
			}
			

			return list.toArray(new UserBean[list.size()]);
		} 
		finally 
		{
			ArrayListCache.releaseList(list);			
			
			GenericLogger.exiting();
		}
	}


	/**
	 * Retrieves users.
	 * 
	 * @param token
	 *            the token
	 * @param userIF
	 *            the user IF
	 * @param userProvAPI
	 *            the user prov api
	 * @param applicationID
	 *            the application id
	 * 
	 * @return the fusion users
	 * 
	 * @throws CSSException
	 *             the CSS exception
	 */
	public static UserBean[] getFusionUsers(String token, CSSUserIF userIF, CSSUserProvisioningAPIIF userProvAPI, String applicationID) throws CSSException {

		
		GenericLogger.entering();

		ArrayList<UserBean> list = ArrayListCache.getArrayList();
		Map<Object, Object> map = CHashMapCache.getMap(true);
		try {
			CSSAuthenticate.getMap(token, map);

			CSSPrincipalIF principal = userIF.getPrincipal();

			CSSUserIF[] users = userProvAPI.getAllProvisionedUsersInApp(map, principal, "*", "hyperion.access.type.view", applicationID);

			// A null user array gives an empty result. Unlike the per-application lookup, no roles
			// are set on these beans.
			if (users != null)
			for (CSSUserIF user : users) {
				UserBean bean = new UserBean();
				bean.setIdentity(user.getIdentity());
				bean.setName(user.getLoginName());
				list.add(bean);
			}


			return list.toArray(new UserBean[list.size()]);

		} finally {
			ArrayListCache.releaseList(list);
			CHashMapCache.releaseMap(map);
			
			GenericLogger.exiting();
		}
	}

	
	
	
}
