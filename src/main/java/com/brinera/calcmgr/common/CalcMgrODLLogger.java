package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.ICalcMgrLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;

import oracle.core.ojdl.logging.ODLHandler;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.core.ojdl.logging.ODLLogger;
import oracle.dms.context.ExecutionContext;

/**
 * Wrapper for ODL logging
 * 
 */
public class CalcMgrODLLogger implements ICalcMgrLogger {

	// constants
	private static String SOURCE_CLASS_KEY_NAME = "SRC_CLASS";
	private static String ORACLE_PREFIX = "oracle.bi.bifndnepm.";
	private static String HYPERION_PREFIX = "com.brinera.";
	private static String DEFAULT_PREFIX = "oracle.bi.bifndnepm.calcmgr.";

	private String moduleId;
	private String propertyResourceBundleName;
	private static ResourceBundle resourceBundle;

	/**
	 * Logger instance
	 */
	private ODLLogger logger;

	private HashMap<String, String> attributeMap;

	/**
	 * Constructor with logger name and resource bundle
	 * 
	 * @param loggerName
	 * @param propertyResourceBundleName
	 */
	public CalcMgrODLLogger(String loggerName, String propertyResourceBundleName) {
		// Logger names are moved under ORACLE_PREFIX, so "com.brinera.calcmgr.Foo" becomes
		// "oracle.bi.bifndnepm.calcmgr.Foo". replace removes every occurrence of the prefix, not
		// only a leading one. A null loggerName throws NullPointerException.
		loggerName = ORACLE_PREFIX + loggerName.replace(HYPERION_PREFIX, "");
		logger = ODLLogger.getODLLogger(loggerName, propertyResourceBundleName);
		// The source class attribute holds the rewritten name, not the one passed in. Only
		// logWarnMsg(String, Throwable) sends this attribute with a message.
		this.setSourceClass(loggerName);
	}

	/**
	 * get the module id
	 * 
	 * @return moduleId
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * set the module id
	 * 
	 * @param moduleId
	 */
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Return the ResourceBundle of this Logger instance.
	 * 
	 * @return ResourceBundle the message resource bundle for this Logger.
	 */
	public ResourceBundle getResourceBundle() {
		return logger.getResourceBundle();
	}

	/**
	 * Set the resource bundle for this logger
	 * 
	 * @param propertyResourceBundleName
	 */
	public void setResourceBundle(String propertyResourceBundleName) {
		// This writes the static bundle, so the change applies to every instance and to the static
		// getMessage helpers. Each ODL logger keeps its own bundle. getBundle throws
		// MissingResourceException when the name is not found.
		CalcMgrODLLogger.resourceBundle = ResourceBundle.getBundle(propertyResourceBundleName);
	}

	/**
	 * Return the property resource bundle name
	 * 
	 * @return propertyResourceBundleName
	 */
	public String getPropertyResourceBundleName() {
		return propertyResourceBundleName;
	}

	/**
	 * Set the property resource bundle name
	 * 
	 * @param propertyResourceBundleName
	 */
	public void setPropertyResourceBundleName(String propertyResourceBundleName) {
		this.propertyResourceBundleName = propertyResourceBundleName;
	}

	/**
	 * Return the ODL logger instance
	 * 
	 * @return logger
	 */
	public ODLLogger getLogger() {
		return logger;
	}

	/**
	 * Set the logger instance for this wrapper
	 * 
	 * @param loggerName
	 * @param propertyResourceBundleName
	 */
	public void setLogger(String loggerName, String propertyResourceBundleName) {
		// The name is rewritten the same way as in the constructor. The source class attribute is
		// not updated here.
		logger = ODLLogger.getODLLogger(ORACLE_PREFIX + loggerName.replace(HYPERION_PREFIX, ""), propertyResourceBundleName);
	}

	/**
	 * Set the ODL handler for this logger
	 * 
	 * @param handler
	 */
	public void setODLHandler(ODLHandler handler) {
		// A null handler is ignored. Each call adds a handler instead of replacing earlier ones.
		if (handler != null) {
			logger.addHandler(handler);
		}
	}

	/**
	 * Set the source class
	 * 
	 * @param sourceClass
	 */
	public void setSourceClass(Class<?> sourceClass) {
		this.setSourceClass(sourceClass.getName());
	}

	/**
	 * Set the source class
	 * 
	 * @param sourceClassName
	 */
	public void setSourceClass(String sourceClassName) {
		// The map is created lazily and shared by both setSourceClass overloads. Repeated calls
		// overwrite the single SRC_CLASS entry.
		if (this.attributeMap == null) {
			this.attributeMap = new HashMap<String, String>();
		}

		this.attributeMap.put(CalcMgrODLLogger.SOURCE_CLASS_KEY_NAME, sourceClassName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#setDebug()
	 */
	public void setDebug() {
		logger.setLevel(Level.FINER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#setWarning()
	 */
	public void setWarning() {
		logger.setLevel(ODLLevel.WARNING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#setInfo()
	 */
	public void setInfo() {
		logger.setLevel(Level.INFO);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#setError()
	 */
	public void setError() {
		logger.setLevel(ODLLevel.ERROR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#severe(java.lang.String)
	 */
	public void severe(String msg) {
		this.log(Level.SEVERE, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#severe(java.lang.String,
	 * java.lang.Object)
	 */
	public void severe(String msg, Object params) {
		this.log(Level.SEVERE, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#severe(java.lang.Throwable)
	 */
	public void severe(Throwable t) {
		this.logStackTrace(Level.SEVERE, t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#warning(java.lang.String)
	 */
	public void warning(String msg) {
		this.log(ODLLevel.WARNING, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#warning(java.lang.String,
	 * java.lang.Object)
	 */
	public void warning(String msg, Object params) {
		this.log(ODLLevel.WARNING, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#warning(java.lang.Throwable)
	 */
	public void warning(Throwable t) {
		if (t != null) {
			this.logStackTrace(ODLLevel.WARNING, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#info(java.lang.String,
	 * java.lang.Object)
	 */
	public void info(String msg, Object params) {
		this.log(Level.INFO, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#info(java.lang.Throwable)
	 */
	public void info(Throwable t) {
		if (t != null) {
			this.logStackTrace(Level.INFO, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#config(java.lang.String,
	 * java.lang.Object)
	 */
	public void config(String msg, Object params) {
		this.log(Level.CONFIG, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#config(java.lang.Throwable)
	 */
	public void config(Throwable t) {
		if (t != null) {
			this.logStackTrace(Level.CONFIG, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#debug(java.lang.String)
	 */
	public void debug(String msg) {
		this.log(Level.FINER, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#debug(java.lang.String,
	 * java.lang.Object)
	 */
	public void debug(String msg, Object params) {
		this.log(Level.FINER, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#debug(java.lang.Throwable)
	 */
	public void debug(Throwable t) {
		if (t != null) {
			this.logStackTrace(Level.FINER, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#trace(java.lang.String)
	 */
	public void trace(String msg) {
		this.log(ODLLevel.TRACE, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#trace(java.lang.String,
	 * java.lang.Object)
	 */
	public void trace(String msg, Object params) {
		this.log(ODLLevel.TRACE, msg, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#trace(java.lang.Throwable)
	 */
	public void trace(Throwable t) {
		if (t != null) {
			this.logStackTrace(ODLLevel.TRACE, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logStackTrace(java.lang.Throwable
	 * )
	 */
	public void logStackTrace(Throwable thrown) {
		this.logStackTrace(ODLLevel.WARNING, thrown);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logStackTrace(java.lang.String,
	 * java.lang.Throwable)
	 */
	public void logStackTrace(String msg, Throwable thrown) {
		// The message goes through getMessage, so it may be a bundle key. An unknown key is logged
		// as given.
		this.logStackTrace(ODLLevel.WARNING, getMessage(msg), thrown);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#logSevereMsg(java.lang.String
	 * )
	 */
	public void logSevereMsg(String msg) {
		// msg is passed in both positions. Unlike severe(), this skips the isLoggable check and
		// the bundle lookup.
		logger.log(ODLLevel.INCIDENT_ERROR, msg, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#logInfoMsg(java.lang.String)
	 */
	public void logInfoMsg(String msg) {
		logger.log(Level.INFO, msg, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logConfigMsg(java.lang.String)
	 */
	public void logConfigMsg(String msg) {
		logger.log(Level.CONFIG, msg, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logInfoMsg(java.lang.Throwable)
	 */
	public void logInfoMsg(Throwable t) {
		if (t != null) {
			logger.log(Level.INFO, t.getLocalizedMessage(), t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#logWarnMsg(java.lang.String)
	 */
	public void logWarnMsg(String msg) {
		logger.log(ODLLevel.WARNING, msg, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logWarnMsg(java.lang.String,
	 * java.lang.Throwable)
	 */
	public void logWarnMsg(String msg, Throwable t) {
		logger.log(ODLLevel.WARNING, msg, msg, null, this.attributeMap, t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logDebugMsg(java.lang.String)
	 */
	public void logDebugMsg(String msg) {
		// There is no isLoggable check and no bundle lookup here, unlike debug(String).
		logger.log(Level.FINER, msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinera.calcmgr.interfaces.ICalcMgrLogger#logTraceMsg(java.lang.String)
	 */
	public void logTraceMsg(String msg) {
		logger.log(ODLLevel.TRACE, msg);
	}

	/**
	 * Check whether the logger is enabled for the given level
	 * 
	 * @param level
	 * @return boolean true if loggable
	 */
	public boolean isEnabledFor(Level level) {
		return logger.isLoggable(level);
	}

	/**
	 * Get the message for the given key from this logger's resource bundle
	 * 
	 * @param key
	 * @return message
	 */
	public String getResourceMessage(String key) {
		return this.getResourceMessage(key, null);
	}

	/**
	 * Get the message for the given key and arguments from this logger's resource bundle
	 * 
	 * @param key
	 * @param arguments
	 * @return message
	 */
	public String getResourceMessage(String key, Object arguments) {
		// This uses the ODL logger's bundle. If that is null, the shared static bundle is used
		// instead.
		return getResourceMessage(logger.getResourceBundle(), key, arguments);
	}

	/**
	 * Get the resource message for the given key
	 * 
	 * @param key
	 * @return message
	 */
	static public String getMessage(String key) {
		return getResourceMessage(null, key, null);
	}

	/**
	 * Get the resource message for the given key
	 * 
	 * @param key
	 * @param arguments
	 * @return message
	 */
	static public String getMessage(String key, Object arguments) {
		return getResourceMessage(null, key, arguments);
	}

	/**
	 * Get the resource message for the given key and resource bundle
	 * 
	 * @param bundle
	 *            the resource bundle
	 * @param key
	 *            the message key
	 * @return message
	 */
	static public String getMessage(ResourceBundle bundle, String key) {
		return getResourceMessage(bundle, key, null);
	}

	/**
	 * Get the resource message for the given key, resource bundle and message arguments
	 * 
	 * @param key
	 *            the message key
	 * @param arguments
	 *            the mesage arguments
	 * @return message after replacing message arguments
	 */
	static public String getResourceMessage(ResourceBundle bundle, String key, Object arguments) {
		// A null bundle falls back to the static one set by setResourceBundle. If that is also
		// null, the key itself is returned.
		if (bundle == null) {
			bundle = CalcMgrODLLogger.resourceBundle;
		}

		if (bundle != null) {
			try {
				String message = bundle.getString(key);

				if (arguments != null) {
					// An object array is spread over the placeholders: pattern "x={0}, y={1}" with
					// new Object[]{1, 2} gives "x=1, y=2". Any other object fills only {0}. A
					// primitive array fails the cast and the key is returned.
					if (arguments.getClass().isArray()) {
						message = MessageFormat.format(message, (Object[]) arguments);
					}
					else {
						message = MessageFormat.format(message, arguments);
					}
				}

				return message;
			}
			catch (Throwable t) {
				// A missing key, a null key or a bad pattern returns the key instead of throwing.
				return key;
			}
		}
		else {
			return key;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#getExecutionID()
	 */
	public String getExecutionID() {
		ExecutionContext ctx = ExecutionContext.get();
		// The string from wrap is the form that setExecutionID passes back to
		// ExecutionContext.unwrap.
		return ctx.wrap();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#getExecutionKey()
	 */
	public Object getExecutionKey() {
		return "ECID-Context";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#setExecutionID(java.lang.
	 * String)
	 */
	public void setExecutionID(String ecid) {
		ExecutionContext.unwrap(ecid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isWarningEnabled()
	 */
	public boolean isWarningEnabled() {
		return logger.isLoggable(ODLLevel.WARNING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isInfoEnabled()
	 */
	public boolean isInfoEnabled() {
		return logger.isLoggable(ODLLevel.NOTIFICATION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isConfigEnabled()
	 */
	public boolean isConfigEnabled() {
		return logger.isLoggable(Level.CONFIG);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isTraceEnabled()
	 */
	public boolean isTraceEnabled() {
		return logger.isLoggable(ODLLevel.TRACE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ICalcMgrLogger#isArgumentEnabled()
	 */
	public boolean isArgumentEnabled() {
		// Arguments are gated on FINEST, one step below debug's FINER, so setDebug alone does not
		// enable them.
		return logger.isLoggable(Level.FINEST);
	}

	// private methods
	private void log(Level level, String msg) {
		// The level is checked first, so the bundle lookup is skipped for disabled levels. msg is
		// passed first and its resolved text second.
		if (logger.isLoggable(level)) {
			logger.log(level, msg, getMessage(msg));
		}
	}

	private void log(Level level, String msg, Object params) {
		if (logger.isLoggable(level)) {
			if (params != null) {
				// An object array is passed through as the parameter list. A single object is
				// wrapped in a one-element array and fills only {0}.
				if (params.getClass().isArray()) {
					logger.log(level, msg, getMessage(msg), (Object[]) params);
				}
				else {
					logger.log(level, msg, getMessage(msg), new Object[] { params });
				}
			}
			else {
				logger.log(level, msg, getMessage(msg));
			}
		}
	}

	private void logStackTrace(Level level, Throwable thrown) {
		if (thrown != null) {
			this.logStackTrace(level, thrown.getLocalizedMessage(), thrown);
		}
	}

	/**
	 * There is no null check here; every caller filters out null throwables first.
	 */
	private void logStackTrace(Level level, String msg, Throwable thrown) {
		logger.log(level, msg, thrown);
	}

	/**
	 * Set the logging root name and level
	 * 
	 * @param name
	 * @param level
	 */
	public static void setLoggingLevel(String name, String level) {
		try {
			// The name is appended to DEFAULT_PREFIX, so "rules" becomes
			// "oracle.bi.bifndnepm.calcmgr.rules". Level.parse accepts level names or integer
			// values. An unrecognised or null level throws, the exception is swallowed, and the
			// level stays unchanged.
			name = DEFAULT_PREFIX + name;
			ODLLogger logger = ODLLogger.getODLLogger(name);

			if (logger != null) {
				Level logLevel = Level.parse(level);
				logger.setLevel(logLevel);
			}

		}
		catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Get the logging level for given logger name
	 * 
	 * @param name
	 * @return String logging level, "" if not found
	 */
	public static String getLoggingLevel(String name) {
		try {
			name = DEFAULT_PREFIX + name;
			ODLLogger logger = ODLLogger.getODLLogger(name);

			// A logger that inherits its level returns null from getLevel. The resulting exception
			// is caught, so "" is returned for that case too.
			return logger == null ? "" : logger.getLevel().toString();
		}
		catch (Throwable t) {
			return "";
		}
	}
}
