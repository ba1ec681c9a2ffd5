/*
 * Keeps one cached value per ProviderKey in a concurrent map, usually an array of applications
 * whose databases and dimensions the set methods fill in place. Entries are created by register or
 * setApplications, counted through CachedObject, and dropped by remove when a CachedObject
 * expires, which releases the applications or provider they held. Lookups go through
 * getObjectArray and findApplication and give null whenever the key, entry or application is
 * absent. A management bean registered at class load reports the entry count and a text dump of
 * the cached applications.
 */
package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.common.mbeans.MetadataCacheMXBean;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.provider.ProviderKey;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataCache {

	protected static CalcMgrLogger logger = CalcMgrLogger.getLogger(MetadataCache.class.getName());

    private static ConcurrentHashMap<ProviderKey, CachedObject<Object>> cache =
    	new ConcurrentHashMap<ProviderKey, CachedObject<Object>>();

    public static final String MBEAN_NAME = "MetaCache"; 
    static {
        // Runs once when the class loads; both methods read the live map, so each result reflects
        // the moment of the call.
        MBeansManager.getInstance().registerMBean (MBEAN_NAME, new MetadataCacheMXBean() {
    	public int getCachedCount () {
    		return cache.size();
    	}

    	public String getState() {
    		StringBuilder b = new StringBuilder();
    		MetadataCache.getCurrentState(b);
    		return b.toString();
    	}

    	});
	}

    /**
     * The cast works because setApplications stores the IApplication[] itself, and the (Object[])
     * cast there does not change its runtime type. A missing key, or an entry made by register
     * that has no value yet, gives null.
     */
    public static IApplication[] getApplications (ProviderKey key) {
    	return (IApplication[]) getObjectArray (key);
    }

    public static void setApplications (ProviderKey key, IApplication[] applications) {

        logger.entering ();
        try {
            CachedObject<Object> cObject = cache.get (key);
            // A missing entry gets a new CachedObject with count 1; an existing one, such as one
            // made by register with a null value, keeps its count and only has its value replaced.
            if (cObject == null) {
                // Cache was released
                cache.put (key, new CachedObject<Object> (
            		key,
            		(Object[]) applications
            	));
            }
        	else cObject.setObject (applications);
        } finally {logger.exiting ();}
    }

    public static void setPlanTypes (ProviderKey key, IApplication application, IDatabase[] planTypes) {

        logger.entering ();
        try {
            IApplication app = findApplication (
            	getApplications (key), application
            );

            // The cached application is changed in place; if the key or the application is not
            // cached, the plan types are dropped without notice.
            if (app != null) app.setDatabases (planTypes);
        } finally {logger.exiting ();}
    }

    private static IApplication findApplication (IApplication[] apps, IApplication application) {

        logger.entering ();
        try {
            // A key with no cached array yields null rather than a search.
            if (apps == null) return null;

            IApplication app = (IApplication)Util.findObject (
            	apps, application
            );

            if (app == null) return null;
            else return app;
        } finally {logger.exiting ();}
    }

    public static void setApplicationDimensions (
    	ProviderKey key, IApplication application, IDimension[] dimensions) {

        logger.entering ();
        try {
            IApplication app = findApplication (
            	getApplications (key), application
            );

            if (app != null) {
            	app.setDimensions (dimensions);
            	// For HFM applications the passed application is also handed to Util.copyMap
            	// together with the cached one.
            	if (app.isHFM()) Util.copyMap (application, app);
            }
        } finally {logger.exiting ();}
    }

    public static void setDatabaseDimensions (
    	ProviderKey key, IApplication application, IDatabase database, IDimension[] dimensions) {

        logger.entering ();
        try {
            IApplication app = findApplication (
            	getApplications (key), application
            );

            if (app == null) return;

            // Any Throwable while searching or setting is swallowed, so the dimensions are then
            // simply not stored.
            try {
                IDatabase pt = (IDatabase)Util.findObject (app.getDatabases(), database);
                if (pt != null) pt.setDimensions (dimensions);
            } catch (Throwable t) {}
        } finally {logger.exiting ();}
    }

    public static IApplication getCachedApplication (ProviderKey key, IApplication application) {

        logger.entering ();
        try {
            return findApplication (getApplications(key), application);
        } finally {logger.exiting ();}
    }

    public static IDatabase getCachedDatabase (ProviderKey key, IDatabase database) {

        logger.entering ();
        try {
            // The database is found through its own application, so that application must already
            // be cached under key; a failed search gives null.
            IApplication application = findApplication (
            	getApplications(key), database.getApplication()
            );

            if (application == null) return null;

            try {
                return (IDatabase)Util.findObject (
                	application.getDatabases(), (Object)database
                );
            } catch (Throwable t) {return null;}
        } finally {logger.exiting ();}
    }

    /**
	 * Registers a provider with this cache.  This method should be called for each new provider 
	 * that is created.  By default, a new provider is given a reference count of 1.  If the provider
	 * already exists then this method simple increments the reference count by 1.  This can be
	 * used by different pieces of code to AddRef the count and the provider will indicate to the
	 * cache how many logical references are outstanding.  A provider only becomes eligible for
	 * expiry once its reference count reaches 0.
	 */
    public static void register (ProviderKey key) {

    	CachedObject<Object> cObject;
        logger.entering ();
        try {
            // Check to see if already registered
            cObject = cache.get (key);
            if (cObject != null) cObject.incrementUsage();
            else {
                // Starts with a null value and count 1; setApplications fills the value later.
                CachedObject<Object> created = new CachedObject<Object> (key, null);
                // putIfAbsent settles a race: if another thread stored an entry after the get
                // above, that entry is counted up and created is discarded.
                cObject = cache.putIfAbsent (key, created);
                if (cObject != null) cObject.incrementUsage();
                else {
                    cObject = created;
                    if (logger.isDebugEnabled())
                    	CalcManagerTraceMessages.trace (logger, 200, key);
                }
            }
            if (logger.isDebugEnabled()) {
            	CalcManagerTraceMessages.trace (logger, 201,
            		new Object[] {key, String.valueOf(cObject.getReferenceCount())}
            	);
            }
        } finally {logger.exiting ();}
    }

    public static void unregister (ProviderKey key) {

    	CachedObject<Object> cObject;
        logger.entering ();
        try {
            cObject = cache.get (key);
            if (cObject != null) {
                // The entry stays in the map; at count 0 decrementUsage only calls timeStamp, and
                // removal happens later through expired.
                cObject.decrementUsage();
                if (logger.isDebugEnabled()) {
                	CalcManagerTraceMessages.trace (logger, 202,
                		new Object[] {key, String.valueOf(cObject.getReferenceCount())}
                	);
                }
            } else if (logger.isDebugEnabled()) {
            	// Unregistering an unknown key is only traced.
            	CalcManagerTraceMessages.trace (logger, 203, key);
            }
        } finally {logger.exiting ();}
    }

    /**
     * Package-private; CachedObject.expired calls it after a timeout.
     */
    static void remove (ProviderKey key) {

        logger.entering ();
        try {
            Object obj;
            try {
                // The entry leaves the map before anything is released, so new lookups stop
                // finding it. Each application is released and its slot nulled; a Throwable from
                // release ends the loop and is swallowed, while the trace in finally still runs.
                CachedObject<Object> removed = cache.remove (key);
                obj = (removed != null) ? removed.getObject() : null;
                if (obj instanceof IApplication[]) {
                	IApplication[] applications = (IApplication[])obj;
                    for (int i=0; i < applications.length; i++) {
                    	applications[i].release();
                    	applications[i] = null;
                    }
                } else if (obj instanceof IProvider) {
                	((IProvider)obj).release();
                }
            } catch (Throwable t) {
            } finally {
            	if (logger.isDebugEnabled())
            		CalcManagerTraceMessages.trace (logger, 204, key);
            }
        } finally {logger.exiting ();}
    }

    private static Object[] getObjectArray (Object key) {

        logger.entering ();
        try {
            // ConcurrentHashMap.get throws NullPointerException on a null key, so null is returned
            // first.
            if (key == null) return null;
    
            CachedObject<Object> cObject = cache.get (key);
            if (cObject == null) return null;
            return (Object[])cObject.getObject();
        } finally {logger.exiting ();}
    }
    
	/**
	 * stream is passed unchanged to StreamWriter.writeln and IApplication.getCurrentState. Any
	 * Throwable ends the dump without notice, so output may be partial. Example: one key with 3
	 * applications writes the count line, 3 indented blocks each followed by a blank line, then
	 * two blank lines.
	 */
	public static void getCurrentState (Object stream) {

		try {
			StreamWriter.writeln (stream, "Metadata Cache:" + cache.size());
            for (Iterator<ProviderKey> it = cache.keySet().iterator(); it.hasNext();) {
            	ProviderKey key = it.next();
    			// The key set iterator is weakly consistent, so an entry removed after its key was
    			// read makes get return null; the resulting exception ends the dump.
    			IApplication[] apps = (IApplication[]) cache.get(key).getObject();
    			if (apps != null) {
        			StreamWriter.writeln (stream, "  Applications cached for " + key + " is " + apps.length);
        			for (IApplication app : apps) {
        				app.getCurrentState (stream, "    ");
        				StreamWriter.writeln(stream, "");
        				
        			}
        		}
    			
            }
            StreamWriter.writeln (stream, "");
            StreamWriter.writeln (stream, "");
		} catch (Throwable t) {
		}
	}
}
