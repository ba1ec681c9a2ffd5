/*
 * Defines the logger contract used across the calculation manager. Four setters pick the active
 * level. The leveled methods each take a message, a message with one argument, or a throwable, and
 * the log*Msg methods offer a parallel message-only style. An execution ID and key let an
 * implementation tag output per run, and the is*Enabled checks let callers test a level before
 * building a costly message.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface ICalcMgrLogger
{
  public abstract void setDebug();
  
  public abstract void setWarning();
  
  public abstract void setInfo();
  
  public abstract void setError();
  
  public abstract void severe(String message);
  
  public abstract void severe(String message, Object argument);
  
  public abstract void severe(Throwable throwable);
  
  public abstract void warning(String message);
  
  public abstract void warning(String message, Object argument);
  
  public abstract void warning(Throwable throwable);
  
  /**
   * Neither info nor config has an overload that takes a bare String, so use logInfoMsg or
   * logConfigMsg for a message without an argument.
   */
  public abstract void info(String message, Object argument);
  
  public abstract void info(Throwable throwable);
  
  public abstract void config(String message, Object argument);
  
  public abstract void config(Throwable throwable);
  
  public abstract void debug(String message);
  
  public abstract void debug(String message, Object argument);
  
  public abstract void debug(Throwable throwable);
  
  public abstract void trace(String message);
  
  public abstract void trace(String message, Object argument);
  
  public abstract void trace(Throwable throwable);
  
  public abstract void logSevereMsg(String message);
  
  public abstract void logStackTrace(Throwable throwable);
  
  public abstract void logStackTrace(String message, Throwable throwable);
  
  public abstract void logInfoMsg(String message);
  
  public abstract void logConfigMsg(String message);
  
  public abstract void logInfoMsg(Throwable throwable);
  
  public abstract void logWarnMsg(String message);
  
  public abstract void logWarnMsg(String message, Throwable throwable);
  
  public abstract void logDebugMsg(String message);
  
  public abstract void logTraceMsg(String message);
  
  /**
   * The execution ID has both a getter and a setter, but the execution key is read-only and typed
   * as Object, so its form is up to the implementation.
   */
  public abstract String getExecutionID();
  
  public abstract void setExecutionID(String executionID);
  
  public abstract Object getExecutionKey();
  
  public abstract boolean isWarningEnabled();
  
  public abstract boolean isInfoEnabled();
  
  public abstract boolean isConfigEnabled();
  
  public abstract boolean isDebugEnabled();
  
  public abstract boolean isArgumentEnabled();
  
  public abstract boolean isTraceEnabled();
}
