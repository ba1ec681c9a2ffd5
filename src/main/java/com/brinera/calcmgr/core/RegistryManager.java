/*
 * Resolves the service URLs, server lists, database settings and mode flags the calc manager
 * needs, usually by reading a configuration property first and falling back to the shared
 * registry. One instance is created lazily by getInstance under a lock, or installed by
 * setRegistryInstance; its constructor connects to the registry and registers itself for
 * configuration changes, as an MBean and for shutdown. Most URL getters cache their result in
 * instance fields, but in fusion mode they skip the cache, and several return null outright.
 * getWebAppUrl is the common registry walk behind most URLs. After shutDown the registry is gone,
 * so getters that test it return null, false or an empty result.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.mbeans.CalcRegistry;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.interfaces.IPropertyChangeListener;
import com.brinera.calcmgr.interfaces.IRegistry;
import com.brinera.calcmgr.interfaces.IShutdown;
import com.brinera.calcmgr.security.CSSAuthenticate;
import com.brinera.css.common.configuration.CSSConfigurationException;
import com.brinera.hit.registry.Cluster;
import com.brinera.hit.registry.Component;
import com.brinera.hit.registry.ComponentType;
import com.brinera.hit.registry.DBType;
import com.brinera.hit.registry.DBTypeComponent;
import com.brinera.hit.registry.DatabaseComponent;
import com.brinera.hit.registry.ESSBaseServerComponent;
import com.brinera.hit.registry.LogicalWebAppComponent;
import com.brinera.hit.registry.ProductComponent;
import com.brinera.hit.registry.Registry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * Name: RegistryManager.java
 *
 * Description: RegistryManager class provide access to all the registry to fetch to all the servers(EPMA,WORKSPACE,PLANNING,HFM,ESSBASE) and database connections etc. 
 *
 */
public final class RegistryManager implements IRegistry, IShutdown, IPropertyChangeListener {
    /**
     * Property names read from each ESSBASE_SERVER component by getEssbaseURLs and
     * getEssbaseClusterURLs to choose between the plain agent port and the SSL port.
     */
    protected static final String AGENT_PORT_NUMBER = "agent_PortNumber";
    protected static final String AGENT_SSL_PORT_NUMBER = "agent_sslPortNumber";
    protected static final String AGENT_SECURE_MODE = "EnableSecureMode";
    protected static final String AGENT_CLEARMODE = "EnableClearMode";    
    /**
     * Appended after the SSL port number, so a secure server entry reads host:port:secure, for
     * example host:6423:secure.
     */
    protected static final String AGENT_SECUREKEY = ":secure";
    /**
     * Path suffixes that getPlanningServerUrl, getHFMServerUrl and getHFMScriptUrl add to a base
     * URL when it does not already end with them.
     */
    protected static final String PLANNING_SERVELET = "servlet/HspAppManagerServlet";
    protected static final String HFM_SERVELET = "EIE/EIEListener.asp";
    public  static final String HFM_SCRIPT_SERVELT = "calcman/convxmltovbs.asp";
    /**
     * getEssbaseAPSUrl adds JAPI to the provider services URL. APS_CONTEXT is instead joined with
     * a cluster name to build a failover entry in the server lists.
     */
    protected static final String JAPI = "/JAPI";
    protected static final String APS_CONTEXT = "/Essbase?clusterName=";
    public static final String hfm = "hfm";
	protected static final String MODE = "mode";
	protected static final String WSDLLOCATION = "WSDLLOCATION";
	protected static final String SPWSDLLOCATION = "SP_WSDLLOCATION";
	/**
	 * Property that updateCalcVersion writes on each logical web app of the calc manager product.
	 */
	protected static final String DISPLAY_VERSION = "displayVersion";
    protected static final String FUSIONMODE="FUSIONAPPS";
    /**
     * FUSION or NONFUSION, and CONFIGFILE or REGISTRY, are the two parameters of the message
     * printed when isFusionEnviornment first decides the mode.
     */
    protected static final String FUSION = "Fusion";
    protected static final String NONFUSION = "Non Fusion";
    protected static final String CONFIGFILE = "Configuration File";
    protected static final String REGISTRY = "Registry";
    /**
     * Properties on the database component that name the data source; the JNDI value is used as
     * given, while the plain one gets a "jdbc/" prefix.
     */
    protected static final String CALC_DATASOURCE_JNDI_PROP = "calcDatasourceJNDI";
    protected static final String CALC_DATASOURCE_PROP = "calcDatasource";
    
    /**
     * Cluster property; a value equal to FAIL_OVER, ignoring case, turns a whole cluster into one
     * provider-services entry instead of a direct server entry.
     */
    protected static final String PROP_CLUSTER_TYPE = "clusterType";
    protected static final String FAIL_OVER = "FailOver";
    protected static final String STAND_ALONE = "StandAlone";
    
    /**
     * Database component property giving a driver class; it is used only when the first DB_TYPE
     * child has no JDBC driver of its own.
     */
    protected static final String JDBC_DRIVER = "dbJDBCDriverProperty";
    
    /**
     * Copied unchanged into DB.maxconn, and TIME_OUT into DB.timeout, by getDBConfig when the
     * registry holds them.
     */
    protected static final String MAX_CONN = "maxconn";
    
    protected static final String TIME_OUT = "timeout";
    
    /**
     * Read from the shared services product in isCloudEnviornment, but only when CLOUD_ENABLED in
     * configuration is not true.
     */
    protected static final String CLOUDMODE = "cloudMode";
    protected static final String CSS_TRUSTED_SERVICES_KEY = "CSSTrustedServiceKey";
    /**
     * Used both as a configuration key and as a calc manager product property; see isBindowsMode,
     * setBindowsMode and setADFMode.
     */
    protected static final String BINDOWSMODE = "BINDOWS_ENABLED";
    /*
     * Guards access to the singleton instance
     */
    private static Object LOCK = new Object();
    /**
     * The singleton that getInstance returns; after setRegistryInstance it may be any IRegistry,
     * not only this class.
     */
    protected static IRegistry manager = null;
    /*
     * EPM registry 
     */
    protected Registry registry = null;
    /*
     * Environment Flag 
     */
    protected Boolean fusionMode = null;
    /*
     * Cached WSDL locations and server URLs
     */
	protected String sp_wsdlLocation = null;
	/**
	 * Each field is null until its getter first resolves it. An empty string is cached for
	 * "disabled" by the EPMA, planning and HFM getters, and by the WSDL getters when nothing is
	 * found; it is then returned without a new lookup.
	 */
	protected String wsdlLocation = null;
	protected String dimServerURL = null;
    protected String epmaURL = null;
    protected String planningURL = null;
    protected String hfmURL = null;
    protected String wrkSpaceURL = null;
    protected String apsURL = null;
    protected String hfmScriptURL = null;
    /**
     * Cached results of getEssbaseURLs and getEssbaseClusterURLs, stored only outside fusion mode.
     */
    protected String[] essbaseURLS = null;
    protected String[] essbaseClusterURLS = null;
    /**
     * Null means undecided. isCloudEnviornment computes it lazily, and propertyChanged or
     * propertyRemoved on CLOUD_ENABLED set it or reset it to null.
     */
    protected Boolean cloudMode = null;
    /**
     * Becomes false for good after the reflective server-count call fails once, so
     * getNumberofEPMServersAvailable then returns -1 without trying again.
     */
    protected Boolean epmServersAPI = Boolean.TRUE;

    /**
     * Replaces the singleton under the same lock getInstance uses. Passing null makes the next
     * getInstance build a new RegistryManager.
     */
    public static void setRegistryInstance(IRegistry registryInstance) {
        synchronized (LOCK) {
            manager = registryInstance;
        }
    }

    /**
     * Holding LOCK for both the null check and the assignment keeps two threads from creating two
     * instances on the first call.
     */
    public static IRegistry getInstance() {
        synchronized (LOCK) {
            if (manager == null) {
                manager = new RegistryManager();
            }
            return manager;
        }
    }

    /**
     * RegistryManager constructor logs  errors thrown during initialization.
     */
    protected RegistryManager() {
        // Any failure is logged and swallowed, and the steps after it are skipped. A registry
        // failure, for example, leaves registry null and the listener, MBean and shutdown hook
        // unregistered, so getters that test registry return null or false.
        try {
            registry = Registry.getInstance();
            ConfigurationManager.addListener(this);
            MBeansManager.getInstance().registerMBean( "CalcRegistry", new CalcRegistry());
            ShutdownManager.add( this);
        } catch (Throwable e) {
            GenericLogger.logStackTrace(e);
            GenericLogger.printResource("EPMCAL-00029");
        }
    }
    
    /**
     * getCalcManagerUrl retrieves the calc manager url from
     * the registry via the Registry api.
     *
     * @return String
     */
    @Override
    public String getCalcManagerUrl() {
        try {
            if (registry == null) {
                return null;
            }
            // Not cached, unlike the other URL getters, so each call walks the registry again.
            return getWebAppUrl(ComponentType.CALC_MANAGER_PRODUCT,ComponentType.CALC_WEBAPP);
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        }
    }
    /**
     * getWorkspaceUrl is here to allow for easier and less
     * typo prone access to the registry. 
     * 
     * @return String
     */
    @Override
    public String getWorkspaceUrl() {
        // Outside fusion mode the first resolved URL is kept in wrkSpaceURL. In fusion mode the
        // registry is read on every call and the field is left unchanged.
        if (!isFusionEnviornment() && wrkSpaceURL != null ) return wrkSpaceURL;
		try {
			if (registry == null) return null;
            if(!isFusionEnviornment())return  wrkSpaceURL = getWebAppUrl(ComponentType.WORKSPACE,ComponentType.WORKSPACE_WEBAPP);
            else return getWebAppUrl(ComponentType.WORKSPACE,ComponentType.WORKSPACE_WEBAPP);
        }
		catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        }finally{
            // Prints the cached field rather than the return value, so a fusion-mode result is not
            // printed.
            if(wrkSpaceURL!=null) GenericLogger.println("Workspace:"+wrkSpaceURL);
        }
    }
    
    /**
     * getDimensionServerUrl is here to allow for easier and less
     * typo prone access to the registry. 
     * 
     * @return String
     */
    @Override
    public String getDimensionServerUrl() {
        // Fusion mode gives null before the cache or configuration is consulted.
        if(isFusionEnviornment())
            return null;
		if (dimServerURL != null) return dimServerURL;
        try {
		    // The configuration value DIMSERVER_URL wins over the registry; errors from the
		    // registry fallback are swallowed, which leaves the field null and unresolved.
		    dimServerURL = ConfigurationManager.getProperty("DIMSERVER_URL");
		    if (dimServerURL == null) {
		        try {
		            dimServerURL =  getWebAppUrl(ComponentType.EPMA_PRODUCT, ComponentType.DIMENSION_SERVER_WEBSERVICE);
                }catch (Throwable t) {
                }
		    }
		    // A slash is added before caching, so a value of base is stored and returned as base/.
		    // A null result stays uncached, and the next call looks again.
		    if (dimServerURL != null && !dimServerURL.endsWith("/"))
		        dimServerURL = dimServerURL + "/";
		    return dimServerURL;
		} catch (Throwable t) {
          	GenericLogger.logStackTrace(t);
            return null;
        } finally {
        	if(dimServerURL != null)
        		CalcManagerTraceMessages.trace(1, dimServerURL);
        }
    }
    
    /**
     * getEPMAUrl is here to allow for easier and less
     * typo prone access to the registry.
     *
     * @return String
     */
    @Override
    public String getEPMAServerUrl() {
        if(isFusionEnviornment())
            return null;
		if (epmaURL != null) return epmaURL;
        
        try {
            epmaURL = ConfigurationManager.getProperty("EPMA_URL");
            // The value disabled, in any case, caches an empty string, so later calls return "" at
            // once without reading configuration or registry again.
            if(Util.compare( epmaURL, "disabled", true)) {
            	epmaURL = "";
                return "";
            }
            if(epmaURL == null) {
                try {
                    epmaURL = getWebAppUrl(ComponentType.EPMA_PRODUCT, ComponentType.EPMA_WEB_APP);
                }catch (Throwable t) {
                }
            }
            // When neither configuration nor registry gives a URL, null is returned; with the
            // field still null, the next call repeats the lookup.
            if(Util.isEmpty( epmaURL)) {
                return null;
            }
            if (!epmaURL.endsWith("/")) {
                epmaURL = epmaURL + "/";
            }
            return epmaURL;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        } finally {
        	if(epmaURL != null)
        		CalcManagerTraceMessages.trace(2, epmaURL);
        }
    }
    
    /**
     * getPlanningServerUrl is here to allow for easier and less
     * typo prone access to the registry. The registry url is
     * extended with the planning servlet path.
     * 
     * @return String
     */
    @Override
    public String getPlanningServerUrl() {
    	if(isFusionEnviornment())
    		return null;
		if (planningURL != null) return planningURL;
        try {
            planningURL = ConfigurationManager.getProperty("PLANNING_SERVER_URL");
            if(Util.compare( planningURL, "disabled", true)) {
            	planningURL = "";
                return "";
            }
            // A configured non-empty value is returned and cached exactly as given, without the
            // servlet path; only a registry value is extended.
            if(!Util.isEmpty( planningURL)) {
                return planningURL;
            }
            planningURL = getWebAppUrl(ComponentType.PLANNING_PRODUCT, ComponentType.PLANNING_WEBAPP);
            // For example a registry value base becomes base/servlet/HspAppManagerServlet, while a
            // value already ending in PLANNING_SERVELET is kept as is.
            if(!Util.isEmpty( planningURL) && !planningURL.endsWith(PLANNING_SERVELET)) {
                if (!planningURL.endsWith("/")) {
                    planningURL = planningURL + "/";
                }
                planningURL = planningURL + PLANNING_SERVELET;
            }
            return planningURL;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        } finally {
        	if(planningURL != null)
        		CalcManagerTraceMessages.trace(3, planningURL);
        }
    }
    
    /**
     * getHFMServerUrl is here to allow for easier and less
     * typo prone access to the registry. The registry url is
     * extended with the HFM listener path.
     * 
     * @return String
     */
    @Override
    public String getHFMServerUrl() {
    	if(isFusionEnviornment())
    		return null;
		if (hfmURL != null) return hfmURL;
        try {
            hfmURL = ConfigurationManager.getProperty("HFM_SERVER_URL");
            if(Util.compare( hfmURL, "disabled", true)) {
            	hfmURL = "";
                return "";
            }
            // As with planning, a configured value is used unchanged and only a registry value
            // gets the listener path; registry errors are ignored and leave null.
            if(Util.isEmpty(hfmURL)) {
                try {
                    hfmURL = getWebAppUrl(ComponentType.FINANCIAL_MANAGEMENT_PRODUCT, ComponentType.FINANCIAL_MANAGEMENT_WEB_APP);
                }catch (Throwable t) {
                }
                // For example a registry value base becomes base/EIE/EIEListener.asp.
                // getWSHFMProductUrl depends on this suffix to recover the base.
                if (!Util.isEmpty(hfmURL) && !hfmURL.endsWith(HFM_SERVELET)) {
                    if (!hfmURL.endsWith("/")) {
                        hfmURL = hfmURL + "/";
                    }
                    hfmURL = hfmURL + HFM_SERVELET;
                }
             }
            return hfmURL;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        } finally {
        	if(hfmURL != null)
        		CalcManagerTraceMessages.trace(4, hfmURL);
        }
    }

/**
 * getEssbaseAPSUrl is here to allow for easier and less
 * typo prone access to the registry. Since APS is part 
 * of essbase, we just take it from the registry.
 * 
 * @return String
 */
@Override
public String getEssbaseAPSUrl() {
	// In fusion mode the cached value is neither read nor written, so the registry is consulted on
	// every call.
	boolean isFusion = isFusionEnviornment();
    try {
		if (!isFusion && apsURL != null) return apsURL;
        String tmpApsURL= null;
        try {
            tmpApsURL = getWebAppUrl(ComponentType.ESSBASE_PRODUCT, ComponentType.PROVIDER_SERVICES_WEB_APP);
            }catch (Throwable t) {
        }
        // For example base becomes base/JAPI. No slash is inserted here, unlike the other
        // suffixing getters, and a value already ending in JAPI is kept.
        if (tmpApsURL != null && !tmpApsURL.endsWith(JAPI)) {
            tmpApsURL = tmpApsURL + JAPI;
        }
        if (!isFusion) apsURL = tmpApsURL;
        return tmpApsURL;
    } catch (Throwable t) {
      	GenericLogger.logStackTrace(t);
        return null;
    } finally {
    	// Traces the cached field, so a fusion-mode result is not traced.
    	if(apsURL != null)
    		CalcManagerTraceMessages.trace(5, apsURL);
    }
}

    /**
     * getWebAppUrl method gets the url for the passed
     * in web application component.
     *
     * @param product product
     * @param compType compType
     * @return String
     */
    protected String getWebAppUrl(ComponentType product,ComponentType compType) {
        // Looks up the product, scans its LOGICAL_WEB_APP children in order, and returns the URL
        // of the first logical web app that has at least one child of compType. Children that are
        // not LogicalWebAppComponent are skipped. It returns null when the registry, product or
        // match is missing, and also on any error, after logging it.
        try {
	        if (registry != null) {
	            ProductComponent prodComp = (ProductComponent)registry.lookupComponent(product);
	            if(prodComp != null) {
	                List logicalComps = prodComp.getChildren(ComponentType.LOGICAL_WEB_APP);
	                for (int j = 0; j < logicalComps.size(); j++) {
                        if(logicalComps.get(j) instanceof LogicalWebAppComponent) {
	                        LogicalWebAppComponent logWebAppComp = (LogicalWebAppComponent)logicalComps.get(j);
	
							if (logWebAppComp != null) {
			                    List webApps = logWebAppComp.getChildren(compType);
			                        if (webApps.size() > 0) {
			                            return logWebAppComp.getUrl().toString();
			                        }
			                    }
			               }
	                }
	            }
	        }
	        return null;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        }
    }

    /**
     * isCalcClustered checks whether more than one calc manager
     * web application is registered.
     *
     * @return boolean
     */
    @Override
	public boolean isCalcClustered() {
        // Reports clustering when the calc manager product has more than one logical web app, or
        // when a single one holds more than one CALC_WEBAPP child; one logical app with two web
        // apps, for example, gives true.
        try {
            if (registry != null) {
                ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
                if(prodComp != null) {
                    List logicalComps = prodComp.getChildren(ComponentType.LOGICAL_WEB_APP);
                    if(Util.isEmpty( logicalComps))return false;
                    if(logicalComps.size()>1)
                        return true; 
                    for (int j = 0; j < logicalComps.size(); j++) {
                        LogicalWebAppComponent logWebAppComp = (LogicalWebAppComponent)logicalComps.get(j);   
                        if (logWebAppComp != null) {
			                    List webApps = logWebAppComp.getChildren(ComponentType.CALC_WEBAPP);
			                        if (webApps.size() > 1) {
			                            return true;
			                        }
			               }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return false;
        }
    }

    
    /**
     * getHFMScriptUrl is here to allow for easier and less 
     * typo prone access to the registry. getHFMScriptUrl gets 
     * first the url for Oracle's HFM script and if that is not 
     * defined in the system, it returns the url based off the services 
     * HFM url.
     * 
     * @return String
     */
    @Override
    public String getHFMScriptUrl() {
    	// The configuration value HFM_SCRIPT_URL comes first; otherwise the base is derived from
    	// the HFM server URL through getWSHFMProductUrl.
    	if (isFusionEnviornment()) return null;
		if (hfmScriptURL != null) return hfmScriptURL;
        try {                  
            hfmScriptURL = ConfigurationManager.getProperty("HFM_SCRIPT_URL");
            if(hfmScriptURL == null){
            	hfmScriptURL = getWSHFMProductUrl();
            }
            if(hfmScriptURL == null) return null;
            // For example the base base/ becomes base/calcman/convxmltovbs.asp. A value that
            // already ends in HFM_SCRIPT_SERVELT is returned unchanged, and a null base gives null
            // without caching.
            if (hfmScriptURL.endsWith(HFM_SCRIPT_SERVELT)) return hfmScriptURL;
            if (!hfmScriptURL.endsWith("/"))
            	hfmScriptURL = hfmScriptURL + "/";
            hfmScriptURL = hfmScriptURL + HFM_SCRIPT_SERVELT;
            return hfmScriptURL;
        } catch(Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        } finally {
        	if(hfmScriptURL != null)
        		CalcManagerTraceMessages.trace(21, hfmScriptURL);
        }
    }
    
    /**
     * Cuts the listener path off getHFMServerUrl's result, so base/EIE/EIEListener.asp yields
     * base/. It returns null when that URL is empty or lacks the suffix, as with a configured
     * HFM_SERVER_URL written without the listener path.
     */
    protected String getWSHFMProductUrl() {
        try{
            String hfmUrl = getHFMServerUrl();
            if (Util.isEmpty(hfmUrl) || !hfmUrl.endsWith(RegistryManager.HFM_SERVELET)) return null;
           return hfmUrl.substring(0, hfmUrl.indexOf(RegistryManager.HFM_SERVELET));
        }catch(Throwable t){ 
              GenericLogger.logStackTrace(t);
              return null;
        }
    }
    
    /**
     * getCalcProduct method gets the calc manager
     * product component from the registry.
     *
     * @return ProductComponent 
     */
    protected ProductComponent getCalcProduct()  throws Exception{
    	return getProduct(ComponentType.CALC_MANAGER_PRODUCT);
    }

    /**
     * getProduct method gets the product component 
     * of the given type from the registry.
     *
     * @param component component
     * @return ProductComponent 
     */
    protected ProductComponent getProduct(ComponentType component)  throws Exception{
    	// Returns null without a registry; exceptions from the lookup propagate to the caller.
    	if(registry != null) 
    		return (ProductComponent)registry.lookupComponent(component);
    	return null;
    }
 
    /**
     * Any failure gives null, which getDBConfig takes as the cue to try the CALC_WEBAPP component
     * instead.
     */
    protected DatabaseComponent getDatabaseConnection() {
        try {  
        	return getDatabaseConnection(getCalcProduct());
        }catch(Throwable e) {
            return null;
        }
    }
    
    
    /**
     * When several DATABASE_CONN children exist, only the first is used.
     */
    protected DatabaseComponent getDatabaseConnection(ProductComponent prod) throws Exception {
        if(prod == null) {
            return null;
        }
        List dbComps = prod.getChildren(ComponentType.DATABASE_CONN);
        if(!Util.isEmpty( dbComps)) {
            return (DatabaseComponent)dbComps.get(0);
        }
        return null;
    }
    


		
    /**
     * getDBConfig method populates the given Properties with the
     * database connection settings from the registry.
     *
     * @return boolean
     */   
	@Override
	public boolean getDBConfig(Properties prop) {
		try {
			// The method returns false when there is no registry, no connection or an error, and
			// true once settings are copied, even if no key was set.
			if (registry == null) return false;
			// The calc manager product's connection is tried first; the first DATABASE_CONN child
			// of the CALC_WEBAPP component is the fallback.
			DatabaseComponent dbComp = getDatabaseConnection();
			if(dbComp == null) {
	            Component calcmgrComp = registry.lookupComponent(ComponentType.CALC_WEBAPP);
	            if(calcmgrComp == null) return false;
	            List list = calcmgrComp.getChildren(ComponentType.DATABASE_CONN);
	            if(Util.isEmpty( list)) return false;
	            if(list.get(0) instanceof DatabaseComponent) {
	            	dbComp =(DatabaseComponent) list.get(0);
	            }else {
                	return false;
				}
	        }
			// The DISABLE_DATASOURCE system property sets the default, and the configuration
			// property of the same name overrides it; when the result is true, DB.datasource is
			// not set.
			boolean disableDS = PropertyUtil.getBooleanProperty(System.getProperty("DISABLE_DATASOURCE"), false);
			if(!ConfigurationManager.getProperty("DISABLE_DATASOURCE", disableDS)) {
				String datasource  = dbComp.getPropertyValue(CALC_DATASOURCE_JNDI_PROP);
				// For example, with no JNDI name and calcDatasource set to calcDS, the entry
				// becomes DB.datasource=jdbc/calcDS.
				if(Util.isEmpty( datasource)) {
					datasource = dbComp.getPropertyValue(CALC_DATASOURCE_PROP);
					if(!Util.isEmpty( datasource)) datasource = "jdbc/"+datasource;							
				}
				if(!Util.isEmpty( datasource))prop.setProperty("DB.datasource",datasource);
			}
			DBType dbType = dbComp.getDbType();
			if(dbType != null) {
				// The numeric codes are MS_SQL_SERVER 1, ORACLE 2, IBM_DB2 3 and MYSQL 4; any
				// other type leaves DB.dbtype unset.
				if(DBType.MS_SQL_SERVER.equals(dbType))prop.setProperty("DB.dbtype",String.valueOf(1));
				else if(DBType.ORACLE.equals(dbType))prop.setProperty("DB.dbtype",String.valueOf(2));
				else if(DBType.IBM_DB2.equals(dbType))prop.setProperty("DB.dbtype",String.valueOf(3));
				else if(DBType.MYSQL.equals(dbType))prop.setProperty("DB.dbtype",String.valueOf(4));
			}
			String dbUser = dbComp.getUserName();
			String dbPwd = dbComp.getPassword();
			String dbjdbc = dbComp.getJdbcUrl();
			String driver = dbComp.getPropertyValue(JDBC_DRIVER);
			String maxConn = dbComp.getPropertyValue(MAX_CONN);
			String timeOut = dbComp.getPropertyValue(TIME_OUT);
			//get the jdbc driver from db types
			List<DBTypeComponent> dbComps = dbComp.getChildren(ComponentType.DB_TYPE);
			if(dbComps != null && !dbComps.isEmpty()) {
				DBTypeComponent dbComp1 = dbComps.get(0);
				String jdbcDriver = dbComp1.getJDBCDriver();
				if (!Util.isEmpty(jdbcDriver))driver = jdbcDriver;
			}
			// Null values are skipped because Properties rejects null values; keys the caller
			// already put in prop then keep their previous values.
			if (dbjdbc != null)prop.setProperty("DB.url",dbjdbc);
			if (dbUser != null)prop.setProperty("DB.user",dbUser);
			if (dbPwd != null)prop.setProperty("DB.password",dbPwd);
			if (driver != null)prop.setProperty("DB.driverclass",driver);
			if (maxConn != null)prop.setProperty("DB.maxconn",maxConn);
			if (timeOut != null)prop.setProperty("DB.timeout",timeOut);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * This method sets the fusion environment flag
	 */
	@Override
	public void setFusionEnviornment(boolean enable) {
		// Takes effect over the lookup in isFusionEnviornment, because that method only computes
		// the mode while fusionMode is null.
		fusionMode = (enable) ? Boolean.TRUE: Boolean.FALSE;
	}
    /**
     * getEssbaseURLs is here to allow for easier and less
     * typo prone access to the registry. Since Essbase is
     * a clustered product it doesn't return a webApp url,
     * it returns all of the essbase servers.
     *
     * @return String[]
     */
    @Override
    public String[] getEssbaseURLs() {
    	boolean isFusion = isFusionEnviornment();
        
        // Outside fusion mode a cached array is returned without any lookup; fusion mode always
        // recomputes.
        if(!isFusion && this.essbaseURLS != null) return this.essbaseURLS;
        // Without a registry the result is an empty array, even when ESSBASE_SERVER_URL is
        // configured.
        if(registry == null) return Util.EMPTY_STRINGS;
        String[] essbaseURLS = null;
        try {
            
            String essUrls = ConfigurationManager.getProperty("ESSBASE_SERVER_URL");
            // On this path the local array is still null, so the finally block stores null and
            // nothing is cached; the property is read again on the next call.
            if(Util.compare( essUrls,"disabled",true)) return Util.EMPTY_STRINGS;
            boolean bDisableFailOver = ConfigurationManager.getProperty("DISABLE_ESSBASE_FAILOVER", false);
            List<String> list = new ArrayList<String>();
            try {
                // The configured list is split on ";" and used as is, so "a;b;;c" gives a, b and
                // c, because StringTokenizer drops empty pieces.
                if(essUrls!=null){
                    StringTokenizer tokenizer = new StringTokenizer(essUrls,";");
                    while (tokenizer.hasMoreElements())list.add(tokenizer.nextToken());
                    essbaseURLS = list.toArray(new String[list.size()]);
                }else{
                    ProductComponent essbaseProduct = getProduct(ComponentType.ESSBASE_PRODUCT);
                    if (essbaseProduct != null) {
                        List clusterChildren = essbaseProduct.getChildren(ComponentType.CLUSTER);
                        if (clusterChildren != null){
                            int size = clusterChildren.size();
                            for (int i = 0; i < size; i++) {
                                Cluster myCluster = (Cluster)clusterChildren.get(i);
                                String clusterType = myCluster.getPropertyValue(PROP_CLUSTER_TYPE);
                                String apsURL;
                                // A failover cluster, when failover is not disabled and a provider
                                // services URL exists, becomes one entry such as
                                // base/Essbase?clusterName=C1. The raw web app URL is used here,
                                // without the JAPI suffix. Otherwise the cluster's servers are
                                // listed directly.
                                if (!bDisableFailOver && FAIL_OVER.equalsIgnoreCase(clusterType) && !Util.isEmpty(apsURL = getWebAppUrl(ComponentType.ESSBASE_PRODUCT, ComponentType.PROVIDER_SERVICES_WEB_APP))) {
                                    String url = apsURL + APS_CONTEXT +  myCluster.getName();
                                    list.add(url);
                                } else {
                                    List essbaseServers = myCluster.getChildren(ComponentType.ESSBASE_SERVER);
                                    for (int j = 0; j < essbaseServers.size(); j++) {
                                        if(essbaseServers.get(j) instanceof ESSBaseServerComponent){
                                            ESSBaseServerComponent comp = (ESSBaseServerComponent)essbaseServers.get(j);
                                            String host = comp.getHost().getHostName();
                                            String portNumber = comp.getPropertyValue(AGENT_PORT_NUMBER);
                                            String secure = comp.getPropertyValue(AGENT_SECURE_MODE);
                                            String clearMode = comp.getPropertyValue(AGENT_CLEARMODE);
                                            // We will run in secure mode if secure mode is T and clear mode is F
                                            if (!Util.isEmpty(clearMode) && !clearMode.equalsIgnoreCase("true")) {
                                                if(!Util.isEmpty(secure) && secure.equalsIgnoreCase("true")) 
                                                    portNumber = comp.getPropertyValue(AGENT_SSL_PORT_NUMBER)+AGENT_SECUREKEY;
                                            }
                                            // Servers missing a host or port are skipped. The
                                            // break after the first add means each cluster adds at
                                            // most one direct entry, taken from its first complete
                                            // server.
                                            if(!Util.isEmpty(host)&&!Util.isEmpty(portNumber)) {
                                                try{
                                                    if(!Util.isEmpty(portNumber)) {
                                                        list.add(host+":"+portNumber);
                                                    }                            
                                                    else {
                                                        list.add(host);
                                                    }
                                                    break; 
                                                }catch(Throwable t) {
                                                    CalcManagerTraceMessages.trace(14, new Object[]{host,portNumber});
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The array is built only when the product exists; with no product the
                        // method returns null, not an empty array.
                        essbaseURLS = list.toArray(new String[list.size()]);
                    }
                }
            }finally {
                // Clearing the list does not touch the returned array, which toArray already
                // copied.
                list.clear();
            }
            return essbaseURLS;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return Util.EMPTY_STRINGS;
        } finally {
        	// The field gets the local array rather than the returned value, so the empty array
        	// returned after an error is not cached.
        	if(!isFusion) {
        		this.essbaseURLS = essbaseURLS;
        		if(this.essbaseURLS != null)
            		CalcManagerTraceMessages.trace(6, Util.arryToString(this.essbaseURLS, null));
        	}
        }
    }
    /**
     * getEssbaseClusterURLs returns all of the essbase servers,
     * each followed by the name of its cluster.
     *
     * @return String[]
     */
    @Override
    public String[] getEssbaseClusterURLs() {
    	// Resolves servers the same way as getEssbaseURLs but adds each entry as a pair, URL then
    	// cluster name, for example host:1423, C1, base/Essbase?clusterName=C2, C2. A configured
    	// ESSBASE_SERVER_URL list is returned as bare tokens with no names.
    	boolean isFusion = isFusionEnviornment();
        
        if(!isFusion && this.essbaseClusterURLS != null) return this.essbaseClusterURLS;
        if(registry == null) return Util.EMPTY_STRINGS;
        String[] essbaseURLS = null;
        try {
            
            String essUrls = ConfigurationManager.getProperty("ESSBASE_SERVER_URL");
            if(Util.compare( essUrls,"disabled",true)) return Util.EMPTY_STRINGS;
            boolean bDisableFailOver = ConfigurationManager.getProperty("DISABLE_ESSBASE_FAILOVER", false);
            List<String> list = new ArrayList<String>();
            try {
                if(essUrls!=null){
                    StringTokenizer tokenizer = new StringTokenizer(essUrls,";");
                    while (tokenizer.hasMoreElements())list.add(tokenizer.nextToken());
                    essbaseURLS = list.toArray(new String[list.size()]);
                }else{
                    ProductComponent essbaseProduct = getProduct(ComponentType.ESSBASE_PRODUCT);
                    if (essbaseProduct != null) {
                        List clusterChildren = essbaseProduct.getChildren(ComponentType.CLUSTER);
                        if (clusterChildren != null){
                            int size = clusterChildren.size();
                            for (int i = 0; i < size; i++) {
                                Cluster myCluster = (Cluster)clusterChildren.get(i);
                                String clusterType = myCluster.getPropertyValue(PROP_CLUSTER_TYPE);
                                String apsURL;
                                if (!bDisableFailOver && FAIL_OVER.equalsIgnoreCase(clusterType) && !Util.isEmpty(apsURL = getWebAppUrl(ComponentType.ESSBASE_PRODUCT, ComponentType.PROVIDER_SERVICES_WEB_APP))) {
                                    String url = apsURL + APS_CONTEXT +  myCluster.getName();
                                    list.add(url);
                                    list.add(myCluster.getName());
                                } else {
                                    List essbaseServers = myCluster.getChildren(ComponentType.ESSBASE_SERVER);
                                    for (int j = 0; j < essbaseServers.size(); j++) {
                                        if(essbaseServers.get(j) instanceof ESSBaseServerComponent){
                                            ESSBaseServerComponent comp = (ESSBaseServerComponent)essbaseServers.get(j);
                                            String host = comp.getHost().getHostName();
                                            String portNumber = comp.getPropertyValue(AGENT_PORT_NUMBER);
                                            String secure = comp.getPropertyValue(AGENT_SECURE_MODE);
                                            String clearMode = comp.getPropertyValue(AGENT_CLEARMODE);
                                            // We will run in secure mode if secure mode is T and clear mode is F
                                            if (!Util.isEmpty(clearMode) && !clearMode.equalsIgnoreCase("true")) {
                                                if(!Util.isEmpty(secure) && secure.equalsIgnoreCase("true")) 
                                                    portNumber = comp.getPropertyValue(AGENT_SSL_PORT_NUMBER)+AGENT_SECUREKEY;
                                            }
                                            if(!Util.isEmpty(host)&&!Util.isEmpty(portNumber)) {
                                                try{
                                                    if(!Util.isEmpty(portNumber)) {
                                                        list.add(host+":"+portNumber);
                                                        list.add(myCluster.getName());
                                                    }                            
                                                    else {
                                                        list.add(host);
                                                        list.add(myCluster.getName());
                                                    }
                                                    break; 
                                                }catch(Throwable t) {
                                                    CalcManagerTraceMessages.trace(14, new Object[]{host,portNumber});
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        essbaseURLS = list.toArray(new String[list.size()]);
                    }
                }
            }finally {
                list.clear();
            }
            return essbaseURLS;
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return Util.EMPTY_STRINGS;
        } finally {
        	if(!isFusion) {
        		// Uses the same trace id, 6, as getEssbaseURLs.
        		this.essbaseClusterURLS = essbaseURLS;
        		if(this.essbaseClusterURLS != null)
            		CalcManagerTraceMessages.trace(6, Util.arryToString(this.essbaseClusterURLS, null));
        	}
        }
    }
    
    @Override
    public boolean isCloudEnviornment() {
    	// FALSE is stored before the lookup. If the lookup throws, the exception still reaches
    	// this caller, but later calls return false until a CLOUD_ENABLED change resets the field.
    	if(cloudMode == null) {
    		cloudMode = Boolean.FALSE;
	    	try {
                String mode =  ConfigurationManager.getProperty("CLOUD_ENABLED");
                if(!PropertyUtil.getBooleanProperty(mode, false)){
                	/*
                	 * Check from the registry if cloud is not enabled in the configuration
                	 */
    	    		ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.SHARED_SERVICES_PRODUCT);
    	    		mode = prodComp.getPropertyValue(CLOUDMODE);
    	    		if(PropertyUtil.getBooleanProperty(mode, false))cloudMode = Boolean.TRUE;
                }else cloudMode = Boolean.TRUE;
            }catch(Throwable e) {
    			throw e;
    		}
    	}
   	    if(cloudMode!= null)return cloudMode.booleanValue();
        return false;
    }
    
    /**
     * 
     * This method determines the fusion environment flag from the
     * configuration file or, if not set there, from the registry
     */
    @Override
    public boolean isFusionEnviornment() {
    	// A FUSION_ENABLED entry in configuration decides, and any value that does not parse as
    	// true means false; only when it is absent is CSSAuthenticate asked.
    	if(fusionMode == null) {
    		boolean fromConfig = false;
    		fusionMode = Boolean.FALSE;
	    	try {
                String mode =  ConfigurationManager.getProperty("FUSION_ENABLED");
                if(mode!= null){
                    fromConfig = true;
                    if(PropertyUtil.getBooleanProperty(mode, false))fusionMode = Boolean.TRUE;
                }
                else  fusionMode = (CSSAuthenticate.isFusionMode()) ? Boolean.TRUE: Boolean.FALSE;
            }finally{
                // fusionMode was set before the try, so the message is printed even if
                // CSSAuthenticate throws; it then reports Non Fusion from the registry.
                if (fusionMode != null) {
                    Object[] params = new Object[2];
                    params[0] = (fusionMode.booleanValue()) ? FUSION : NONFUSION;
                    params[1] = (fromConfig) ? CONFIGFILE : REGISTRY;
                    System.out.println(CalcManagerTraceMessages.getMessage(13,params));
                }
           }
    	}
   	    if(fusionMode!= null)return fusionMode.booleanValue();
        return false;
    }

    @Override
    public void shutDown() {
        // Errors from closeConnection are ignored. Nulling registry makes a second call do
        // nothing, while URLs already cached in fields are still returned afterwards.
        if (registry != null) {
            CalcManagerTraceMessages.trace(62);
        	try {
        		registry.closeConnection();
        	}catch (Throwable t) {
			}
        	registry = null;
        }
    }

	@Override
	public String getSOA_WSDL_Location() {
		// Lookup order is the JVM system property, then configuration, then the calc manager
		// product property; the first non-empty value wins. Without a registry nothing is looked
		// up.
		if(registry != null) {
			if(wsdlLocation != null) return wsdlLocation;
			try{
				wsdlLocation = System.getProperty(WSDLLOCATION);
				if(Util.isEmpty(wsdlLocation)) {
					wsdlLocation = ConfigurationManager.getProperty(WSDLLOCATION);
					if(Util.isEmpty(wsdlLocation)) {
						ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
						String prpValue = prodComp.getPropertyValue(WSDLLOCATION);
						if (prpValue != null) {
							wsdlLocation = prpValue;
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Turning null into "" means the method returns a string in every case, and once registry
		// is present the empty result is cached, so later calls skip the lookup.
		if(wsdlLocation == null) wsdlLocation = "";
		CalcManagerTraceMessages.trace(79, wsdlLocation);
	    return wsdlLocation;
	}

	@Override
	public String getSP_WSDL_Location() {
		// Same order and caching as getSOA_WSDL_Location, using the key SP_WSDLLOCATION.
		if(registry != null) {
			if(this.sp_wsdlLocation!= null) return sp_wsdlLocation;
			try{
			    sp_wsdlLocation = System.getProperty(SPWSDLLOCATION);
				if(Util.isEmpty(sp_wsdlLocation)) {
					sp_wsdlLocation = ConfigurationManager.getProperty(SPWSDLLOCATION);
					if(Util.isEmpty(sp_wsdlLocation)) {
						ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
						String prpValue = prodComp.getPropertyValue(SPWSDLLOCATION);
						if (prpValue != null) {
							sp_wsdlLocation = prpValue;
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(sp_wsdlLocation == null) sp_wsdlLocation = "";
		CalcManagerTraceMessages.trace(98, sp_wsdlLocation);
	    return sp_wsdlLocation;
	}

	@Override
	public Properties getProperties() {
		// Calling each getter here also fills its cache as a side effect.
		Properties prop= new Properties();
        prop.setProperty("Fusion Mode", Boolean.toString(isFusionEnviornment())); //$NON-NLS-1$
        prop.setProperty("Calc Manager URL", Util.toString(getCalcManagerUrl())); //$NON-NLS-1$
        prop.setProperty("Dimension Server URL", Util.toString(getDimensionServerUrl())); //$NON-NLS-1$
        prop.setProperty("EPMA Server URL", Util.toString(getEPMAServerUrl())); //$NON-NLS-1$
        prop.setProperty("APS Server URL", Util.toString(getEssbaseAPSUrl())); //$NON-NLS-1$
        prop.setProperty("HFM Script URL", Util.toString(getHFMScriptUrl())); //$NON-NLS-1$
        prop.setProperty("HFM Server URL", Util.toString(getHFMServerUrl())); //$NON-NLS-1$
        prop.setProperty("Planning Server URL", Util.toString(getPlanningServerUrl())); //$NON-NLS-1$
        prop.setProperty("Workspace Server URL", Util.toString(getWorkspaceUrl())); //$NON-NLS-1$
        // The server list is joined with commas into one property value.
        prop.setProperty("Essbase Server URL", Util.arryToString(getEssbaseURLs(),"," )); //$NON-NLS-1$
        prop.setProperty("WSDL", Util.toString(getSOA_WSDL_Location())); //$NON-NLS-1$
        // Database settings come from getInstance(), the current singleton, which is this object
        // unless setRegistryInstance installed another. The password keys are removed afterwards
        // so the returned properties hold none.
        getInstance().getDBConfig(prop);
        prop.remove("password");
        prop.remove("DB.password");
		return prop;
	}
	
	@Override
	public void updateCalcVersion(String version) {
		try {
			if (registry != null) {
				// Writes the version on every LogicalWebAppComponent child and skips other child
				// types; any error is printed and swallowed.
				ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
				List logicalComps = prodComp.getChildren(ComponentType.LOGICAL_WEB_APP);
				for (Object child: logicalComps) {
					if(child instanceof LogicalWebAppComponent){
						((LogicalWebAppComponent)child).setPropertyValue(DISPLAY_VERSION, version);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void propertyChanged(String key, String value, String oldValue) {
		// An empty value clears cloudMode so the next isCloudEnviornment call recomputes it; any
		// other value is parsed as a boolean, defaulting to false.
		if("CLOUD_ENABLED".equals(key)) {
			if(Util.isEmpty(value))cloudMode = null;
			else cloudMode = (PropertyUtil.getBooleanProperty(value, false) ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	@Override
	public void propertyRemoved(String key) {
		if("CLOUD_ENABLED".equals(key))cloudMode = null;
	}
	
	@Override
	public String getTrustedServiceKey() {
		try {
			// The key comes from the separate registry manager in the com.brinera.css.registry
			// package, created with an empty map; a configuration error is printed and gives null.
			return com.brinera.css.registry.RegistryManager.getInstance(new HashMap<String, String>()).getTrustedKey1();	
		} catch (CSSConfigurationException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean isBindowsMode() {
		// A configured true wins over the registry, so setADFMode cannot turn this off while the
		// configuration says true.
		if(ConfigurationManager.getProperty(BINDOWSMODE, false))return true;
		ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
		String mode = prodComp.getPropertyValue(BINDOWSMODE);
		return PropertyUtil.getBooleanProperty(mode, false);
	}

	@Override
	public void setBindowsMode() {
		// Writes the product property that isBindowsMode reads; setADFMode writes "false" to the
		// same property.
		ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
		prodComp.setPropertyValue(BINDOWSMODE, "true");
	}

	@Override
	public void setADFMode() {
		ProductComponent prodComp = (ProductComponent)registry.lookupComponent(ComponentType.CALC_MANAGER_PRODUCT);
		prodComp.setPropertyValue(BINDOWSMODE, "false");
	}
	
	/**
	 * Returns the server count the registry reports, or -1 when it is unknown: no registry, the
	 * API flag off, a non-number result or any reflective failure. Every failure also switches
	 * epmServersAPI off.
	 */
	private int getNumberofEPMServersAvailable() {
	    if(!epmServersAPI)return -1;
	    if (registry != null) {
            Object value;
            try {
                // Looked up reflectively since the registry API may not provide this method
                value = registry.getClass().getMethod("getNumberofEPMServersAvailable", (Class<?>[])null).invoke(registry, (Object[])null);
                if(value instanceof Number) return ((Number)value).intValue();
                epmServersAPI = Boolean.FALSE;
                return -1;
            } catch (IllegalArgumentException e) {
                epmServersAPI = Boolean.FALSE;
                return -1;
            } catch (SecurityException e) {
                epmServersAPI = Boolean.FALSE;
                return -1;
            } catch (IllegalAccessException e) {
                epmServersAPI = Boolean.FALSE;
                return -1;
            } catch (InvocationTargetException e) {
                epmServersAPI = Boolean.FALSE;
                return -1;
            } catch (NoSuchMethodException e) {
                epmServersAPI = Boolean.FALSE;
                return -1;
            }
        }
	    return -1;
	}
    @Override
    public boolean needsClusterSync() {
        // Outside the cloud, sync is reported as needed every time.
        if(!isCloudEnviornment())return true;
        /*
         * Sync is needed if there is more than one EPM server
         * or the server count is unknown (-1).
         */
        int cnt = getNumberofEPMServersAvailable();
        // For example a count of 3 or -1 gives true, while 0 or 1 gives false.
        return cnt == -1 || cnt>1;
    }	
	
}
