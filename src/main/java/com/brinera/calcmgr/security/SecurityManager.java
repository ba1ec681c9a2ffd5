package com.brinera.calcmgr.security;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.core.Roles;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.css.common.CSSUserIF;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decides, per user and application, what a user may do, using bit-coded roles from RolesManager
 * and the application. Global and per-application roles are cached on the instance and are not
 * reloaded until reinitializeGlobalRole or dispose.
 */
public class SecurityManager implements Serializable 
{
	private static final long serialVersionUID = -767973311384365615L;

	/**
	 * Set through setInstanceClass. The class needs a (CSSUserIF, String) constructor, or
	 * createInstance falls back to the built-in managers.
	 */
	protected static Class<?> securityClass = null;

	/**
	 * Marks that the global role has not been looked up yet. Any other value, including a failed
	 * lookup stored as 0, counts as cached.
	 */
	protected static final int ROLE_NOT_RETRIEVED = -1;

	/**
	 * Read once when the class loads, so a property set later has no effect here.
	 */
	protected static final boolean cutomHFMURL = (ConfigurationManager.getProperty("HFM_SERVER_URL") != null);
	
	protected int globalRole = ROLE_NOT_RETRIEVED;
	
	protected CSSUserIF user;
	
	protected String userID = null;

	protected String applicationID;
	
	/**
	 * Cache of application roles. Key - hub application key
	 * Value - int Role
	 */
	protected Map<String, Integer> appRoles = new HashMap<String, Integer>();

	/**
	 * Sets the Instance class that is returned by createInstance.
	 * 
	 * @param cl
	 *            - calss
	 */
	public static void setInstanceClass(Class<?> cl) {
		securityClass = cl;
	}

	public static SecurityManager createInstance(CSSUserIF user, String applicationID) {
		try {
			// A constructor that fails or returns something that is not a SecurityManager is
			// silently replaced by the Fusion or default manager below.
			if (securityClass != null) {
				Object object = securityClass.getDeclaredConstructor(CSSUserIF.class, String.class).newInstance(user,
						applicationID);

				if (object instanceof SecurityManager) {
					return (SecurityManager) object;
				}
			}
		} catch (InstantiationException e) {
			//We will fall back to the default if we cannot create the security manager
		} catch (IllegalAccessException e) {
			//We will fall back to the default if we cannot create the security manager
		} catch (InvocationTargetException e) {
			//We will fall back to the default if we cannot create the security manager
		} catch (IllegalArgumentException e) {
			//We will fall back to the default if we cannot create the security manager
		} catch (NoSuchMethodException e) {
			//We will fall back to the default if we cannot create the security manager
		}

		if (RegistryManager.getInstance().isFusionEnviornment()) {
			return new FusionSecurityManager(user, applicationID);
		} else {
			return new SecurityManager(user, applicationID);
		}
	}
	
	protected SecurityManager(CSSUserIF user, String applicationID)
	{
		this.user = user;
		this.applicationID = applicationID;
	}
	
	public void setGlobalRole(int role){
		globalRole = role;
	}

	/**
	 * Clears the cache first, so the next lookup really asks RolesManager and logs the role again.
	 */
	public void reinitializeGlobalRole() {
		globalRole = ROLE_NOT_RETRIEVED;
		
		getGlobalRole();
	}
	
	/*
	 * Roles
	 */
	/**
	 * Retrieves the global role for this user. The role is looked up once
	 * and cached; if the lookup fails the user gets no access.
	 * 
	 * @return Roles
	 */
	public int getGlobalRole() {
		GenericLogger.entering();
		
		// Captured before the lookup, so the role is logged only on the call that actually fetched
		// it.
		boolean printRole = (globalRole == ROLE_NOT_RETRIEVED);
		try {
			if (globalRole == ROLE_NOT_RETRIEVED) {
				globalRole = RolesManager.getInstance().getGlobalRole(this.user);
			}
			return globalRole;
		} catch (Exception e) {
			GenericLogger.getLogger().logStackTrace(e);
			e.printStackTrace();
			// Caching 0 on failure means the user stays without access until
			// reinitializeGlobalRole is called, instead of retrying on every check.
			globalRole = 0;
			
			return 0;
		}		
		finally {
			if (printRole) {
				GenericLogger.println(CalcManagerTraceMessages.getMessage(38, new Object[] {
						         getUserID(), globalRoleToString(globalRole) }));
			}
			GenericLogger.exiting();
		}
	}

	public boolean hasGlobalAdminAccess(int productID) {
		return getGlobalRole(productID) == 1;
	}
	
	public boolean hasAnyGlobalAccess(int productID) {
		return getGlobalRole(productID) != 0;
	}
	
	public boolean hasAdminAccess(int productID, IApplication application) {
			//Has Global access or appliction role of Admin.
			return getGlobalRole(productID) == 1
			|| getDeployedApplicationRole(application) == 1;	
	}
	
	public int getGlobalAccess(int productID) {
		return getGlobalRole(productID);
	}
	
	public boolean hasMigrateAccess(int productID, IApplication application) {
		//Has Global access or appliction role of Admin.
		return getGlobalRole(productID) == 1
		|| getDeployedApplicationRole(application) == 1;	
}
	
	public int getGlobalRole(int productID) {
		// The raw role carries bits for several products. maskRole reduces it to 1, 2, 4 or 0 for
		// the given product.
		return maskRole(productID, getGlobalRole());
	}
	
	public static String globalRoleToString(int role) {
		String roleText = null;

		// The lowest set bit wins. For example, 3 gives ADMINISTRATOR and 6 gives DESIGNER. 0, or
		// only higher bits such as 8, gives NO ACCESS.
		if (((role & 1) == 1)) {
			roleText = "ADMINISTRATOR";
		} else if ((role & 2) == 2) {
			roleText = "DESIGNER";
		} else if ((role & 4) == 4) {
			roleText = "VIEWER";
		}

		if (roleText == null) {
			return "NO ACCESS";
		} else {
			return roleText;
		}
	}
	
	/**
	 * Returns the role for this user on the application.
	 * 
	 * @param application
	 * @return int
	 */
	public int getApplicationRole(IApplication application) {
		GenericLogger.entering();
		
		try {
			if (application == null) {
				return 0;
			}
	
			try {
				int role = getGlobalRole(application.getProductID());
	
				// An undeployed application has no role of its own, so the masked global role
				// stands in. For a deployed one the application role alone is returned, even if
				// the global role is higher.
				if (!application.isDeployed()) {
					return role;
				}
	
				return getDeployedApplicationRole(application);
			} catch (Throwable e) {
				GenericLogger.getLogger().logStackTrace(e);
				return Roles.NO_ACCESS_ROLE;
			}
		}
		finally {
			GenericLogger.exiting();
		}
	}
	
	
	/**
	 * 
	 * @param application - The applicaiton to check
	 * @return  The role the user has to the application, if they have global admin they will still get the application admin.
	 */
	public int getDeployedApplicationRole(IApplication application) {
		GenericLogger.entering();
		
		try {
			if (application == null) {
				return 0;
			}
	
			if (!application.isDeployed()) {
				return 0;
			}
			
			try {			
				String key = application.getHubApplicationKey();
	
				// Keyed by hub application key. A missing or null role is cached as
				// NO_ACCESS_ROLE, so it is not asked for again. An exception is thrown before put,
				// so nothing is cached and the next call retries.
				Integer iRole = appRoles.get(key);
				if (iRole == null) {
					//With a custom HFM server URL, classic HFM applications get administrator access.
					if(cutomHFMURL && application.isHFM() && application.isClassic())
					{
						iRole = Roles.ADMINISTRATOR_ROLE;
					}
					
					if(iRole == null)
					{
						iRole = application.getUserRole(user, getUserID(), "");
					}
					
					if(iRole != null) {
						// The stored value is already masked, so callers compare it with 1, 2 and
						// 4. The custom-URL administrator role goes through the same mask.
						iRole = new Integer(maskRole(application.getProductID(), iRole.intValue()));
					}
					
					if (iRole == null) {
						iRole = Roles.NO_ACCESS_ROLE;
					}
					
					appRoles.put(key, iRole);
				}
	
				int role = iRole.intValue();
				
				if (GenericLogger.isDebugEnabled()) {
					CalcManagerTraceMessages.trace(GenericLogger.getLogger(), 39, new Object[] {
							         getUserID(), application.getName(), globalRoleToString(role) });
				}
				
				return role;
			} catch (Throwable e) {
				GenericLogger.getLogger().logStackTrace(e);
				return Roles.NO_ACCESS_ROLE;
			}
		}
		finally {
			GenericLogger.exiting();
		}
	}
	
	/**
	 * Limits the roles based on the product.
	 * @param productID
	 * @param role
	 * @return
	 */
	protected int maskRole(int productID, int role)
	{
		// A role counts for a product only when both the product bit and the role bit are set. For
		// example, 0x23 gives 1 for product 1 (0x23 & 0x21 == 0x21). It gives 0 for product 2,
		// because 0x11 and 0x12 are not fully present. Product 2 has no viewer level.
		switch(productID) {
			case 1:
				if ((role & 0x21) == 0x21) {
					return 1;
				} else if ((role & 0x22) == 0x22) {
					return 2;
				} else if ((role & 0x24) == 0x24) {
					return 4;
				} else {
					return 0;
				}
			case 2:
				if ((role & 0x11) == 0x11) {
					return 1;
				} else if ((role & 0x12) == 0x12) {
					return 2;
				} else {
					return 0;
				}
				
			case 3:
				if ((role & 0x41) == 0x41) {
					return 1;
				} else if ((role & 0x42) == 0x42) {
					return 2;
				} else if ((role & 0x44) == 0x44) {
					return 4;
				}  else {
					return 0;
				}
			default:
				//Unknown product, no access.
				return 0;
				
		}
	}
	
	
	/*
	 * Application permission methods
	 */
	public boolean hasMigrateAccess(IApplication application) {
		// A null application throws here instead of returning false.
		return (application.isPlanning() && hasDeployAccess(application));
	}
	
	/**
	 * Returns true if and only if this user has permission to deploy the
	 * application.
	 * 
	 * @param application
	 *            The application to check
	 * @return boolean true if user has permission to deploy.
	 */
	public boolean hasDeployAccess(IApplication application) {
		try {
			if (application == null) {
				return false;
			}
			
			int role = getGlobalRole(application.getProductID());
			
			// cannot deploy if not deployed
			if (!application.isDeployed()) {
				return false;
			}

			// ASO apps cannot be deployed
			if (application.isASO()) {
				return false;
			}

			role = getDeployedApplicationRole(application);
			
			// no deploy access for designer or viewer
			return (role == 1);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);

			return false;
		}
	}
	
	
	/**
	 * Returns true if and only if this user has permission to modify the object
	 * of the specified type in this application.
	 * 
	 * @param product
	 *            The application's product
	 * @param application
	 *            The application to check
	 * @param objectOwner
	 *            The owner of the object we are testing.
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to modify the object.
	 */
	public boolean hasModifyAccess(Product product, String application, String objectOwner, int objectType) {
		// Outside the try, so a null product throws.
		int role = getGlobalRole(product.getId());
		
		try {
			if (role == 1) {
				return true;
			}
			
			if (Util.isEmpty(application)) {
				/* object is not tied to an application */
				if (RepoObjTypes.isFolder(objectType)) {
					/* only the folder owner may modify it */
					if (Util.compare(objectOwner, getUserID(), true)) {
						return true;
					}

					return false;
				} else if (RepoObjTypes.isVariable(objectType)) {
					if (hasAdminAccessInAnyApplication(product.getApplications())) {
						return true;
					} else if (Util.compare(objectOwner, getUserID(), true)) {
						return true;
					} else {
						return false;
					}
				} else {
					/* unknown object type */
					return false;
				}
			}
			
			IApplication app = product.getApplication(application);
			
			// Objects of an unknown or undeployed application can be modified by any user when
			// they have no owner, and otherwise only by their owner.
			if (app == null || !app.isDeployed()) {
				if (Util.isEmpty(objectOwner)) {
					return true;
				}

				return Util.compare(objectOwner, getUserID(), true);
			}
			
			role = getDeployedApplicationRole(app);
			if (role == 1) {
				return true;
			}

			// Designers may change unowned objects or their own. Viewers and no-access users may
			// not.
			if (role == 2) {
				if (Util.isEmpty(objectOwner)) {
					return true;

				}

				return Util.compare(objectOwner, getUserID(), true);
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true if and only if this user has permission to deploy the rule
	 * in this application.
	 * 
	 * @param application
	 *            The application to check
	 * @param objectOwner
	 *            The owner of the object we are testing.
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to deploy a rule.
	 */
	public boolean hasDeployAccess(IApplication application, String objectOwner, int objectType) {
		if (application == null) {
			return false;
		}
		
		int globalRole = getGlobalRole(application.getProductID());
		
		try {
			if (!application.isDeployed()) {
				return false;
			} else {
				int role = getDeployedApplicationRole(application);
				
				// Application administrators may deploy type 15 on HFM. On Planning and non-ASO
				// Essbase they may also deploy any type the application allows.
				if (role == 1) {
					if (application.isHFM()) {
						return objectType == 15;
					} else if (application.isPlanning()) {
						return (objectType == 15 || application.allowDeploy(objectType));
					} else if (application.isEssbase()) {
						if ( !application.isASO() ) {
							return (objectType == 15 || application.allowDeploy(objectType));
						}
						else {
							return false;
						}
					} else {
						return false;
					}
				} else
					if (!application.isHFM() && !(application.isEssbase() && application.isASO()) && role == 2 && application.allowDeploy(objectType)) {
						if (globalRole == 1) {
							return true;
						} else {
							return Util.compare(objectOwner, getUserID(), true);
						}
					}
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	
	}
	
	/**
	 * Returns true if and only if this user has permission to view the object
	 * of the specified type in this application.
	 * 
	 * @param application
	 *            The application to check
	 * @param objectOwner
	 *            The owner of the object we are testing.
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to view the object.
	 */
	public boolean hasViewAccess(Product product, String application, String objectOwner, int objectType) {
		int role = getGlobalRole(product.getId());

		
		try {
			if (role == 1) {
				return true;
			}
			
			// Checked before the application, so folders are visible only to their owner,
			// whichever application is given.
			if (RepoObjTypes.isFolder(objectType)) {
				return Util.compare(objectOwner, getUserID(), true);
			}
			
			if (Util.isEmpty(application)) {
				/* object is not tied to an application */
				if (RepoObjTypes.isVariable(objectType)) {
					return true;
				}

				return false;
			}
			
			IApplication app = product.getApplication(application);
			
			// Unknown or undeployed application: only the owner may view. There is no exception
			// for unowned objects here, unlike modify.
			if (app == null || !app.isDeployed()) {
				return Util.compare(objectOwner, getUserID(), true);
			}
			
			role = getDeployedApplicationRole(app);
			return (role != 0);
		} catch (Exception e) {
			return false;
		}
	
	}

	/**
	 * Returns true if and only if this user has permission to copy the object
	 * of the specified type in this application.
	 * 
	 * @param application
	 *            The application to check
	 * @param objectOwner
	 *            The owner of the object we are testing.
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to copy the object.
	 */
	public boolean hasCopyAccess(Product product, String application,
			String objectOwner, int objectType) {
		
				return hasViewAccess(product, application, objectOwner, objectType);
			
	}
	
	/**
	 * Returns true if and only if this user has permission to create the object
	 * of the specified type in this application.
	 * 
	 * @param product
	 *            The product to check
	 * @param application
	 *            The application to check
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to create the object.
	 */
	public boolean hasCreateAccess(Product product, String application, int objectType) {	
		int role = getGlobalRole(product.getId());

		try
		{
			if (role == 1) {
				return true;
			}

			if (Util.isEmpty(application)) {
				/* object is not tied to an application */
				if (RepoObjTypes.isFolder(objectType) || RepoObjTypes.isVariable(objectType)) {
					/* folders and variables need create access in some application */
					return hasCreateAccessInAnyApplication(product.getApplications(), objectType);
				} else {
					return false;
				}
			}

			IApplication app = product.getApplication(application);
			// If the application is unknown or undeployed, the masked global role decides, and any
			// nonzero role allows create.
			if (app != null && app.isDeployed()) {
				role = getDeployedApplicationRole(app);

				// On HFM a viewer may not create, even though the role is nonzero.
				if (app.isHFM() && (role == 4)) {
					return false;
				}
			}

			return (role != 0);
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Returns true if and only if this user has permission to launch the rule
	 * in this application.
	 * 
	 * @param application
	 *            The application to check
	 * @param objectOwner
	 *            The owner of the object we are testing.
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to launch a rule.
	 */
	public boolean hasLaunchAccess(IApplication application,
			String objectOwner, int objectType) {
		if (application == null) {
			return false;
		}
		
		if (!application.isDeployed()) {
			return false;
		}
		
		// The global role is not consulted. Even a global administrator needs application role 1,
		// or role 2 plus ownership.
		if (application.allowLaunch(objectType)
				&& RepoObjTypes.isRule(objectType)) {
			int role = getDeployedApplicationRole(application);

			if (role == 1) {
				return true;
			} else if (role == 2) {
				return Util.compare(objectOwner, getUserID(), true);
			}
		}
		
		return false;
	}
	/**
	 * Get the access role for this user.
	 * 
	 * @param application The application to check
	 * @return 
	 */
	public int getAccess(IApplication application) {
		if (application == null) {
			return 0;
		}
		
		final int role = getGlobalRole(application.getProductID());
		
		try {
			// A global administrator gets 1 even for an undeployed application. Everyone else gets
			// 0 there.
			if (role == 1) {
				return role;
			}

			if (!application.isDeployed()) {
				return 0;
			}
			
			return getDeployedApplicationRole(application);
			
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean hasAccess(IApplication application) {
		if (application == null) {
			return false;
		}
		
		final int role = getGlobalRole(application.getProductID());
		
		try {
			if (role == 1) {
				return true;
			}

			if (!application.isDeployed()) {
				return false;
			}
			
		
			return getDeployedApplicationRole(application) != 0;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasRole(String role)
	{
		return false;
	
	}

	/**
	 * Returns true if and only if this user has permission to create the object
	 * of the specified type in any application.
	 * 
	 * @param applications
	 *            The applications to check
	 * @param objectType
	 *            The type of the object we are testing.
	 * @return boolean true if the user has permission to create the object.
	 */
	public boolean hasCreateAccessInAnyApplication(
			IApplication[] applications,
			int objectType) throws Exception {
			if (Util.isEmpty(applications)) {
				return false;
			}

			for(IApplication application : applications) {
				if (hasCreateAccess(application.getProduct(), application.getName(), objectType)) {
					return true;
				}
				
			}
			return false;
		}


	private boolean hasAdminAccessInAnyApplication(IApplication[] applications) throws Exception  {
			if(Util.isEmpty(applications)) {
				return false;
			}
			
			for(IApplication application : applications)
			{
				if(hasAdminAccess(application.getProduct().getId(), application))
				{
					return true;
				}
			}
			
			return false;
	
	}
		
	/**
	 * Limpieza
	 */
	public void dispose() {
		// After dispose, appRoles and user are null and this instance must not be used for further
		// checks.
		if (appRoles != null) {
			appRoles.clear();
			appRoles = null;
		}
		user = null;
		applicationID = null;
	}

	protected String getUserID() {
		// An ID set through setUserID takes precedence over the login name. Without one, user must
		// not be null.
		if (userID != null) {
			return userID;
		}
		
		return this.user.getLoginName();
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void getCurrentState(Object stream) {
		// Diagnostic output only. Any failure is swallowed so that dumping state never throws.
		try {
			StreamWriter.writeln(stream, "Security Manager - Roles Cached:" + appRoles.size());
			for (Iterator<String> it = appRoles.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				StreamWriter.writeln(stream, "  Key: " + key + " Value: " + globalRoleToString(appRoles.get(key).intValue()));
			}
		} catch (Throwable t) {
		}
	}

	public String getGlobalRoleAsText() {
		return globalRoleToString(getGlobalRole());
	}

	public String getCachedApplicationRolesText() {
		// Produces entries such as "key1:ADMINISTRATOR,key2:VIEWER", keyed by hub application key,
		// in HashMap order, which is unspecified.
		Iterator<String> it = appRoles.keySet().iterator();
		StringBuilder b = new StringBuilder();

		while (it.hasNext()) {
			String appName = it.next();
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(appName);
			b.append(":");
			b.append(globalRoleToString(appRoles.get(appName).intValue()));
		}

		return b.toString();
	}

}
