/*
 * Holds the server-wide configuration in one shared static Properties store, filled at class load
 * from a properties resource and a version resource, then extended by addProperties, initServer
 * and setProperty. initServer merges caller properties and then, once per class load, logs the
 * whole store, starts the server class by reflection and registers a configuration MBean. The
 * typed getProperty overloads read the store with a caller default, and setProperty changes it and
 * notifies registered listeners. The string constants are the key names and output file names that
 * other code looks up here.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.common.mbeans.CalcConfig;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.interfaces.IPropertyChangeListener;

import java.io.InputStream;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Class for storing server configuration
 * 
 * 
 */
public final class ConfigurationManager {
	public static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Set once by readVerionInfo during class initialisation: the zero placeholders when the
	 * version resource is missing or fails to load, otherwise whatever it holds, which is null if
	 * a key is absent.
	 */
	private static String CALCMGR_RELEASE_VERSION;
	private static String CALCMGR_BUILD_VERSION;
	
	public static final String PRELOAD_CACHE = "PRELOAD_CACHE";
	/**
	 * Resource name read by readConfigFile when the class loads.
	 */
	private static final String CALC_CONFIG_FILE = "CalcMgrConfig.properties";	
	/**
	 * Looked up by name in initStartup, so this class has no direct reference to it.
	 */
	public static final String CALC_SERVER_CLASS = "com.brinera.calcmgr.core.CalcMgrServer";
	public static final String ENABLE_ASO_TEMPLATE_NODE = "ENABLE_ASO_TEMPLATE_NODE";
	public static final String DISABLE_SHAREDFLAG = "DISABLE_SHAREDFLAG";
	public static final String DEPLOY_XML_ON_EXPORT = "DEPLOY_XML_ON_EXPORT";
	public static final String DEBUG_RULEMAP = "DEBUG_RULEMAP";	
	public static final String VALIDATE_ASO_TEMPLATE_MEMBERS = "VALIDATE_ASO_TEMPLATE_MEMBERS";	
	public static final String SHOW_LOOPEND_LABEL = "SHOW_LOOPEND_LABEL";
	public static final String VALIDATE_IN_CALCMGR_ASO = "VALIDATE_IN_CALCMGR_ASO";
	public static final String WS_SERVER_URL = "WORKSPACE_URL";
	public static final String HFM_SCRIPT_URL = "HFM_SCRIPT_URL";
	public static final String DEBUG_ASO = "DEBUG_ASO";
	public static final String FUSION_APPID = "FUSION_APPID";
	public static final String CHECK_MISMTACH_BRACKETS = "CHECK_MISMTACH_BRACKETS";
	public static final String DIMSERVER_URL = "DIMSERVER_URL";
	public static final String EPMA_URL = "EPMA_URL";
	public static final String HFM_SERVER_URL = "HFM_SERVER_URL";
	public static final String PLAN_SERVER_URL = "PLANNING_SERVER_URL";
	public static final String ESSBASE_SERVER_URL = "ESSBASE_SERVER_URL";
	public static final String FUSION_ENABLED = "FUSION_ENABLED";
	public static final String FUSION_ROLE = "FUSION_ROLE";
	public static final String FUSION_USER = "FUSION_USER";
	public static final String FUSION_ALLLOW_LAUNCH = "FUSION_ALLLOW_LAUNCH";
	public static final String CLOUD_SHOW_ESSBASE_APPS = "CLOUD_SHOW_ESSBASE_APPS";
	public static final String METADATA_CACHE_TIMEOUT = "METADATA_CACHE_TIMEOUT";
	public static final String DISABLE_METADATA_CACHE = "DISABLE_METADATA_CACHE";
	public static final String DISABLE_FAILOVER = "DISABLE_ESSBASE_FAILOVER";
	
	
	public static final String FILTER_DIR_KEY = "FILTER_DIR";
	public static final String DEBUG_DIR_KEY = "DEBUG_DIR";	
	public static final String DEPLOY_OUT_FILENAME ="deploy_output";
	public static final String DEPLOY_STATUS_FILENAME ="deploy_status";
	public static final String IMPORT_OUT_FILENAME ="import_output";
	public static final String VALIDATE_OUT_FILENAME = "validate_output";
	public static final String VALIDATE_STATUS_FILENAME = "validate_status";
	public static final String USER_LIST_FILENAME = "userlist_output";
	public static final String SCRIPT_OUT_FILENAME = "script_output";	
	public static final String MIGRATE_OUT_FILENAME = "migrate_output";
	public static final String MIGRATE_STATUS_FILENAME = "migrate_status";
	public static final String LOAD_RULES_FILENAME = "load_rules";

	public static final String AUTO_SCRIPT_FORMAT = "AUTO_SCRIPT_FORMAT";

	public static final String USE_FILE_EXPORT = "USE_FILE_EXPORT";
	
	public static final String RESPONSE_OUT_FILENAME = "response_output";
	/**
	 * Property for calc datasource
	 */
	public static final String CALC_DATASOURCE = "CALC_DATASOURCE";
	
	public static final String USE_SETNSTRING = "USE_SETNSTRING";
	
	public static final String UNDO_OPERATIONS_MAX = "UNDO_OPERATIONS_MAX";
	
	public static final String USE_JS_PARSER = "USE_JS_PARSER";
	
	public static final String USE_HTML_RULEMAP = "USE_HTML_RULEMAP";
	
	public static final String USE_PARSER_COLORING = "USE_PARSER_COLORING";

	public static final String ENABLE_SCRIPT_COMPARE = "ENABLE_SCRIPT_COMPARE";

	public static final String SHOW_ERROR_WARNINGS = "SHOW_ERROR_WARNINGS";
	
	public static final String CLOUD_ENABLED = "CLOUD_ENABLED";
	
	public static final String DIM_UPDATE_FILENAME = "dimension_order_sparsity_output";

	public static final String IS_ASO_ENABLED_EASLIGHT = "IS_ASO_ENABLED_EASLIGHT";
	
	public static final String ESSBASE_PROVIDER_CLASS = "ESSBASE_PROVIDER_CLASS";

	public static final String NORMALIZE_IDS_ON_EXPORT = "NORMALIZE_IDS_ON_EXPORT";
	
	public static final String FORMAT_XML_ON_EXPORT = "FORMAT_XML_ON_EXPORT";
	public static final String TRANFORM_RULES_ON_EXPORT = "TRANFORM_RULES_ON_EXPORT";
	

	public static final String PAGE_SIZE = "PAGE_SIZE";	
	public static final String DISABLE_CONNECTIONPOOL = "DISABLE_CONNECTIONPOOL";
	public static final String CONNECTION_VALIDATE_TIME = "CONNECTION_VALIDATE_TIME";
	
	public static final String DB_CACHE = "DATABASE_CACHE";
	public static final String DB_CACHE_REFRESHRATE = "DATABASE_CACHE_REFRESHRATE";
	public static final String DB_CACHE_CHECKFORCOLLISSION = "DATABASE_CACHE_CHECKFORCOLLISSION";
	public static final String DB_CACHE_CLUSTER = "DATABASE_CACHE_CLUSTER";
	
	public static final String DATE_FORMAT = "DATE_FORMAT";
	public static final String TIME_FORMAT= "TIME_FORMAT";
	public static final String DISABLE_DATASOURCE = "DISABLE_DATASOURCE";
	public static final String ENABLE_FUSION_APPSONLY = "ENABLE_FUSION_APPSONLY";
	public static final String DISBALE_SCRIPT_FORMAT = "DISBALE_SCRIPT_FORMAT";

	public static final String TEMP_FILE_TIMEOUT = "TEMP_FILE_TIMEOUT";
	public static final String USELOG4J = "USELOG4J";
	
	public static final String TRACK_ELAPSED = "TRACK_ELAPSED";
	public static final String ELAPSED_MINTIME = "ELAPSED_MINTIME";
	public static final String CLEAR_CACHE_INTERVAL= "CLEAR_CACHE_INTERVAL";
	public static final String SHOW_VALIDATION_SCRIPT = "SHOW_VALIDATION_SCRIPT";
	public static final String SHOW_PLAN_ESSBASE_APPS = "SHOW_PLAN_ESSBASE_APPS";
	public static final String USE_PROXY_CONNECTION = "USE_PROXY_CONNECTION"; 
	public static final String COMPRESSION_THRESHOLD = "COMPRESSION_THRESHOLD"; 
	public static final String MINIMIZE_LOADING_MEMORY = "MINIMIZE_LOADING_MEMORY";
	public static final String CREATE_SCRIPT_RULE_DEFAULT = "CREATE_SCRIPT_RULE_DEFAULT";
	public static final String DISABLE_GL_CLUSTER_CHECK = "DISABLE_GL_CLUSTER_CHECK";
	public static final String DISABLE_JSON_COMPRESSION = "DISABLE_JSON_COMPRESSION";
	public static final String FORMAT_SCRIPT_ON_DEBUG = "FORMAT_SCRIPT_ON_DEBUG";
	
	public static final String SHOW_MAXL = "SHOW_MAXL";
	
	
	public static final String DISABLE_PROVIDERCACHE = "DISABLE_PROVIDERCACHE";
	

	public static final String STRINGBUFFERCACHE_MAX_SIZE = "STRINGBUFFERCACHE_MAX_SIZE";
	public static final String STRINGBUFFERCACHE_MAX_BUFSIZE = "STRINGBUFFERCACHE_MAX_BUFSIZE";
	
	public static final String ARRAYLISTCACHE_MAX_COUNT = "ARRAYLISTCACHE_MAX_COUNT";
	public static final String ARRAYLISTCACHE_MAX_SIZE = "ARRAYLISTCACHE_MAX_SIZE";
	
	public static final String LISTSTACKCACHE_MAX_COUNT = "LISTSTACKCACHE_MAX_COUNT";
	public static final String LISTSTACKCACHE_MAX_SIZE = "LISTSTACKCACHE_MAX_SIZE";
	
	public static final String HASHMAP_CACHE_MAX_COUNT = "HASHMAP_CACHE_MAX_COUNT";
	public static final String HASHMAP_CACHE_MAX_SIZE = "HASHMAP_CACHE_MAX_SIZE";

	public static final String ESSBASE_CDF_LOG = "ESSBASE_CDF_LOG";

	public static final String PRODUCT_CONTEXT = "PRODUCT_CONTEXT";
	public static final String CACHE_ITEM_EXPIRE_MINS = "CACHE_ITEM_EXPIRE_MINS";
	public static final String CACHE_EXPIRE_SCAN_RATE = "CACHE_EXPIRE_SCAN_RATE";

	public static final String EXPORT_OWNER = "EXPORT_OWNER";
	public static final String EXPORT_DEPENDENCY = "EXPORT_DEPENDENCY";
	public static final String EXPORT_APPLICATION = "EXPORT_APPLICATION";
	public static final String DB_TUNING_ENABLED = "DB_TUNING_ENABLED";
	public static final String DB_TUNING_MAXIMUM_USERS = "DB_TUNING_MAXIMUM_USERS";
	/**
	 * The single store every getter reads; written by the static initializer, addProperties,
	 * initServer and setProperty. Later writes override earlier ones for the same key.
	 */
	private static Properties serverConfigProps = new Properties();	
	/**
	 * Makes initStartup do its work once; it is set before the startup calls, so a failure there
	 * is not retried on a later initServer.
	 */
	private static boolean initializedStartup = false;
	/**
	 * Starts as Types.BLOB and is replaced only through setSupportsBLOB.
	 */
	private static int blobColType = Types.BLOB;
	
	/**
	 * Only setProperty notifies these; addProperties, initServer and the static load change the
	 * store silently.
	 */
	private static ArrayList<IPropertyChangeListener> listeners = new ArrayList<IPropertyChangeListener>();	
	private ConfigurationManager() {		
	}
	
	static {
		// Runs before any getter can be called, so file values are the base layer that later
		// addProperties or initServer calls override key by key.
		readConfigFile();
		readVerionInfo();
	}
	
	
	/**
	 * Loads into a temporary Properties and merges only after a complete load, so a read that
	 * fails partway leaves the shared store untouched; a missing resource or any error just leaves
	 * the file values out.
	 */
	private static void readConfigFile() {
		InputStream inp = null;
		try {
			URL configFile = ResourceUtils.getResoure(CALC_CONFIG_FILE);
			if (configFile != null) {
				inp = configFile.openStream();
				Properties prp = new Properties();
				prp.load(inp);
				serverConfigProps.putAll(prp);				
			} 
		} catch (Throwable e) {
			
		} finally {
			// Runs on every path, including when the load threw.
			FileUtils.close(inp);
		}
	}

	
	/**
	 * Looks the version resource up relative to this class, unlike readConfigFile, and swallows
	 * any failure so the placeholders remain.
	 */
	private static void readVerionInfo() {
		String version = "0.0.0.0.0", bldversion="0.0.0.0.0.0";
		try {			
			URL url = ResourceUtils.getResoure(ConfigurationManager.class, "calcmgrversion.properties");
			if (url != null) {
				Properties p = new Properties();
				p.load(url.openStream());
				bldversion = p.getProperty("buildversion");
				version = p.getProperty("version");
			} 
		} catch (Throwable t) {
			//ignore
		}
		CALCMGR_BUILD_VERSION =  bldversion;
		CALCMGR_RELEASE_VERSION = version;
		
	}
	
	
	/**
	 * Use by only server main class 
	 */
	public static synchronized boolean initServer() {
		// Passing null merges nothing and only triggers the one-time startup.
		return initServer(null);
	}
	
	/**
	 * adds the specified properties with the current one
	 */
	public static synchronized void addProperties(Properties prop) {
		// A null argument is ignored; listeners are not told about the merged keys.
		if (prop != null) {
			serverConfigProps.putAll(prop);
		}
	}
	
	/**
	 * Use by only server main class
	 * add the specified properties to the current properties
	 */
	public static synchronized boolean initServer(Properties prop) {
	    // Merges first so the startup steps and their log line see the caller's values. Returns
	    // false only when the merge or startup throws; for example a null key or value in prop
	    // makes Hashtable.putAll throw, which is logged. Returns true on repeated calls even
	    // though startup runs only once.
	    try {
		try {
		    if (prop != null) {
			serverConfigProps.putAll(prop);
		    }
		    initStartup();		    
		    return true;
		} catch (Throwable e) {
		    GenericLogger.logStackTrace(e);
		    return false;
		}
	    } catch (Throwable e) {
		throw e;
	    }
	}
	
	
	
	/**
	 * The overload is picked by the default's static type: getProperty(k, 5) uses the int form,
	 * getProperty(k, 5L) the long form, Boolean.TRUE the Boolean form. A bare null default does
	 * not compile, because both the String and Boolean forms match.
	 */
	public static String getProperty(String key, String defaultValue) {
		return PropertyUtil.getProperty(serverConfigProps, key, defaultValue);
	}
	
	
	public static boolean getProperty(String key, boolean defaultValue) {
		return PropertyUtil.getBooleanProperty(serverConfigProps, key, defaultValue);
	}
	
	
	public static Boolean getProperty(String key, Boolean defaultValue) {
		return PropertyUtil.getBooleanProperty(serverConfigProps, key, defaultValue);
	}
	
	
	public static long getProperty(String key, long defaultValue) {
		return PropertyUtil.getLongProperty(serverConfigProps, key, defaultValue);
	}
		
	public static int getProperty(String key, int defaultValue) {
		return PropertyUtil.getIntProperty(serverConfigProps, key, defaultValue);
	}

	
	
	/**
	 * not to be used in the server code
	 */
	public static String getProperty(String key) {
		// Raw lookup with no default; gives null when the key is absent.
		return serverConfigProps.getProperty(key);
	}

	/**
	 * A null value removes the key and fires propertyRemoved even if the key was absent. Otherwise
	 * propertyChanged gets the new value and the previous one, which is null for a new key.
	 * Listeners are copied to an array first, so a listener may add or remove listeners during the
	 * callback without breaking the loop.
	 */
	public static void setProperty(String key, String value) {
		if (value == null) {
			serverConfigProps.remove(key);
			if (listeners.size() > 0) {
				IPropertyChangeListener[] lists = listeners.toArray(new IPropertyChangeListener[listeners.size()]);
				for (IPropertyChangeListener list : lists){
					list.propertyRemoved(key);
				}
			}
		}
		else {
			String oldValue = serverConfigProps.getProperty(key);
			serverConfigProps.setProperty(key, value);
			if (listeners.size() > 0) {
				IPropertyChangeListener[] lists = listeners.toArray(new IPropertyChangeListener[listeners.size()]);
				for (IPropertyChangeListener list : lists){
					list.propertyChanged(key, value, oldValue);
				}
			}
		}
	}
	public static String getDefaultPoolName() {
		return DBConfiguration.getPoolName();
	}
	
	public static String[] getPropertyValues(String key) {
		// Comma is the default separator, so "a,b" gives two values.
		return getPropertyValues(key, ","); //$NON-NLS-1$
	}
	
	public static String[] getPropertyValues(String key, String delimeters) {
		String value = getProperty(key);
		// An absent key yields the shared empty array from Util, never null.
		if (value == null) {
			return Util.EMPTY_STRINGS;
		}
		return Util.split(value, delimeters);		
	}
	
	public static Iterator<Object>  getPropertyIterator() {
		// A live view: the keySet iterator of a Hashtable is fail-fast and throws
		// ConcurrentModificationException if the store changes while iterating.
		return serverConfigProps.keySet().iterator();
	}
	
	public static Enumeration<?> getPropertyEnumeration() {
		// Also live, but a Hashtable key Enumeration is not fail-fast, so changes during iteration
		// are not reported.
		return serverConfigProps.keys();
	}
	
	/**
	 * Constructs and returns the properties based on the current values.
	 * Use carefully not intended to be used by any core code.
	 */
	public static Properties getProperties() {
		// A copy, so callers can change the returned object without touching the shared store or
		// bypassing listener notification.
		Properties p = new Properties();
		p.putAll(serverConfigProps);
		return p;
	}

	private static void initStartup() {
		if (!initializedStartup) {
			// Logs the complete merged configuration before anything else starts.
			GenericLogger.println(serverConfigProps.toString());
			initializedStartup = true;
			//start the server			
			try {
				// Each startup step has its own try, so MBean registration still happens when the
				// server class is missing or its initStartup throws.
				Class<?> cl = Class.forName(CALC_SERVER_CLASS);
				// Calls the method named initStartup on the loaded class through
				// Util.invokeMethod.
				Util.invokeMethod(cl, "initStartup"); //$NON-NLS-1$
			}  catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				MBeansManager.getInstance().registerMBean("CalcConfig", new CalcConfig());
			} catch (Throwable t) {
				t.printStackTrace();				
			}
			
		}
	}
	
	
	
	public static int getBLOBColumnType() {
		return blobColType;
	}
	
	public static void setSupportsBLOB(boolean blobSupported, int blobColType) {
		// Stores the column type that getBLOBColumnType returns.
		ConfigurationManager.blobColType = blobColType;
	}
	
	public static void addListener(IPropertyChangeListener listener) {
		// ArrayList allows duplicates, so adding the same listener twice gives two notifications
		// per change; removeListener removes only the first occurrence.
		listeners.add(listener);
	}
	public static void removeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);

	}
	
	public static boolean isExportDependency() {
		// Treated as true when the key is absent.
		return getProperty(EXPORT_DEPENDENCY, true);
	}
	
	public static String getReleaseVersion() {
		return CALCMGR_RELEASE_VERSION;
	}
	
	public static String getBuildVersion() {
		return CALCMGR_BUILD_VERSION;
	}
}
