/*
 * Resolves database connection settings lazily into a private Properties keyed under "DB.", taking
 * them from a properties resource or, failing that, from a registry lookup, unless setDBProperties
 * supplies them first. Every public getter calls initialize and throws ConfigurationException with
 * code EPMCAL-00012 when no source could be read. Timeout and maximum connections fall back to
 * ConfigurationManager and then to built-in defaults. loadDriver registers the configured JDBC
 * driver class with DriverManager unless a driver of that class is already present.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.excp.ConfigurationException;

import java.io.InputStream;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Central place for managing database configuration details.
 * 
 * 
 */
public final class DBConfiguration {

    public static final String SQLSERVER_STR = "SQLSERVER";
    public static final String ORACLE_STR = "ORACLE";
    public static final String DB2_STR = "DB2";
    public static final String MYSQL_STR = "MYSQL";
    /**
     * Numeric codes expected in DB.dbtype; getDatabaseType returns 0 when the key is absent.
     */
    public static final int INVALID_DB = 0;
    public static final int SQLSERVER = 1;
    public static final int ORACLE = 2;
    public static final int DB2 = 3;
    public static final int MYSQL = 4;
    public static final int MAX_CONN_DEFAULT = 20;
    /**
     * Used, as a string, when neither store has DB.timeout.
     */
    public static final int JDBC_TIMEOUT_DEFAULT = 15000;
   
    public static final String DBTYPE = "DB.dbtype";	
    public static final String DBDRIVER = "DB.driverclass";
    public static final String DBURL = "DB.url";
    public static final String DBUSER = "DB.user";
    public static final String DBPWD = "DB.password";
    public static final String DATASOURCE = "DB.datasource";
    public static final String DBMAXCONN = "DB.maxconn";
    public static final String DBTIMEOUT = "DB.timeout";
    
	/**
	 * True once a source has loaded or setDBProperties was called; reset to false when initialize
	 * finds no source, so the next call retries.
	 */
	private static boolean initialized = false;
	private static final String calcMgrConfigFile = "CalcManagerServer.properties";
	
	/**
	 * stores the properties under the "DB" namespace
	 * The properties start with the DB entries such as DB.url..etc
	 */
	private static Properties dbProperties = new Properties();		
    /**
     * ConfigurationManager.getDefaultPoolName returns this value.
     */
    private static String defaultPoolName = "DefaultPool";

	private DBConfiguration() {		
	}	

	/**
	 * A missing resource returns false without logging, so the registry is tried next; load adds
	 * to any keys already present.
	 */
	private static synchronized boolean loadCustomFile() {
		try {			
            URL configFile = ResourceUtils.getResoure(calcMgrConfigFile);
            if (configFile == null) {
            	return false;
            }
            GenericLogger.println(CalcManagerTraceMessages.getMessage(261,configFile.toString()));
            
            InputStream in = configFile.openStream();
            dbProperties.load(in); 
            FileUtils.close(in);       
            // print calls getters that call initialize; this works because initialize has already
            // set the flag, so they do not re-enter the loading.
            print();
            return true;
		} catch (Throwable e) {
			GenericLogger.getLogger().logStackTrace(e);
			return false;
		}
	}
		
	/**
	 * Sets the flag directly, so a later initialize skips both the file and the registry.
	 */
	public static void setDBProperties(Properties properties) {
		dbProperties.putAll(properties);
		initialized = true;
	}
	
	private static boolean readFromRegistry() {
		try {
			// Hands dbProperties to the registry lookup; a false result skips printing and makes
			// initialize fail unless the file loaded.
			if (!RegistryManager.getInstance().getDBConfig(dbProperties)) {
				return false;
			}
			print();
			GenericLogger.println(CalcManagerTraceMessages.getMessage(291));			
		} catch (Throwable e) {
			GenericLogger.getLogger().logStackTrace(e);
			return false;
		}		
		return true;
	}
	

	public static synchronized boolean initialize() {
		// Setting the flag before loading keeps print's getter calls from recursing into the
		// loaders. If both sources fail, the flag is cleared and every later getter retries both,
		// each time throwing EPMCAL-00012 on failure.
		if (initialized) {
			return true;
		}
		//initialized			
		initialized = true;
		//Note. order is important.,
		if (loadCustomFile()) {
			initialized = true;
			return true;
		}
		//registry
		if (readFromRegistry()) {
			initialized = true;
			return true;
		}
		GenericLogger.printResource("EPMCAL-00012"); //$NON-NLS-1$
		initialized = false;
		return false;
	}
	
	public static String getPoolName() {
		return defaultPoolName;
	}
	
	
	/**
	 * Dynamically register the driver class.
	 */
	private static void registerDriver(String driver) throws Exception {
		// Checks before creating the driver and again before registering, because another thread
		// may have registered the same class in between.
		if (!driverExists(driver)) {
			Driver d = (Driver) Class.forName(driver).newInstance();
			//there is a possibility for multiple threads to call this method.
			if (!driverExists(driver)) {
				DriverManager.registerDriver(d);
			}
		}
	}
	
	private static boolean driverExists(String driver) {		
		Enumeration<Driver> en=DriverManager.getDrivers();		
		while(en.hasMoreElements()){				
			Driver dr=en.nextElement();  
			// Matches the exact class name only.
			if(driver.equals(dr.getClass().getName())) {				
				return true;
			}
		}
		return false;
	}	
	
	public static String getJDBCTimeout() {
		// Example: with no DB.timeout in either store the result is "15000"; a value in
		// dbProperties wins over one in ConfigurationManager.
		if (initialize()) {
			String timeout = dbProperties.getProperty(DBTIMEOUT);
			if (Util.isEmpty(timeout)) {
				timeout = ConfigurationManager.getProperty(DBTIMEOUT, String.valueOf(JDBC_TIMEOUT_DEFAULT));
			}
			return timeout;
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}		
	}
	
	public static String getUser() {
		if (initialize()) {
			return dbProperties.getProperty(DBUSER);
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}
	}
	
	public static String getPassword() {			
		if (initialize()) {
			return dbProperties.getProperty(DBPWD);
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}			
	}
	
	public static String getDataSource() {			
		if (initialize()) {
			return dbProperties.getProperty(DATASOURCE);
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}			
	}
	
	public static String getEncryptedPassword() {			
		if (initialize()) {
			// Reads the same DB.password entry as getPassword.
			return dbProperties.getProperty("DB.password");
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}			
	}
	
	
	
	public static String getMaxConnections() {
		if (initialize()) {
			String maxConn = dbProperties.getProperty(DBMAXCONN);
			if (Util.isEmpty(maxConn)) {
				// Same fallback order as getJDBCTimeout; with neither set the result is "20".
				maxConn = ConfigurationManager.getProperty(DBMAXCONN, String.valueOf(MAX_CONN_DEFAULT));
			}			
			return maxConn;
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}
	}
	
	public static void loadDriver() throws Exception {						
		if (initialize()) {
			String driver = dbProperties.getProperty(DBDRIVER);
			// A missing or empty driver class is skipped without error.
			if (!Util.isEmpty(driver)) {
				registerDriver(driver);
			}
		}
		else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}
	}	
	
	public static int getDatabaseType() {
        if (initialize()) {
        	return PropertyUtil.getIntProperty(dbProperties,DBTYPE, 0);        	
        } else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}		
	}
	
	
	

	public static String getDBURL() {						
		if (initialize()) {
			return dbProperties.getProperty(DBURL);
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}
	}
	
	private static String getDriveClass() {		
		if (initialize()) {			
			return dbProperties.getProperty(DBDRIVER);
		} else {
			throw new ConfigurationException("EPMCAL-00012"); //$NON-NLS-1$
		}
	}
	
	private static void print() {
		// Does nothing unless debug logging is on.
		if (DefaultLogger.isDebug()) {
			CalcManagerTraceMessages.trace(DefaultLogger.getLogger(), 77, 
					new Object[] {getDriveClass(), getDBURL(), getUser(), getDataSource()});
		}
	}	

	public static synchronized boolean isInitialized() {
		// Calling this triggers initialization; any exception it throws is reported as false.
		try {
			initialize();
			return initialized;
		} catch (Throwable t) {			
			return false;
		}		
	}	
}
