/*
 * Handle on a background job that exposes percent complete, a settable status message, the result
 * object, completion and success flags, and disposal.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IJobThread
{
  public static final int STATUS_CODE_NOT_STARTED = 0;
  public static final int STATUS_CODE_STARTED = 1;
  public static final int STATUS_CODE_ENDED = 2;
  /**
   * The outcome codes use bits separate from the state codes 0 to 2. For example, ENDED (2) OR
   * SUCCESS (256) gives 258, and both parts stay recoverable.
   */
  public static final int STATUS_CODE_SUCCESS = 256;
  public static final int STATUS_CODE_FAILED = 1024;
  public static final int STATUS_CODE_WARNINGS = 2048;
  
  public abstract int getPercentCompleted();
  
  public abstract void setStatusMessage(String statusMessage);
  
  public abstract String getStatusMessage();
  
  public abstract Object getExecutionResult();
  
  public abstract boolean isCompleted();
  
  public abstract boolean isSuccess();
  
  public abstract void dispose();
}
