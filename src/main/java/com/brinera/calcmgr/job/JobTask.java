/*
 * A tree of progress nodes. A leaf reports its own stored percentage; a node with subtasks adds
 * each child's percentage scaled by that child's threshold. Status messages are not stored here
 * but passed up through parent tasks to the owning IJobThread. setSubTaskCount builds the
 * children, and removeTasks or release tears the subtree down recursively.
 */
package com.brinera.calcmgr.job;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.interfaces.IJobThread;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

public class JobTask implements IStatusMonitor {
  protected int pctComplete = 0;
  /**
   * The share, out of 100, of the parent's progress this task stands for.
   */
  protected int pctThreshold = 100;
  protected Object parent = null;
  protected JobTask[] tasks = null;

  public JobTask(JobThread parent) {
    this.parent = parent;
  }

  public JobTask(JobTask parent) {
    this.parent = parent;
  }

  @Override
  public int getPercentCompleted() {
    if (this.tasks == null) {
      return this.pctComplete;
    } else {
      int percentComplete = 0;
      for (int i = 0; i < this.tasks.length; i++) {
        JobTask task = this.tasks[i];
        int pctComplete = task.getPercentCompleted();
        int threshold = task.getPercentThreshold();
        // Example: children with thresholds 40 and 60 at 50% and 100% give 20 + 60 = 80; integer
        // division truncates, so 33% of 33 adds 10.
        percentComplete += ((pctComplete * (threshold)) / 100);
      }
      // Thresholds are not checked, so the sum may go past 100 and is clamped.
      return Math.max(0, Math.min(100, percentComplete));
    }
  }

  @Override
  public void setPercentCompleted(int percentComplete) {
    // 150 is stored as 100 and -5 as 0; once subtasks exist this value is ignored by the getter.
    this.pctComplete = Math.max(0, Math.min(100, percentComplete));
  }

  @Override
  public void setPercentCompleted(int percentComplete, String message) {
    this.setPercentCompleted(percentComplete);
    this.setStatusMessage(message);
  }

  @Override
  public void setStatusMessage(int messageNumber) {
    this.setStatusMessage(CalcManagerStrings.getString(messageNumber));
  }

  @Override
  public void setPercentCompleted(int percentComplete, int messageNumber) {
    this.setPercentCompleted(percentComplete, CalcManagerStrings.getString(messageNumber));
  }

  @Override
  public void setStatusMessage(int messageNumber, Object params) {
    this.setStatusMessage(CalcManagerStrings.getString(messageNumber, params));
  }

  @Override
  public void setPercentCompleted(int percentComplete, int messageNumber, Object params) {
    this.setPercentCompleted(percentComplete, CalcManagerStrings.getString(messageNumber, params));
  }

  @Override
  public void setStatusMessage(String message) {
    // A null parent, after release, or one of another type drops the message.
    if (this.parent instanceof IJobThread) {
      ((IJobThread) this.parent).setStatusMessage(message);
    } else if (this.parent instanceof JobTask) {
      ((JobTask) this.parent).setStatusMessage(message);
    }
  }

  @Override
  public void setSubTaskCount(int subTaskCount) {
    // Earlier children are replaced, not released; a count of 0 makes the getter return 0, and a
    // negative count throws NegativeArraySizeException.
    this.tasks = new JobTask[subTaskCount];
    for (int i = 0; i < subTaskCount; i++) {
      this.tasks[i] = new JobTask(this);
    }
  }

  @Override
  public JobTask getTask(int taskIndex) {
    // Needs setSubTaskCount first, or the array is null; an out-of-range index throws.
    return this.tasks[taskIndex];
  }

  @Override
  public void setPercentThreshold(int percentThreshold) {
    this.pctThreshold = percentThreshold;
  }

  public int getPercentThreshold() {
    return this.pctThreshold;
  }

  @Override
  public void removeTasks() {
    // Releases each child, and each child first removes its own children, depth-first.
    if (this.tasks != null) {
      for (int i = 0; i < this.tasks.length; i++) {
        this.tasks[i].release();
      }
      this.tasks = null;
    }
  }

  public void release() {
    this.removeTasks();
    // Detaching the parent stops later messages from going up the tree.
    this.parent = null;
    this.tasks = null;
  }

}
