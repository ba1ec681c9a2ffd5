/*
 * Forwards static trace and stack-trace calls to one CalcMgrLogger shared by all callers and
 * created when the class loads; the private constructor keeps the class from being instantiated.
 */
package com.brinera.calcmgr.common;

public final class DefaultLogger {
	
	 private static CalcMgrLogger logger = CalcMgrLogger.getLogger(DefaultLogger.class);
	 
	 private DefaultLogger() {
		 
	 }
	 
	 public static CalcMgrLogger getLogger() {
		 return logger;
	 }
	 
	 public static void trace(String msg) {
		 logger.logDebugMsg(msg);
	 }
	 
	 public static void trace(String messageKey, Object params) {
		 logger.debug(messageKey, params);
	 }
	 
	 public static void logStackTrace(Throwable thrown) {
		 logger.logStackTrace(thrown);
	 }
	 
	 public static boolean isDebug() {
		 return logger.isDebugEnabled();
	 }
	 
	 public static void trace(String key, int v) {
		 logger.traceDebug(key, v);
	 }
	 
	 public static void trace(String key, String v) {
		 logger.traceDebug(key, v);
	 }
	 
	 /**
	  * A String[] argument selects this overload over trace(String, Object).
	  */
	 public static void trace(String key, Object[] vs) {
		 logger.traceDebug(key, vs);
	 }
}
