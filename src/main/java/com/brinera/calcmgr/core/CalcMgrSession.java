/*
 * Holds one signed-in user's state for a web session: identity, locale, date format, product
 * context and security. The heavier per-user data lives in a static map of CalcMgrSessionData
 * keyed by the session key. setUserInfo copies user details from a CSSUserIF and by default calls
 * startServices, which builds providers from the RegistryManager URLs and groups them into Product
 * objects stored in that data. Lookups such as validateProduct, validateApplication and
 * validatePlanType then walk those products and throw when an item is missing, while the get and
 * find variants return null instead. logOff, also reached when the servlet container unbinds the
 * object, decrements a usage count and, at zero, drops the shared data and clears the identity
 * fields.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.DateFilter;
import com.brinera.calcmgr.common.DefaultLogger;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.LocaleUtils;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ApplicationNotFoundException;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ConnectionException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.excp.UnauthorizedSessionException;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.EssbaseProduct;
import com.brinera.calcmgr.metadata.HFMProduct;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.PlanningProduct;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.EPMProductSessionContext;
import com.brinera.calcmgr.provider.GLProductSessionContext;
import com.brinera.calcmgr.provider.ProviderFactory;
import com.brinera.calcmgr.provider.SPProductSessionContext;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.calcmgr.security.CSSAuthenticate;
import com.brinera.calcmgr.security.RolesManager;
import com.brinera.css.CSSException;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSUserIF;
import com.brinera.css.common.CssSession;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Every instance with the same key shares one CalcMgrSessionData entry, and an instance with a
 * null key has none. For that reason most accessors below check for null data and then return null
 * or an empty array, or do nothing.
 */
public class CalcMgrSession implements HttpSessionBindingListener,
		IUserContext,
		IApplicationService, Cloneable,
		Serializable {

	static final long serialVersionUID = -8340079888276855739L;

	/*****************************************************************************
	 * static variables.
	 ****************************************************************************/
	public static CalcMgrLogger logger = CalcMgrLogger
			.getLogger(CalcMgrSession.class.getName());

	/**
	 * Shared by all sessions. Only the static synchronized methods getSessionData(Object),
	 * removeSessionData and shutDown touch it, which is what guards this plain HashMap. Being
	 * static, it is not part of the serialized form, so an instance reaches its entry solely
	 * through key.
	 */
	private static HashMap<Object, CalcMgrSessionData> sessionData = new HashMap<Object, CalcMgrSessionData>();

	/*****************************************************************************
	 * Instance variables.
	 ****************************************************************************/
	protected Object key;

	/**
	 * Login name from the CSS user, falling back to identity and then to an empty string. In
	 * fusion mode a non-empty FUSION_USER property replaces it, and the final logOff sets it to
	 * null.
	 */
	protected String userId;

	/**
	 * Passed to the providers created in startServices and to the RolesManager lookups. For
	 * EssbaseProvider instances a trusted proxy token may take its place.
	 */
	protected String userToken;

	protected String identity;

	/**
	 * Read by getUserLang only while userLocale is null.
	 */
	protected String language;

     /**
      * Starts empty rather than null, and setFusionApplicationID ignores null, so
      * getFusionApplicationID never returns null.
      */
     protected String aplicationID = "";
    
    /**
     * One-shot flag for getProducts: the first call that finds products runs the retrieval check,
     * and later calls skip it.
     */
    protected boolean appsInitialized = false;

    protected java.util.Locale userLocale = null;

    protected String dateFormatStr = null;     // Date Pattern
    
    /**
     * Read once per instance at construction, so a later change in RegistryManager does not affect
     * an existing session. setProductSessionContext, by contrast, asks RegistryManager on each
     * call.
     */
    protected boolean bFusionMode = RegistryManager.getInstance().isFusionEnviornment();
    
    /**
     * Set only by the startServices call that actually builds the products. An instance whose
     * shared data already had products keeps null here.
     */
    protected String hfmScriptURL = null;
    
    /**
     * When set, getDateFormat returns this same formatter on every call instead of building a new
     * one.
     */
    protected DateFormat dateFormat = null;
    
    protected TimeZone timeZone = null;
    
    /*****************************************************************************
     * Constructors.
     ****************************************************************************/

	protected int usage = 1;

	/**
	 * Built on first use by getSecurity and reset to null by the final logOff, so a later access
	 * check rebuilds it from the current user.
	 */
	protected com.brinera.calcmgr.security.SecurityManager security;

	/**
	 * Null means the default EPMProductSessionContext. Only setProductSessionContext in a fusion
	 * environment assigns it.
	 */
	protected IProductSessionContext prodContext = null;
  
    /**
     * With no key, getSessionData() always yields null for this instance, so object storage,
     * clipboard and user lookups do nothing or return empty results.
     */
    public CalcMgrSession()
	{
		this(null, null);
	}

	public CalcMgrSession(Object key)
	{
		this(key, null);
	}

	/**
	 * key is assigned before setUserInfo runs because setUserInfo stores the CSS user in the data
	 * found through key. Passing startServices true means constructing the session already
	 * connects providers and builds products.
	 */
	public CalcMgrSession(Object key, CSSUserIF userIF)
	{
		this.key = key;

		if (userIF != null) {
			setUserInfo(userIF, null, true);
		}
	}

	/**
	 * Same as the two-argument form, but the browser locale string is handed on to choose the user
	 * locale.
	 */
	public CalcMgrSession(Object key, CSSUserIF userIF, String browserLocale)
	{
		this.key = key;

		if (userIF != null) {
			setUserInfo(userIF, browserLocale, true);
		}
	}

	/**
	 * usage counts logins against logoffs; each login() or logoff() increments
	 * or decrements usage.
	 */
	public void incrementUsage()
	{
		// Example: the creating login leaves usage at 1 and a second login raises it to 2. The
		// first logOff then returns at 1, and only the second one reaches 0 and clears the
		// session.
		this.usage++;
	}

	public void decrementUsage()
	{
		this.usage--;
	}

	/**
	 * Both short overloads pass startServices true, so they connect providers just as the
	 * constructors do.
	 */
	public void setUserInfo(CSSUserIF userIF)
	{
		this.setUserInfo(userIF, null, true);
	}

	public void setUserInfo(CSSUserIF userIF, String browserLocale)
	{
		this.setUserInfo(userIF, browserLocale, true);
	}

	public void setUserInfo1(CSSUserIF userIF, boolean startServices)
	{
	}
	
    /**
     * The user details are copied first, then the CSS user is stored in the shared data. Locale,
     * application ID, date format and time zone are taken from the CSS session in fusion mode, or
     * from the browser locale otherwise, and startServices runs last if requested.
     */
    public void setUserInfo(CSSUserIF userIF, String browserLocale, boolean startServices) {
        GenericLogger.entering();
         try {
        this.userToken = userIF.getToken();
        this.userId = userIF.getLoginName();
        this.identity = userIF.getIdentity();

        // Example: an empty login name with identity "u1" gives userId "u1". If both are empty,
        // userId becomes "" rather than null, so hasSessionUserInfo can still be true once a token
        // exists.
        if (Util.isEmpty(this.userId)) {
            this.userId = this.identity;
            if (Util.isEmpty(this.userId)) {
                this.userId = "";
            }
        }
        // getCSSUser, getUserProvisioningAPI, getSecurity and the RolesManager lookups all read
        // the user stored here.
        getSessionData().setCSSUserInfo(userIF);
        if (bFusionMode) {
            // A non-empty FUSION_USER property overrides both userId and identity set above, while
            // the token still comes from userIF.
            String fusionUser = ConfigurationManager.getProperty("FUSION_USER");
            if (!Util.isEmpty(fusionUser)) {
                this.userId = fusionUser;
                this.identity = fusionUser;
            }

            // this is fusion.
            CssSession cssSession = null;
            // Any failure in this block is logged and swallowed. A bad language, pattern or CSS
            // session therefore leaves the earlier values in place, and setUserInfo still goes on
            // to startServices.
            try {
                String dateFormatText = null;
                String timeZoneText = null;

                cssSession = userIF.getCssSession();
                if (cssSession != null) {
                    // set user locale.
                    String language = cssSession.getLanguage();
                    // A non-empty CSS session language takes priority, and the browser locale is
                    // consulted only when it is empty. The language branch sets only this
                    // session's locale, while the browser branch also updates ResourceUtils when
                    // validation returns a locale.
                    if (!Util.isEmpty(language)) {
                        try {
                            CalcManagerTraceMessages.trace(83, new Object[] { getUserID(), language });
                            // set locale.
                            this.setUserLocale(language);
                        } catch (Throwable toe) {
                            GenericLogger.logStackTrace(toe);
                        }
                    } else if (browserLocale != null) {
                        CalcManagerTraceMessages.trace(312,
                                new Object[] { getUserID(), browserLocale });
                        java.util.Locale userLocale = LocaleUtils.validateLocale(browserLocale);
                        if (userLocale != null) {
                            setUserLocale(userLocale);
                            ResourceUtils.setLocale(userLocale);
                        }
                    }

                    // get application id.
                    String appID = cssSession.getApplicationID();
                    // An empty application ID from the CSS session leaves the earlier value, which
                    // is "" on a new session.
                    if (!Util.isEmpty(appID)) {
                        setFusionApplicationID(appID);
                    }

                    // date format, and time zone.
                    dateFormatText = cssSession.getDateFormat();
                    timeZoneText = cssSession.getTimeZone();
                    // If the CSS session has no date format and the browser locale is not fr_CA,
                    // dateFormatText stays empty. Nothing below is then set, and getDateFormatStr
                    // later falls back to DateFilter's default pattern.
                    if (Util.isEmpty(dateFormatText)) {
                        // no format set - use the fr_CA pattern when the browser locale is fr_CA
                        if (browserLocale != null && "fr_CA".equalsIgnoreCase(browserLocale)) {
                            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, new java.util.Locale("fr","CA"));
                            if (df instanceof SimpleDateFormat) {
                                dateFormatText = ((SimpleDateFormat)df).toPattern();
                            } else {
                                // just use this pattern for any non SimpleDateFormat.
                                dateFormatText = "yyyy-MM-dd";
                            }
                        }
                    } else {
                        CalcManagerTraceMessages.trace(91, new Object[] { getUserID(), language });
                    }
                }

                if (!Util.isEmpty(dateFormatText)) {
                    TimeZone tz = null;
                    DateFormat formatter = null;

                    // SimpleDateFormat(String) uses the JVM's default locale, not userLocale or
                    // ResourceUtils' locale.
                    formatter = new SimpleDateFormat(dateFormatText);

                    // set time zone.
                    if (!Util.isEmpty(timeZoneText)) {
                        CalcManagerTraceMessages.trace(92,
                                new Object[] { getUserID(), timeZoneText });

                        tz = TimeZone.getTimeZone(timeZoneText);

                        formatter.setTimeZone(tz);
                    }

                    this.setDateFormatStr(dateFormatText);
                    this.setDateFormat(formatter);
                    // tz is still null when no zone text was given, and setTimeZone ignores null,
                    // so any earlier zone is kept.
                    this.setTimeZone(tz);
                }
            } catch (Throwable error) {
                GenericLogger.logStackTrace(error);
            }
        } else {
            // Outside fusion mode only the browser locale matters, and the validated locale goes
            // both to this session and to ResourceUtils. setUserLocale ignores a null validation
            // result.
            if (browserLocale != null) {
                java.util.Locale userLocale = LocaleUtils.validateLocale(browserLocale);
                setUserLocale(userLocale);
                ResourceUtils.setLocale(userLocale);
            }
        }

        // startServices runs after all fields are set, so the providers it creates get the final
        // userId and token.
        if (startServices) {
            this.startServices();
        }
         } finally {
        GenericLogger.exiting();
         }
    }

	/*****************************************************************************
	 * Public methods.
	 ****************************************************************************/
	public void setUserID(String userID)
	{
		this.userId = userID;
	}

	/**
	 * Each type has its own ConcurrentHashMap, stored in the session data under Integer(type).
	 * Names are upper-cased, so an object stored by putObject(7, "MyRule", r) is found by
	 * getObject(7, "myrule"). The result is null when there is no key, no map for the type or no
	 * such name. name must be non-null because toUpperCase is called on it.
	 */
	public Object getObject(int type, String name)
	{
		ConcurrentHashMap<String,Object> list;
        GenericLogger.entering();
        try {

		CalcMgrSessionData data = getSessionData();
		if (data == null) {
			return null;
		}

		list = (ConcurrentHashMap<String,Object>) data.getObjectData(new Integer(type));
		if (list == null)
			return null;

		Object object = list.get(name.toUpperCase());

		if (object != null) {
			if (logger.isDebugEnabled()) {
                CalcManagerTraceMessages.trace(logger, 32, new Object[] { getTypeString(type), name, String.valueOf(1) });
			}
		}
		return object;
        } finally {
        GenericLogger.exiting();
        }
	}

	/**
	 * Only the named entry is removed; the type's map stays registered even when it becomes empty.
	 * The debug size dump runs whether or not the map existed.
	 */
	public void removeObject(int type, String name)
	{
        GenericLogger.entering();
        try {
		CalcMgrSessionData data = getSessionData();
		
		if (data != null) {
			ConcurrentHashMap<String, Object> list = (ConcurrentHashMap<String, Object>) data
					.getObjectData(new Integer(type));
			if (list != null) {
				list.remove(name.toUpperCase());
			}

			if (logger.isDebugEnabled()) {
				printSizes(CalcManagerTraceMessages.getMessage(
						33,
						new Object[] { getTypeString(type), name }));
			}
		}
        } finally {
        GenericLogger.exiting();
        }
	}

	/**
	 * Untyped store in the same session data that the typed methods use. Nothing happens when the
	 * instance has no key.
	 */
	public void putObject(Object key, Object object)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.putObjectData(key, object);
		}
	}
	
	public Object getObject(Object key)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			return data.getObjectData(key);
		}
		return null;
	}
	
	/**
	 * Goes through releaseObject, whereas removeData goes through removeObjectData.
	 */
	public void removeObject(Object key)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.releaseObject(key);
		}
	}
	
	/**
	 * The type's map is created and registered on the first put, and later puts reuse it. A second
	 * put under the same upper-cased name replaces the earlier object.
	 */
	public void putObject(int type, String name, Object object)
	{
		ConcurrentHashMap<String,Object> list;
        GenericLogger.entering();
        try {
		Integer iType = new Integer(type);
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			list = (ConcurrentHashMap<String,Object>) data.getObjectData(iType);
			if (list == null) {
				list = new ConcurrentHashMap<String,Object>();
				data.putObjectData(iType, list);
			}
			list.put(name.toUpperCase(), object);

			if (logger.isDebugEnabled()) {
				printSizes(CalcManagerTraceMessages.getMessage(
						34, new Object[] {
								getTypeString(type), name }));
			}
		}
        } finally {
        GenericLogger.exiting();
        }
	}

	/*****************************************************************************
	 * HttpSessionBindingListener methods.
	 ****************************************************************************/
	public void valueBound(HttpSessionBindingEvent event)
	{
		if(DefaultLogger.isDebug())
		    CalcManagerTraceMessages.trace(logger, 35, key);
	}
	
	/**
	 * The servlet container calls this when the object is removed from an HttpSession or the
	 * session is invalidated. It counts as one logoff, so the shared data is dropped only if no
	 * other login keeps usage above zero. The trace checks key after logOff, which nulls it when
	 * the count reaches zero, so it prints only for a session still in use.
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		logOff();

		if(DefaultLogger.isDebug() && key != null)
			CalcManagerTraceMessages.trace(logger, 36, key);	
	}

	public void setUserToken(String token)
	{
		this.userToken = token;
	}
	
	public String getUserID()
	{
		return this.userId;
	}

	public void setUserLang(String language)
	{
		this.language = language;
	}
	
	/**
	 * The locale's language is preferred: with a userLocale of fr_CA this returns "fr", whatever
	 * setUserLang stored.
	 */
	public String getUserLang()
	{
		if (this.userLocale != null) {
			return this.userLocale.getLanguage();
		}
		return this.language;
	}

	public String getUserToken()
	{
		return this.userToken;
	}

	public String getIdentity()
	{
		return this.identity;
	}

	public void printSizes(String description)
	{
		// Does nothing unless debug logging is enabled, so callers can invoke it freely.
		if (logger.isDebugEnabled()) {
			CalcMgrSessionData data = getSessionData();
			if (data != null) {
				data.printSizes(getUserID(), description);
			}
		}
	}

	/**
	 * log off.
	 */
    public void logOff()
	{
        GenericLogger.entering();
        try {
		// Counts down first. With usage 2 this call leaves 1 and returns without touching any
		// state. Only the call that brings usage to 0 or below removes the shared data,
		// unregisters the key from CalcMgrSessionManager and clears the fields.
		this.decrementUsage();

		if (this.usage > 0) {
			return;
		}

		if (this.key != null) {
			CalcMgrSession.removeSessionData(this.key);
			CalcMgrSessionManager.removeSession(this.key);
		}
 
		// Once key is null, every later getSessionData() returns null, so object, clipboard and
		// user lookups on this instance become no-ops or empty results.
		this.key = null;
		this.userId = null;
		this.userToken = null;
        this.identity = null;
        this.userLocale = null;
        this.security = null;
        } finally {
        GenericLogger.exiting();
        }
	}

	public Object[] getObjects(int type)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			return data.getObjects(type);
		}
		// An empty array rather than null, so callers can iterate without a check.
		return Util.EMPTY_OBJECTS;
	}

    /**
     * The user stored by setUserInfo; null once the final logOff has removed the data or when
     * there is no key.
     */
    public CSSUserIF getCSSUser() {
        CalcMgrSessionData data = getSessionData();
        if (data != null) {
            return data.getCSSUser();
        }
        return null;
    }
    
	/**
	 * add object to session clip board.
	 */
	public void addToClipboard(Object object)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.addToClipboard(object);
		}
	}

	/**
	 * Clear all objects on the clip board.
	 */
	public void clearClipboard()
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.clearClipboard();
		}

	}

	/**
	 * 
	 * get clipboard objects.
	 */
	public Object[] getClipboardObjects()
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			return data.getClipboardObjects();
		}
		// Same empty-array convention as getObjects when the session has no data.
		return Util.EMPTY_OBJECTS;
	}

	/**
	 * get users/groups for application.
	 */
	public UserBean[] getUsersGroupsForApp(int productID, String applicationName)
	{
        GenericLogger.entering();
        try {
         // In fusion mode this method always gives an empty array; getFusionUsers reads users
         // through RolesManager with the fusion application ID instead.
         if (bFusionMode) {
            return UserBean.EMPTY_ARRAY;
        }
		UserBean[] beans = null;

		// A missing product or application throws here and is turned into an empty array by the
		// catch blocks below. The caller therefore sees the same result as for an application with
		// no users.
		IApplication application = validateApplication(productID, applicationName);
		// The hub application key is the cache key. Results are kept in the session data per key
		// and fetched from RolesManager only when the cached array is empty, so an application
		// with no users or groups is fetched again on every call.
		String key = application.getHubApplicationKey();
 
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			beans = data.getUsers(key);

            if (Util.isEmpty(beans)) {
                CSSUserIF user = data.getCSSUser();
                
                beans = RolesManager.getInstance().getUserGroupsForApplication(userToken,
						user,  getUserProvisioningAPI(), key);
				data.setUsers(key, beans);
			}
		} else {
			beans = UserBean.EMPTY_ARRAY;
		}
		return beans;

		} catch (CSSException e) {
            GenericLogger.getLogger().logStackTrace(e);
            return UserBean.EMPTY_ARRAY;
        } catch (Exception e) {
            GenericLogger.getLogger().logStackTrace(e);
            return UserBean.EMPTY_ARRAY;
        }  finally {
            GenericLogger.exiting();
            }
	}

	/**
	 * For an application reporting isEssbase, the plan type is validated and the user names come
	 * straight from the IEssbaseApplication, each wrapped in a UserBean with only its name set.
	 * Other applications reuse the cached users-and-groups list and keep the entries that are not
	 * groups. Unlike getUsersGroupsForApp, exceptions propagate. The pooled list is released in
	 * finally on both paths, after toArray has copied its contents.
	 */
	public UserBean[] getUsersForApp(int productID, String applicationName, String planType)
			throws Exception
	{
    	 GenericLogger.entering();
		 UserBean[] beans = null;
		 ArrayList<UserBean> list = ArrayListCache.getArrayList();
		 
		 try {
			IApplication app = validateApplication(productID, applicationName);
			if (app.isEssbase()) {
				validatePlanType(app, planType);
				IEssbaseApplication essApp = app.getInterface(IEssbaseApplication.class);
				String[] userNames = essApp.getUsers(applicationName, planType);
				beans = new UserBean[userNames.length];
				for (int i = 0; i < userNames.length; i++) {
					beans[i] = new UserBean();
					beans[i].setName(userNames[i]);
				}
				return beans;
			}

			beans = getUsersGroupsForApp(productID, applicationName);
			UserBean user;
			for (int i = 0; i < beans.length; i++) {
				user = beans[i];
				if (!user.isGroup()) {
					list.add(user);
				}
			}
			
			return list.toArray(new UserBean[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
	    	GenericLogger.exiting();
		}
	}

	/**
	 * Complement of the non-Essbase branch of getUsersForApp: only entries whose isGroup is true
	 * are kept. Lookup errors have already become an empty array inside getUsersGroupsForApp.
	 */
	public UserBean[] getGroupsForApp(int productID, String applicationName)
	{
    	 GenericLogger.entering();
		 ArrayList<UserBean> list = ArrayListCache.getArrayList();
		 UserBean[] beans;
    	 
    	try {
		beans = getUsersGroupsForApp(productID, applicationName);
		for (int i = 0; i < beans.length; i++) {
			UserBean user = beans[i];
			if (user.isGroup()) {
				list.add(user);
			}
		}
		return list.toArray(new UserBean[list.size()]);
    	 } finally {
			ArrayListCache.releaseList(list);
    		GenericLogger.exiting();
    	 }
	}
	
	/**
	 * getUserProvisioningAPI
	 */
	public CSSUserProvisioningAPIIF getUserProvisioningAPI()
	{
	    // The provisioning API is obtained through the shared session data using this session's
	    // token.
	    return getSessionData().getUserProvisioningAPI(userToken);
	}

	/**
	 * get type string by type id.
	 */
	static private String getTypeString(int type)
	{
		return RepoObjTypes.getObjectType(type);
	}

	/**
	 * Runs only while the shared data has no products, so a repeated call for the same key reuses
	 * the first set. Providers are added in a fixed order, each only when its server URL is
	 * configured. The EPMA provider comes first, if the product context supports product id 1 or
	 * 2. The planning provider follows for 2, the HFM provider for 1, and then one EssbaseProvider
	 * for each cluster entry.
	 */
	public void startServices()
	{
		CalcMgrSessionData data = getSessionData();
		
		if (data.getProducts() == null) {

	        boolean bTrace = logger.isConfigEnabled() || RegistryManager.getInstance().isFusionEnviornment();

            IProductSessionContext prodContext = this.getProductSessionContext();

            String url;
            if (!Util.isEmpty(url = RegistryManager.getInstance().getEPMAServerUrl())
                    && (prodContext.supportProduct(1) || prodContext.supportProduct(2))) {
                IProvider provider = ProviderFactory.getEPMAProvider(this.getUserToken(), this.getUserID(), url);
                data.addProvider(provider);
            }
            
            if (!Util.isEmpty(url = RegistryManager.getInstance().getPlanningServerUrl())
                    && prodContext.supportProduct(2)) {
                data.addProvider(ProviderFactory.getPlanningProvider(this.getUserToken(), this.getUserID(), url));
            }

            if (!Util.isEmpty(url = RegistryManager.getInstance().getHFMServerUrl()) && prodContext.supportProduct(1)) {
                data.addProvider(ProviderFactory.getHFMProvider(this.getUserToken(), this.getUserID(), url));
            }

            String[] urls = RegistryManager.getInstance().getEssbaseClusterURLs();
            String token;
            EssbaseProvider ep;
            if (!Util.isEmpty(urls)) {
                if (bTrace) {
                    CalcManagerTraceMessages.trace(6, Util.arryToString(urls, null));
                }
                // In a cloud environment, a non-empty trusted service key is exchanged through
                // CSSAuthenticate.authenticateProxyUser. A non-empty result replaces the user's
                // token for the EssbaseProvider instances only; otherwise they get the user token
                // like the other providers.
                String trustToken = this.userToken;
                if( RegistryManager.getInstance().isCloudEnviornment()){
                    String trustKey = RegistryManager.getInstance().getTrustedServiceKey();
                    if(!Util.isEmpty(trustKey)){
                        trustKey = CSSAuthenticate.authenticateProxyUser(trustKey);
                        if(!Util.isEmpty(trustKey)){
                            trustToken = trustKey;    
                            GenericLogger.println("Using Essbase Trusted User");
                         }
                    }
                }
                
                // urls holds pairs: server url followed by cluster name.
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i] != null) {
                        token = trustToken;
                        // The i++ inside the call consumes the URL, and the loop's own i++ steps
                        // past the cluster name. Example: urls {u1, c1, u2, c2} gives providers
                        // (u1, c1) and (u2, c2).
                        ep = (EssbaseProvider)ProviderFactory.getEssbaseProvider(token, this.getUserID(), urls[i++]);
                        ep.setClusterName(urls[i]);
                        ep.setProductContext(getProductSessionContext());
                        ep.setCalcMgrContext();
                        data.addProvider(ep);
                        
                        // The provider was already added above, so a failure here leaves it in
                        // place and registration is simply skipped.
                        try {
                            ep.registerDebugCDF();
                        } catch (Throwable t) {
                            // ignore.
                        }
                    }
                }
            }
            hfmScriptURL = RegistryManager.getInstance().getHFMScriptUrl();
		    
			// One EPMA provider can land in both HFMProduct and PlanningProduct. Example: only the
			// EPMA and planning URLs are set and the context supports only product id 2. The EPMA
			// and planning providers are added, HFM receives {epma} and Planning receives {epma,
			// plan}, so both products are still created. Products are ordered HFM, Planning,
			// Essbase, which is the order every lookup searches.
			List<IProvider> providers = data.getProviderList();
			if (!Util.isEmpty(providers)) {
				IProvider[] hfmProviders = getHFMProviders(providers);
				IProvider[] plnProviders = getPlanningProviders(providers);
				IProvider[] essProviders = getEssbaseProviders(providers);
				List<Product> prdList = ArrayListCache.getArrayList();
				Product prod;
				
				if (!Util.isEmpty(hfmProviders))
				{
					Product product = new HFMProduct(this, hfmProviders, true);
					prdList.add(product);
				}
				if (!Util.isEmpty(plnProviders))
				{
					Product product = new PlanningProduct(this, plnProviders, true);
					prdList.add(product);
				}
				if (!Util.isEmpty(essProviders))
				{
					prod = new EssbaseProduct(this, essProviders, true);
					prdList.add(prod);
				}
				data.setProducts(prdList.toArray(new Product[prdList
						.size()]));
				// Released only after toArray has copied the contents into the product array.
				ArrayListCache.releaseList(prdList);
			} else {
				// No providers: use an empty product list so products are not left null.
				data.setProducts(new Product[0]);
			}
		}
	}

	public IProvider getEPMAProvider()
	{
		return getEPMAProvider(getSessionData().getProviderList());
	}

	public IProvider getPlanningProvider()
	{
		return getPlanningProvider(getSessionData().getProviderList());
	}

	public IProvider getHFMProvider()
	{
		return getHFMProvider(getSessionData().getProviderList());
	}
	
	public IProvider[] getEssProviders()
	{
		return getEssProviders(getSessionData().getProviderList());
	}

	/**
	 * Linear search returning the first provider for which isType(4) is true, or null. The public
	 * wrapper passes the shared data's provider list, as does the grouping in startServices.
	 */
	private IProvider getEPMAProvider(List<IProvider> providers)
	{
		IProvider provider;
		for (int i = 0; i < providers.size(); i++) {
			provider = providers.get(i);
			if (provider.isType(4)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * Same search for the first provider with isType(2).
	 */
	private IProvider getPlanningProvider(List<IProvider> providers)
	{
		IProvider provider;
		for (int i = 0; i < providers.size(); i++) {
			provider = providers.get(i);
			if (provider.isType(2)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * Same search for the first provider with isType(1).
	 */
	private IProvider getHFMProvider(List<IProvider> providers)
	{
		IProvider provider;
		for (int i = 0; i < providers.size(); i++) {
			provider = providers.get(i);
			if (provider.isType(1)) {
				return provider;
			}
		}
		return null;
	}
	
	/**
	 * Collects every provider with isType(3), keeping list order, which is the cluster order from
	 * startServices.
	 */
	private IProvider[] getEssProviders(List<IProvider> providers)
	{
		IProvider provider;
		ArrayList<IProvider> list = ArrayListCache.getArrayList();
		
		try {
			for (int i = 0; i < providers.size(); i++) {
				provider = providers.get(i);
				if (provider.isType(3)) {
					list.add(provider);
				}
			}
			return list.toArray(new IProvider[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * The EPMA provider, when present, always comes first. The result is {epma, hfm}, {epma},
	 * {hfm} or an empty array, and the empty case makes startServices skip HFMProduct.
	 */
	private IProvider[] getHFMProviders(List<IProvider> providers)
	{
		IProvider epma = getEPMAProvider(providers);
		IProvider hfm = getHFMProvider(providers);
		if (epma != null && hfm != null) {
			return new IProvider[] { epma, hfm };
		} else if (epma != null) {
			return new IProvider[] { epma };
		} else if (hfm != null) {
			return new IProvider[] { hfm };
		}
		return new IProvider[] {};
	}

	/**
	 * Same shape as getHFMProviders, pairing the EPMA provider with the planning provider.
	 */
	private IProvider[] getPlanningProviders(List<IProvider> providers)
	{
		IProvider epma = getEPMAProvider(providers);
		IProvider plan = getPlanningProvider(providers);
		if (epma != null && plan != null) {
			return new IProvider[] { epma, plan };
		} else if (epma != null) {
			return new IProvider[] { epma };
		} else if (plan != null) {
			return new IProvider[] { plan };
		}
		return new IProvider[] {};
	}

	private IProvider[] getEssbaseProviders(List<IProvider> providerList)
	{
		return getEssProviders(providerList);
	}

	public Product[] getProducts()
	{
        GenericLogger.entering();
        try {
		// In this class only startServices sets the products, even to an empty array when there
		// are no providers. Null therefore means it has not completed for this key.
		Product[] products = getSessionData().getProducts();
        	// On the first call that finds products, each product is asked
        	// isApplicationsRetrieved, and the loop stops at the first that answers true. A
        	// ConnectionException escapes to the caller, while other errors are only logged. The
        	// flag is set before the loop, so this check runs at most once per instance even if it
        	// fails.
        	if (!this.appsInitialized && products != null) {
        		this.appsInitialized = true;
        		try {
            		for (int i = 0; i < products.length; i++) {
            			if (products[i].isApplicationsRetrieved()) {
            				return products;
            			}
            		}
        		} catch (ConnectionException e) { // rethrow connection exception.
        			throw e;
        		} catch (Exception e) {
        			GenericLogger.logStackTrace(e);
        		}
        	}

        	// Reported as an UnauthorizedSessionException, so callers treat a session without
        	// products as not signed in.
        	if (products == null) {
    			throw new UnauthorizedSessionException();
        	}
        	
		return products;
        } finally {
            GenericLogger.exiting();
        }
	}

	public Product getProduct(int productId)
	{
		return validateProduct(productId, false);
	}

	public Product validateProduct(int productId)
	{
		return validateProduct(productId, true);
	}

	/**
	 * Products are matched by id in startServices order. When throwExcept is false a missing id
	 * gives null. Otherwise a missing Essbase id in fusion mode raises CalcRuntimeException 2093,
	 * and any other missing id raises 2212.
	 */
	private Product validateProduct(int productId, boolean throwExcept)
	{
		Product[] products = getProducts();

		for (int i = 0; i < products.length; i++) {
			Product product = products[i];
			if (product.getId() == productId) {
				return product;
			}
		}

		if (throwExcept) {
			if (bFusionMode && Product.isEssbase(productId)) {
				// Essbase selection is not supported in Fusion mode.
				throw new CalcRuntimeException(2093);
			} else {
				throw new CalcRuntimeException(2212);
			}
		}
		return null;
	}

	public Product getProduct(String productName)
	{
		return validateProduct(productName, false);
	}

	public Product validateProduct(String productName)
	{
		return validateProduct(productName, true);
	}

	/**
	 * Matching uses Product.isProduct. Unlike the id version there is no fusion special case:
	 * every miss raises 2212 when throwExcept is true.
	 */
	private Product validateProduct(String productName, boolean throwExcept)
	{
		Product[] products = getProducts();

		for (int i = 0; i < products.length; i++) {
			Product product = products[i];
			if (product.isProduct(productName)) {
 				return product;
			}
		}

		if (throwExcept) {
			throw new CalcRuntimeException(2212);
		}
		return null;
	}

	public IApplication validateApplication(int productId, String applicationName)	throws Exception
	{
		return validateApplication(validateProduct(productId), applicationName);
	}
	
	public IApplication validateApplication(String productName, String applicationName) throws Exception
	{
		return validateApplication(validateProduct(productName), applicationName);
	}

	/**
	 * Throws ApplicationNotFoundException carrying the product and application names when
	 * getApplication returns null. The int and String overloads above first raise
	 * CalcRuntimeException if the product itself is missing.
	 */
	public IApplication validateApplication(Product product, String applicationName)
			throws Exception
	{
		IApplication application;

		if ((application = product.getApplication(applicationName)) == null) {
			throw new ApplicationNotFoundException(product.getName(),
					applicationName);
		}
		return application;
	}
	
	public IDatabase validatePlanType(String productName, String applicationName, String planType) throws Exception{
		Product product = validateProduct(productName);
		IApplication application = validateApplication(product,applicationName);
		return validatePlanType(application,planType);
	}
	
	public IDatabase validatePlanType(int productId, String applicationName, String planType) throws Exception{
		Product product = validateProduct(productId);
		IApplication application = validateApplication(product,applicationName);
		return validatePlanType(application,planType);
	}

	public IDatabase validatePlanType(IApplication application, String planType) throws Exception
	{
		// For an application reporting isEssbase, PlanTypeNotFoundException.throwDatabaseNotFound
		// is called first; if it returns, the generic PlanTypeNotFoundException with the
		// application and plan type names follows.
		IDatabase database = application.getDatabase(planType);
		if (database == null) {
			if(application.isEssbase())
				PlanTypeNotFoundException.throwDatabaseNotFound(application.getName(), planType);
			throw new PlanTypeNotFoundException(application.getName(), planType);
		}
		return database;
	}

	/**
	 * Refresh the product if the application is not found, then validate it.
	 */
	public IApplication locateApplication(int productId, String application)
			throws Exception
	{
		IApplication app;
		Product product = validateProduct(productId);

		// A missing application triggers one product.refresh(), and validateApplication then looks
		// it up again and throws if the refresh did not bring it in. An application that is
		// already present is returned without any refresh.
		if ((app = product.getApplication(application)) == null) {
			product.refresh(); 
		}

		return validateApplication(product, application);
	}

	public IDatabase locatePlanType(int productId, String application, String planType) throws Exception
	{
		IDatabase plan;
		IApplication app;
		Product product = validateProduct(productId);

		// Refreshes at two levels, each only on a miss. Example: the application exists but the
		// plan type is new, so there is no product refresh, one app.refresh(), and then
		// validatePlanType throws if the plan type is still absent.
		if (((app = product.getApplication(application)) == null)) {
			product.refresh();
		}

		app = validateApplication(product, application);
		if ((plan = app.getDatabase(planType)) == null) {
			app.refresh();
			plan = validatePlanType(app, planType);
		}
		return plan;
	}

	public IApplication findApplication(String product, String applicationName)
			throws Exception
	{
		// The name is mapped through the static Product.getProductId, not through this session's
		// products.
		return findApplication(Product.getProductId(product), applicationName);
	}

	public IApplication findApplication(int productId, String applicationName)
			throws Exception
	{
		IApplication application;
		// Unlike getApplication, a missing product never throws here. An id that matches no
		// product, or whose products lack the name, just yields null; only getProducts itself can
		// throw.
		Product[] products = getProducts();
		int productsSize = products.length;
		for (int i = 0; i < productsSize; i++) {
			if (productId == (products[i]).getId()) {
				if ((application = (products[i])
						.getApplication(applicationName)) != null) {
					return application;
				}
			}
		}
		return null;
	}

	public IApplication[] getAllApplications() throws Exception
	{
		Product[] products = getProducts();
		ArrayList<IApplication> list =  ArrayListCache.getArrayList();
		
		try {
			for (int i = 0; i < products.length; i++) {
				Util.addToList(list, products[i].getApplications());
			}
			
			IApplication[] apps = list.toArray(new IApplication[list.size()]);
			// Arrays.sort on an object array uses natural ordering, so each IApplication element
			// must be Comparable or the sort throws ClassCastException.
			Arrays.sort(apps);
			
			return apps;
		} finally {
			ArrayListCache.releaseList(list);
		}
	}
	
    /**
     * getEPMAApplication - find a non-classic application by name.
     */
    public IApplication getEPMAApplication(String applicationName)
                                                                            throws Exception {
        Product[] products = getProducts();

        try {
            // Searches every product's applications and returns the first non-classic one whose
            // name matches, ignoring case. A classic application with the same name is passed
            // over, and null comes back when nothing matches.
            for (int i = 0; i < products.length; i++) {
                IApplication[] apps = products[i].getApplications();
                for (IApplication app1 : apps) {
                    if ((app1.isClassic() == false)
                            && (app1.getName().equalsIgnoreCase(applicationName))) {
                        return app1;
                    }
                }
            }
        } catch (Throwable e2) {
            throw e2;
        }

        return null;
    }
   
   /**
    * getApplicationById
    */
   public IApplication getApplicationById(int id) throws Exception {
       IApplication app;
       Product[] products = getProducts();
 
       // Products are searched in startServices order, so if two products hold an application with
       // the same id, the first product wins.
       for (int i = 0; i < products.length; i++) {
           if ((app = products[i].getApplication(id)) != null) {
               return app;
           }
       }

       return null;
   }
   

    /**
     * getApplicationById
     */
    public IApplication getApplicationById(int productId, int id) throws Exception {
        IApplication app;
        // The product must exist, or validateProduct throws; a missing application id then gives
        // null.
        Product product = validateProduct(productId);
        
        if ((app = product.getApplication(id)) != null) {
            return app;
        }
        return null;
    }

	public IApplication getApplication(String productName,
			String applicationName) throws Exception
	{
		IApplication app;
		// Strict about the product and lenient about the application: an unknown product name
		// throws, while an unknown application gives null.
		Product product = validateProduct(productName);
		if ((app = product.getApplication(applicationName)) != null) {
			return app;
		}
		return null;
	}

	public IApplication getApplication(int productId, String applicationName)
			throws Exception
	{
		IApplication app;
		Product product = validateProduct(productId);
		if ((app = product.getApplication(applicationName)) != null) {
			return app;
		}
		return null;
	}

	public IDatabase getPlanType(int productId, String applicationName,
			String planType) throws Exception
	{
		// Lenient counterpart of validatePlanType: a missing product, application or plan type
		// each gives null, and only getProducts can still throw.
		Product product = getProduct(productId);
		if (product != null) {
			IApplication application = product.getApplication(applicationName);
			if (application != null) {
				return application.getDatabase(planType);
			}
		} 
		return null;
	}
	
	public boolean hasSessionUserInfo()
	{
		// True after setUserInfo with any token, even when userId fell back to "". False after the
		// final logOff, which nulls both fields.
		return (getUserID() != null && getUserToken() != null);
	}
	
	public UserBean[] getUsersWithGlobalRoles(int productId)
			throws CSSException
	{
        GenericLogger.entering();
        try {
		 // The roles come from the static Product.getProduct(productId), not from this session's
		 // product list.
		 String[] roles = (Product.getProduct(productId)).getGlobalRoles();
		 CSSUserIF user = getSessionData().getCSSUser();
		 return RolesManager.getInstance().getUsersWithRoles(userToken,
		user, getUserProvisioningAPI(), roles);
        } finally {
        GenericLogger.exiting();
        }
	}
	
	public UserBean[] getFusionUsers()
	throws CSSException
{
    GenericLogger.entering();
    try {
     CSSUserIF user = getSessionData().getCSSUser();
     // Scoped by getFusionApplicationID, which is "" when no fusion application ID was set.
     return RolesManager.getInstance().getFusionUsers(userToken,
     user, getUserProvisioningAPI(),  this.getFusionApplicationID());
    } finally {
    GenericLogger.exiting();
    }
}
	
	public Object getData(int type)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			// Returns the raw value stored under Integer(type). For a type used with
			// putObject(int, String, Object), that value is the whole ConcurrentHashMap of
			// upper-cased names, not a single object.
			return data.getObjectData(new Integer(type));
		}
		return null;
	}
	
	public void putData(int type, Object value)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.putObjectData(new Integer(type), value);
		}
	}
	
	public void updateData(int type, Object value)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.updateObjectData(new Integer(type), value);
		}
	}
	
	public void removeData(int type)
	{
		CalcMgrSessionData data = getSessionData();
		if (data != null) {
			data.removeObjectData(new Integer(type));
		}
	}
	
	public String validateUserSID(String sid) throws Exception
	{
    	 GenericLogger.entering();
    	 GenericLogger.exiting();
         return "";
	}
	
	/*****************************************************************************
	 * private methods.
	 ****************************************************************************/

	private CalcMgrSessionData getSessionData()
	{
		// Null for a session built without a key or after the final logOff cleared it.
		return getSessionData(this.key);
	}

	/**
	 * The entry is created lazily, so the first call for a new key (usually setUserInfo storing
	 * the CSS user) creates an empty CalcMgrSessionData. Synchronizing on the class means two
	 * instances with the same key get the same object. After removeSessionData, the next call for
	 * that key starts fresh data with no products until startServices runs again.
	 */
	static synchronized private CalcMgrSessionData getSessionData(Object key)
	{
		if (key != null) {
			CalcMgrSessionData data = sessionData.get(key);
			if (data == null) {
				data = new CalcMgrSessionData();
				sessionData.put(key, data);
			}
			return data;
		}
		return null;
	}

	/**
	 * Removes the entry under the class lock before releasing it, so no later getSessionData call
	 * can hand out the released data.
	 */
	static synchronized private void removeSessionData(Object key)
	{
		if (key == null) {
			return;
		}

		// remove the session data and release it.
		CalcMgrSessionData data = sessionData.remove(key);
		if (data != null) {
			data.release();
		}
	}
    public String getFusionApplicationID() {
        return this.aplicationID;
    }
    
    /**
     * A null ID is ignored, so an application ID once set can only be replaced, not cleared.
     */
    public void setFusionApplicationID(String aplicationID) {
        if (aplicationID != null) {
            this.aplicationID = aplicationID;
            CalcManagerTraceMessages.trace(84,
                    new Object[] { getUserID(), aplicationID });
        }
    }
    public java.util.Locale getUserLocale() {
        return this.userLocale;
    }
    
    /**
     * A null locale is ignored, so a failed browser-locale validation in setUserInfo keeps the
     * earlier locale. Only logOff sets the field back to null.
     */
    protected void setUserLocale(java.util.Locale userLocale) {
        if (userLocale != null) {
            this.userLocale =  userLocale;
            CalcManagerTraceMessages.trace(314,
                new Object[] { getUserID(), this.userLocale });
        }
    }
    
    /**
     * The string is checked for null, not the parsed result, so this stores whatever
     * LocaleUtils.createLocaleFromLocaleString returns.
     */
    protected void setUserLocale(String userLocale) {
        if (userLocale != null) {
            this.userLocale =  LocaleUtils.createLocaleFromLocaleString(userLocale);
            CalcManagerTraceMessages.trace(314,
                    new Object[] { getUserID(), this.userLocale });
        }
    }

    /**
     * Because getDateFormatStr substitutes DateFilter's default pattern, the
     * DateFilter.getDateFormat branch is reached only when that default pattern is null or empty.
     * A formatter built here uses ResourceUtils' locale and is new on every call. The one stored
     * by setUserInfo is shared and uses the default locale plus the user's time zone.
     */
    public DateFormat getDateFormat() {
        if (this.dateFormat != null) {
            return this.dateFormat;
        } else {
            String fmtText = getDateFormatStr();
            if (fmtText != null && !fmtText.isEmpty()) {
                return new SimpleDateFormat(fmtText, ResourceUtils.getLocale());
            } else {
                return DateFilter.getDateFormat();
            }
        }
    }
    
    public void setDateFormat(DateFormat dateFormat) {
    // A null formatter is ignored, so the stored one can be replaced but not cleared.
    if (dateFormat != null) {
            this.dateFormat =  dateFormat;
        }
    }
    
    public TimeZone getTimeZone() {
        return this.timeZone;
    }
    
    public void setTimeZone(TimeZone timeZone) {
        // A null zone is ignored, so getTimeZone stays null until a non-null zone is set, which
        // setUserInfo does only in fusion mode with non-empty zone text.
        if (timeZone != null) {
            this.timeZone =  timeZone;
            CalcManagerTraceMessages.trace(92,
                    new Object[] { getUserID(), timeZone.getDisplayName() });
        }
    }

    public String getDateFormatStr() {
        // Falls back to DateFilter's default pattern, so this returns null only if that default is
        // null.
        if (this.dateFormatStr != null) {
            return this.dateFormatStr;
        } else {
            return DateFilter.getDefaultDatePattern();
        }
    }
    public void setDateFormatStr(String dateFormatStr) {
        if (dateFormatStr != null) {
            this.dateFormatStr = dateFormatStr;
            CalcManagerTraceMessages.trace(313,
                    new Object[] { getUserID(), dateFormatStr });
        }
    }

	/**
	 * Releases each CalcMgrSessionData that Util.mapToArray returns from the shared map. Errors
	 * are ignored so that one failing release does not stop the rest.
	 */
	static synchronized void shutDown()
	{
		CalcMgrSessionData[] objects = (CalcMgrSessionData[]) Util.mapToArray(
				sessionData, new CalcMgrSessionData[sessionData.size()], false);
		for (int i = 0; i < objects.length; i++) {
			try {
				objects[i].release();
			} catch (Throwable e) {
			}
		}
	}
	
	public String getHFMScriptUrl() {
		return hfmScriptURL;
	}

	public Object getKey() {
		return key;
	}

    /**
     * Object.clone makes a shallow copy. The copy shares key, and with it the same session data
     * entry, plus the security object and the usage value at the moment of copying. If cloning
     * fails, this instance itself is returned.
     */
    public Object clone() {
        Object clone;
        try {
            clone = super.clone();
        } catch (Throwable t) {
            clone = this;
        }
        return clone;
    }
    
    /**
     * getSecurity - return product security object.
     */
    private com.brinera.calcmgr.security.SecurityManager getSecurity() {
    	// Created from the CSS user and fusion application ID current at first use. Later changes
    	// to either are not picked up until the final logOff clears the field.
    	if (this.security == null) {    
    		this.security = com.brinera.calcmgr.security.SecurityManager.createInstance(getCSSUser(), getFusionApplicationID());
    		this.security.setUserID(getUserID());
    	}
    	return this.security;
    }

    public void setGlobalRole(int role) {
    	getSecurity().setGlobalRole(role);
    }
    public void reInitGlobalRole() {
    	getSecurity().reinitializeGlobalRole();
    }
    
    public int getAccess(IApplication application) {
    	return getSecurity().getAccess(application);
    }

    public boolean hasAccess(IApplication application) {
    	return getSecurity().hasAccess(application);
    }
    
    public boolean hasAccess(int productId, String applicationName) {
    	try {
    		// A missing application reaches the security manager as null. Any exception, including
    		// UnauthorizedSessionException from getProducts, yields false.
    		return getSecurity().hasAccess(findApplication(productId,  applicationName));
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean hasViewAccess(int productId, String applicationName,String objectOwner, int objectType){
    	try {
    		// A named application that cannot be found returns false, and an unknown product makes
    		// getApplication throw, which also ends in false. A null or empty name skips this
    		// check and asks the security manager at product level.
    		if(applicationName != null && !applicationName.isEmpty()){
    			if(getApplication(productId, applicationName) == null)
    				return false;
    		}
    		
    		return getSecurity().hasViewAccess(getProduct(productId), applicationName, objectOwner, objectType);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean hasDeployAccess(IApplication application) {
    	return getSecurity().hasDeployAccess(application);
    }
    
    public boolean hasDeployAccess(int productId, String applicationName) {
    	try {
    		// Same pattern as hasAccess(int, String): the application is located leniently and any
    		// exception becomes false.
    		return getSecurity().hasDeployAccess(findApplication(productId, applicationName));
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean hasGlobalAdminAccess(int productId) {
    	return getSecurity().hasGlobalAdminAccess(productId);
    }
    
    public int getGlobalAccess(int productId) {
    	return getSecurity().getGlobalAccess(productId);
    }

    public String getGlobalRoleAsText() {
    	return getSecurity().getGlobalRoleAsText();
    }

    public String getCachedApplicationRolesText() {
    	return getSecurity().getCachedApplicationRolesText();
    }
    
    public int getObjectCount() {
    	return getSessionData().getObjectCount();
    }
    
    public boolean hasAnyGlobalAccess(int productId) {
    	return getSecurity().hasAnyGlobalAccess(productId);
    }
    
    public boolean hasAdminAccess(int productId, String applicationName) {
    	// An empty application name falls back to the global admin check for the product.
    	// Otherwise the located application, possibly null, is checked, and any exception becomes
    	// false.
    	if (Util.isEmpty(applicationName)) {
    		return getSecurity().hasGlobalAdminAccess(productId);
    	}
    	
    	try {
    		return getSecurity().hasAdminAccess(productId, findApplication(productId, applicationName));
    	} catch (Exception e) {
    		return false;
    	}
    }

    public boolean hasMigrateAccess(int productId, IApplication application) {
    	try {
    		// Any exception from the security manager is reported as no access.
    		return getSecurity().hasMigrateAccess(productId, application);
    	} catch (Exception e) {
    		return false;
    	}
    }

    public boolean hasModifyAccess(int productId, String applicationName,String objectOwner, int objectType ){
    	// There is no try block, so exceptions from getProducts propagate. For an unknown id,
    	// getProduct hands null on to the security manager.
    	return getSecurity().hasModifyAccess(getProduct(productId), applicationName, objectOwner, objectType);
    }
    
    public boolean hasCreateAccess(int productId, String applicationName, int objectType) {
    	// Same lookup as hasModifyAccess: the product may be null for an unknown id, and
    	// exceptions propagate.
    	return getSecurity().hasCreateAccess(getProduct(productId), applicationName, objectType);
    }
    
    public boolean hasDeleteAccess(int productId, String applicationName,String objectOwner, int objectType ){
    	return getSecurity().hasModifyAccess(getProduct(productId), applicationName, objectOwner, objectType);
    }

    public boolean hasDeployAccess(int productId, String applicationName, String objectOwner, int objectType) {
    	try {
    		// Object-level deploy check on the located application; any exception becomes false.
    		return getSecurity().hasDeployAccess(findApplication(productId, applicationName), objectOwner, objectType);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean hasLaunchAccess(int productId, String applicationName, String objectOwner, int objectType) {
    	try {
    		// Launch check built the same way as the object-level deploy check, with exceptions
    		// turned into false.
    		return getSecurity().hasLaunchAccess(findApplication(productId, applicationName), objectOwner, objectType);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * getCurrentState - dump object state to the given stream for trouble shooting.
     * @param stream
     */
	public void getCurrentState(Object stream)
	{
		// Writes the key, the shared data's state and then the security state, followed by two
		// blank lines. Any writing error is swallowed, so a diagnostic dump never fails its
		// caller.
		CalcMgrSessionData data = getSessionData(this.key);
		
		try {
			StreamWriter.writeln(stream, "  Session: " + key);
			if (data != null) {
				data.getCurrentState(stream);
			}
			// Reads the field instead of calling getSecurity, so dumping state never creates a
			// security object.
			if (this.security != null) {
				this.security.getCurrentState(stream);
			}
			StreamWriter.writeln(stream, "");
			StreamWriter.writeln(stream, "");
		 } catch (Throwable err) {
		}
	}

    /**
     * @return the product context.
     */
    public IProductSessionContext getProductSessionContext() {
    	// Without an explicit context this returns EPMProductSessionContext, which startServices
    	// then uses to decide which providers to create.
    	if (this.prodContext == null) {
    		return EPMProductSessionContext.getContext();
    	}
    	return this.prodContext;
    }
    
    public void setProductSessionContext(String context) {
    	// Applies only in a fusion environment, matching case-insensitively: "fin_gl" selects the
    	// GL context and "bi_sp" the SP context. Any other value, or a non-fusion environment,
    	// leaves the current context unchanged.
    	if (RegistryManager.getInstance().isFusionEnviornment()) {
	    	if ("FIN_GL".equalsIgnoreCase(context)) {
	    		this.prodContext = GLProductSessionContext.getContext();
	    	} else if ("BI_SP".equalsIgnoreCase(context)) {
	    		this.prodContext = SPProductSessionContext.getContext();
	    	}    
    	}
    }
    
    /**
     * @see com.brinera.calcmgr.interfaces.IUserContext.hasRole().
     */
    public boolean hasRole(String applicabilityStr) {
    	return getSecurity().hasRole(applicabilityStr);
    }

    public int getProductId(String productName) {
    	// Returns 0 when no product matches the name; UnauthorizedSessionException from
    	// getProducts still propagates.
    	Product[] products = getProducts();
    	for (Product product : products) {
    		if (product.isProduct(productName))
    			return product.getId();
    	}
    	return 0;
    }
    
    public boolean isFusionMode() {
        // Fixed when the instance was constructed.
        return bFusionMode;
    }
}
