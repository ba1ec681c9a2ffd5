/*
 * Adapts a log4j 1.x Logger to the ICalcMgrLogger interface by mapping its severity names onto
 * log4j levels. severe becomes FATAL, warning becomes WARN, info and config become INFO, and debug
 * and trace become DEBUG. Methods taking a message and params pass the message to l7dlog as a
 * bundle key, while the log...Msg methods log their text as given. Execution IDs are not tracked.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.ICalcMgrLogger;

import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CalcMgrLog4jLogger implements ICalcMgrLogger {
  private Logger logger;

  public CalcMgrLog4jLogger(String sourceClass, ResourceBundle bundle) {
    // log4j returns one shared Logger per name, so the level setters and the resource bundle set
    // here reach every holder of the same sourceClass name.
    logger = Logger.getLogger(sourceClass);

    // A null bundle leaves any bundle already set on that shared logger in place.
    if (bundle != null) {
      logger.setResourceBundle(bundle);
    }
  }

  public Logger getLogger() {
    return logger;
  }

  public void setDebug() {
    logger.setLevel(Level.DEBUG);
  }

  public void setWarning() {
    logger.setLevel(Level.WARN);
  }

  public void setInfo() {
    logger.setLevel(Level.INFO);
  }

  public void setError() {
    logger.setLevel(Level.ERROR);
  }

  public void severe(String msg) {
    log(Level.FATAL, msg, null);
  }

  public void severe(String msg, Object params) {
    log(Level.FATAL, msg, params);
  }

  /**
   * A null throwable is ignored by each Throwable-only overload, either through its own check or
   * through the one in logStackTrace(Level, Throwable).
   */
  public void severe(Throwable t) {
    logStackTrace(Level.FATAL, t);
  }

  public void warning(String msg) {
    log(Level.WARN, msg, null);
  }

  public void warning(String msg, Object params) {
    log(Level.WARN, msg, params);
  }

  public void warning(Throwable t) {
    if (t != null) {
      logStackTrace(Level.WARN, t);
    }
  }

  public void info(String msg, Object params) {
    log(Level.INFO, msg, params);
  }

  public void info(Throwable t) {
    if (t != null) {
      logStackTrace(Level.INFO, t);
    }
  }

  public void config(String msg, Object params) {
    log(Level.INFO, msg, params);
  }

  public void config(Throwable t) {
    if (t != null) {
      logStackTrace(Level.INFO, t);
    }
  }

  public void debug(String msg) {
    log(Level.DEBUG, msg, null);
  }

  public void debug(String msg, Object params) {
    log(Level.DEBUG, msg, params);
  }

  public void debug(Throwable t) {
    if (t != null) {
      logStackTrace(Level.DEBUG, t);
    }
  }

  public void trace(String msg) {
    log(Level.DEBUG, msg, null);
  }

  public void trace(String msg, Object params) {
    log(Level.DEBUG, msg, params);
  }

  public void trace(Throwable t) {
    if (t != null) {
      logStackTrace(Level.DEBUG, t);
    }
  }

  public void logStackTrace(Throwable thrown) {
    logStackTrace(Level.WARN, thrown);
  }

  public void logStackTrace(String msg, Throwable thrown) {
    logStackTrace(Level.WARN, msg, thrown);
  }

  /**
   * The throwable's localized message becomes the log text, so an exception without a message logs
   * a null message along with its stack trace.
   */
  public void logStackTrace(Level priority, Throwable thrown) {
    if (thrown != null) {
      logStackTrace(priority, thrown.getLocalizedMessage(), thrown);
    }
  }

  private void logStackTrace(Level priority, String msg, Throwable thrown) {
    logger.log(priority, msg, thrown);
  }

  /**
   * These direct log calls skip the resource bundle, unlike the params-taking methods, which go
   * through l7dlog.
   */
  public void logSevereMsg(String msg) {
    logger.log(Level.FATAL, msg);
  }

  public void logInfoMsg(String msg) {
    logInfoMsg(Level.INFO, msg);
  }

  public void logConfigMsg(String msg) {
    logInfoMsg(Level.INFO, msg);
  }

  private void logInfoMsg(Level priority, String msg) {
    logger.log(priority, msg);
  }

  public void logInfoMsg(Throwable t) {
    if (t != null) {
      logger.log(Level.INFO, t.getLocalizedMessage(), t);
    }
  }

  public void logWarnMsg(String msg) {
    logWarnMsg(msg, null);
  }

  public void logWarnMsg(String msg, Throwable t) {
    logger.log(Level.WARN, msg, t);
  }

  public void logDebugMsg(String msg) {
    logger.log(Level.DEBUG, msg);
  }

  public void logTraceMsg(String msg) {
    logger.log(Level.DEBUG, msg);
  }

  public boolean isEnabledFor(Level priority) {
    return logger.isEnabledFor(priority);
  }

  /**
   * Returns an empty string, and the setter below discards its argument: this logger carries no
   * execution ID.
   */
  public String getExecutionID() {
    return "";
  }
  
  public Object getExecutionKey() {
      return "";
  }

  public void setExecutionID(String ecid) {
  }

  public boolean isWarningEnabled() {
    return logger.isEnabledFor(Level.WARN);
  }

  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  public boolean isConfigEnabled() {
    return logger.isInfoEnabled();
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  public boolean isArgumentEnabled() {
    return logger.isDebugEnabled();
  }

  public boolean isTraceEnabled() {
    return logger.isDebugEnabled();
  }

  /**
   * l7dlog takes msg as a resource bundle key; a single params object is wrapped into an Object[]
   * because l7dlog only takes an argument array.
   */
  private void log(Level level, String msg, Object params) {
    if (params != null) {
      // An array argument is passed as is and must be an Object[]; a primitive array such as int[]
      // passes isArray but fails the cast with a ClassCastException.
      if (params.getClass().isArray()) {
        logger.l7dlog(level, msg, (Object[]) params, null);
      } else {
        logger.l7dlog(level, msg, new Object[] { params }, null);
      }
    } else {
      logger.l7dlog(level, msg, null, null);
    }
  }
}
