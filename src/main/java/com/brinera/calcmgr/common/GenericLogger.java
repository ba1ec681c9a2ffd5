package com.brinera.calcmgr.common;

/**
 * MAD Framework Generic Calc Manager Name Logger for Calc Manager. Each
 * individual class can have a separate logger or use this GenericLogger
 *
 * 
 */
public final class GenericLogger {
	private GenericLogger() {

	}

	// instance of CalcMgrLogger initialized with the name of the GenericLogger
	private static CalcMgrLogger logger = CalcMgrLogger.getLogger(GenericLogger.class
					.getName());

	/**
	 * Get Calc Manager Logger for this GenericLogger
	 * 
	 * 
	 * @return Calc Manager Logger
	 */
	public static CalcMgrLogger getLogger() {
		return logger;
	}

	/**
	 * Print the message to log
	 * 
	 * @param msg
	 *            Message to be printed.
	 */
	public static void println(String msg) {
		println(msg, false);
	}

	/**
	 * Print the message to log
	 * 
	 * @param msg
	 *            Message to be printed.
	 * @param logStackTrace
	 *            print stack trace, if true
	 */
	public static void println(String msg, boolean logStackTrace) {
		logger.logInfoMsg(msg);
		if (logStackTrace) {
			// A fresh Throwable records the current call stack, so the trace shows where the log
			// call came from; nothing is thrown.
			logger.logStackTrace(new Throwable());
		}
	}

	/**
	 * Print the message to log, followed by the objects in brackets
	 * 
	 * @param msg
	 *            the message to be logged
	 * @param objects
	 *            objects to be appended to the msg
	 */
	public static void println(String msg, Object[] objects) {
		println(msg, objects, false);
	}

	/**
	 * Print the message to log, followed by the objects in brackets
	 * 
	 * @param msg
	 *            the message to be logged
	 * @param objects
	 *            objects to be appended to the msg
	 * @param logStackTrace
	 *            print stack trace, if true
	 */
	public static void println(String msg, Object[] objects,
			boolean logStackTrace) {
		// A null or empty array logs nothing, not even msg.
		if (!Util.isEmpty(objects)) {
			// The cached buffer must go back through releaseBuffer, which is why it is released in
			// the finally.
			StringBuilder buf = StringBufferCache.getBuffer();
			try {
				if (msg != null) {
					buf.append(msg);
				}
				buf.append("[");
				for (int i = 0; i < objects.length; i++) {
					if (i != 0) {
						buf.append(",");
					}
					buf.append(objects[i]);
				}
				buf.append("]");
				logger.logInfoMsg(buf.toString());
			} finally {
				StringBufferCache.releaseBuffer(buf);
			}
		}
		if (logStackTrace) {
			logger.logStackTrace(new Throwable());
		}
	}

	/**
	 * Log using MESSAGE resource bundle
	 * 
	 * @param key
	 *            message key in the resource bundle
	 */
	public static void printResource(String key) {
		printResource(key, null, false);
	}

	/**
	 * Log using MESSAGE resource bundle
	 * 
	 * @param key
	 *            message key in the resource bundle
	 * @param arg
	 *            arguments to be used for formatting the message.
	 */
	public static void printResource(String key, Object arg) {
		printResource(key, arg, false);
	}

	/**
	 * Log using MESSAGE resource bundle
	 * 
	 * @param key
	 *            message key in the resource bundle
	 * @param arg
	 *            arguments to be used for formatting the message.
	 * @param logStackTrace
	 *            print stack trace, if true
	 */
	public static void printResource(String key, Object arg,
			boolean logStackTrace) {
		// arg is passed whole to the logger to format the resource message.
		logger.info(key, arg);
		if (logStackTrace) {
			logger.logStackTrace(new Throwable());
		}
	}

	/**
	 * Logging error message
	 * 
	 * @param messageKey
	 *            error msg key in resource bundle
	 * @param params
	 *            error message parameters
	 */
	public static void logErrorMessage(String messageKey, Object params) {
		// log error message
		logger.warning(messageKey, params);
	}

	/**
	 * Is debug enabled
	 * 
	 * 
	 * @return true if debug is enabled
	 */
	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Log entering a method using GenericLogger. All arguments will not be
	 * logged.
	 * 
	 */
	public static void entering() {
		// Depth 2 is how far up the stack the logger looks for the calling method.
		logger.entering(2, CalcMgrLogger.trackTime);
	}

	/**
	 * Log entering a method using GenericLogger. params will not be logged
	 * 
	 * @param params
	 *            params to be logged - ignored
	 */
	public static void entering(Object params) {
		// params is ignored, so this logs the same as entering().
		logger.entering(2, CalcMgrLogger.trackTime);
	}

	/**
	 * Log entering a method using GenericLogger. All arguments will not be
	 * logged.
	 * 
	 * @param level
	 *            level to find the calling method
	 */
	public static void entering(int level) {
		// Each extra wrapper frame adds one to level; for example, level 1 gives depth 3.
		logger.entering(2 + level, CalcMgrLogger.trackTime);
	}

	/**
	 * Log exiting a method using GenericLogger.
	 * 
	 */
	public static void exiting() {
		// The depth matches entering, so entry and exit lines name the same method.
		logger.exiting(2, CalcMgrLogger.trackTime, CalcMgrLogger.elapsedMinTime);
	}

	/**
	 * Log exiting a method using GenericLogger.
	 * 
	 * @param level
	 *            level to find the calling method
	 */
	public static void exiting(int level) {
		logger.exiting(2 + level, CalcMgrLogger.trackTime,
				CalcMgrLogger.elapsedMinTime);
	}

	/**
	 * Prints the stack trace of the throwable
	 * 
	 * @param thrown
	 *            Exception - stack trace will be printed
	 * 
	 */
	public static void logStackTrace(Throwable thrown) {
		// The trace is logged at info level through logInfoStackTrace.
		logger.logInfoStackTrace(thrown);
	}


}
