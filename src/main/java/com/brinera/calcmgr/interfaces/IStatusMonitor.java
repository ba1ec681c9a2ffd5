/*
 * Reports the progress of a running job. The status can be a text message or a message id with an
 * optional argument. The monitor also tracks percent complete and a percent threshold. It holds a
 * count of sub-tasks whose JobTask entries can be fetched by index and removed.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.job.JobTask;

public abstract interface IStatusMonitor
{
  public abstract void setStatusMessage(String message);
  
  public abstract void setStatusMessage(int messageId);
  
  public abstract void setStatusMessage(int messageId, Object argument);
  
  public abstract void setPercentCompleted(int percent);
  
  public abstract void setPercentCompleted(int percent, String message);
  
  public abstract void setPercentCompleted(int percent, int messageId);
  
  public abstract void setPercentCompleted(int percent, int messageId, Object argument);
  
  public abstract void setPercentThreshold(int threshold);
  
  public abstract int getPercentCompleted();
  
  public abstract void setSubTaskCount(int count);
  
  public abstract JobTask getTask(int index);
  
  public abstract void removeTasks();
}
