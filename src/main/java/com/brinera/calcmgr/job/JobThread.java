/*
 * A Thread base for jobs that holds a locale, a status message, a result and a root JobTask for
 * progress, with state kept as bit flags in execStatus. run only calls prerun, which applies the
 * locale to the thread and sets bit 1. setComplete adds the completion bit, clears subtasks and
 * forces progress to 100. dispose drops the thread's resources and references.
 */
package com.brinera.calcmgr.job;

import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.interfaces.IJobThread;

import java.util.Locale;

public class JobThread extends Thread implements IJobThread {
  protected Locale locale;
  protected String message;
  // bit 0x100 marks success, bit 2 marks completion
  protected int execStatus = 256;
  protected Object execResult = null;
  protected JobTask task = null;

  public JobThread(Locale locale) {
    this.locale = locale;
    this.task = new JobTask(this);
    ResourceUtils.setLocale(this, this.locale);
  }

  @Override
  public void setStatusMessage(String message) {
    synchronized (this) {
      this.message = message;
    }
  }

  @Override
  public String getStatusMessage() {
    synchronized (this) {
      return this.message;
    }
  }

  @Override
  public int getPercentCompleted() {
    synchronized (this) {
      // A completed job reports 100 whatever the task tree says.
      if (this.isCompleted()) {
        return 100;
      } else {
        return this.task.getPercentCompleted();
      }
    }
  }

  public Locale getLocale() {
    return this.locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
    // A thread that has not started gets the locale from prerun instead.
    if (this.isAlive()) {
      ResourceUtils.setLocale(this, locale);
    }
  }

  public void setComplete(int executionStatus) {
    synchronized (this) {
      // The given status replaces the earlier flags: setComplete(0) gives 2, completed but not
      // success; setComplete(256) gives 258, both.
      this.execStatus = 2 | executionStatus;
      this.task.removeTasks();
      this.task.setPercentCompleted(100);
    }
  }

  public void setComplete(int executionStatus, Object execReult) {
    synchronized (this) {
      this.execStatus = 2 | executionStatus;
      this.task.removeTasks();
      this.task.setPercentCompleted(100);
      this.execResult = execReult;
    }

  }

  @Override
  public Object getExecutionResult() {
    return this.execResult;
  }

  public void setExecutionResult(Object execResult) {
    this.execResult = execResult;
  }

  @Override
  public void run() {
    this.prerun();
  }

  protected void prerun() {
    if (this.locale != null) {
      ResourceUtils.setLocale(this, this.locale);
    }
    // Sets bit 1 and keeps the other bits, so the initial 256 becomes 257.
    this.execStatus = (this.execStatus & ~1) | 1;
  }

  @Override
  public boolean isCompleted() {
    return (execStatus & 2) == 2;
  }

  @Override
  public boolean isSuccess() {
    return (execStatus & 0x100) == 256;
  }

  protected void setExecutionStatus(int executionStatus) {
    this.execStatus = executionStatus;
  }

  @Override
  public void dispose() {
    ResourceUtils.removeAll(this);
    MessageManager.removeMessages();
    this.locale = null;
    // Afterwards progress can be read only for a completed job, because task is null.
    this.task = null;
  }

}
