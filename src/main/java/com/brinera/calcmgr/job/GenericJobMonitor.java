/*
 * Keeps the latest progress percentage and status message, and writes each update as a line to a
 * writer object, which is System.out unless one is supplied. Message-number overloads look up text
 * through CalcManagerStrings and pass it to the string setters. IOExceptions from writing are
 * ignored, so an update is still stored if output fails. Subtask and threshold calls do nothing.
 */
package com.brinera.calcmgr.job;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

import java.io.IOException;

public class GenericJobMonitor implements IStatusMonitor {
  protected int    percentComplete = 0;
  protected String message         = "";
  /**
   * Handed as it is to StreamWriter.writeln on every update.
   */
  protected Object writer;

  public GenericJobMonitor() {
    this.writer = System.out;
  }

  public GenericJobMonitor(Object writer) {
    this.writer = writer;
  }

  @Override
  public void setPercentCompleted(int percentComplete) {
    // The same lock guards the setters and getters, so each stored value and its printed line
    // change together.
    synchronized (this) {
      this.percentComplete = percentComplete;
      try {
        StreamWriter.writeln(this.writer, "Percent Complete = " + percentComplete);
      } catch (IOException ex) {
      }
    }
  }

  @Override
  public void setStatusMessage(String message) {
    synchronized (this) {
      this.message = message;
      try {
        StreamWriter.writeln(this.writer, message);
      } catch (IOException ex) {
      }
    }
  }

  @Override
  public void setStatusMessage(int messageNumber) {
    this.setStatusMessage(CalcManagerStrings.getString(messageNumber));
  }

  public String getStatusMessage() {
    synchronized (this) {
      return this.message;
    }
  }

  @Override
  public int getPercentCompleted() {
    synchronized (this) {
      return this.percentComplete;
    }
  }

  @Override
  public void setPercentCompleted(int percentComplete, String message) {
    // The message line is written before the "Percent Complete = n" line.
    this.setStatusMessage(message);
    this.setPercentCompleted(percentComplete);
  }

  @Override
  public void setPercentCompleted(int percentComplete, int messageNumber) {
    this.setPercentCompleted(percentComplete, CalcManagerStrings.getString(messageNumber));
  }

  @Override
  public void setSubTaskCount(int subTaskCount) {
  }

  @Override
  public JobTask getTask(int taskIndex) {
    // No subtasks are kept, so every index gives null.
    return null;
  }

  @Override
  public void removeTasks() {
  }

  @Override
  public void setPercentThreshold(int percentThreshold) {
  }

  @Override
  public void setStatusMessage(int messageNumber, Object params) {
    setStatusMessage(CalcManagerStrings.getString(messageNumber, params));
  }

  @Override
  public void setPercentCompleted(int percentComplete, int messageNumber, Object params) {
    this.setPercentCompleted(percentComplete, CalcManagerStrings.getString(messageNumber, params));

  }

}
