/*
 * Collects messages reported during a calculation, passing each one to an optional status monitor
 * and keeping those at or above a level threshold as ErrorMessage entries. A stored message at
 * level 4 or above sets an error flag that stays set. When category indexes are turned on, it also
 * records, for levels 2, 3 and 4, the positions of stored messages in the main list, so callers
 * can go straight to warnings or errors. Stored messages can be read back singly, as a list or
 * joined into text, and dispose releases every list.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.session.IEssCustomMessageHandler;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.interfaces.IMessageHandler;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom message handler that can be used with interface enabled custom handling of messages during
 * calculation statements.
 */
public class CustomCalcMessageHandler implements IEssCustomMessageHandler, IMessageHandler {
  static final long serialVersionUID = -7900929581458426241L;
  protected IEssCustomMessageHandler oldHandler;
  protected IStatusMonitor monitor;
  /**
   * Threshold: messages below this level are shown on the monitor but not stored; defaults to 3.
   */
  protected int messageLevel = 3;
  protected boolean hasErrors = false;
  protected List<ErrorMessage> errors = new ArrayList<ErrorMessage>();
  /**
   * Created lazily by processMessage when category indexes are on and null until then; each holds
   * positions within errors.
   */
  protected List<Integer> infoIndexes = null;
  protected List<Integer> errorIndexes = null;
  protected List<Integer> warningIndexes = null;
  protected boolean maintainCategoryIndexes = false;

  public CustomCalcMessageHandler() {
  }

  public CustomCalcMessageHandler(IStatusMonitor monitor, int messageLevel) {
    this.monitor = monitor;
    this.messageLevel = messageLevel;
  }

  /**
   * Example with threshold 3: a level 2 message only updates the monitor; a level 4 message is
   * stored, sets hasErrors and, with indexes on, adds its position to errorIndexes. The message
   * number is returned unchanged.
   */
  public int processMessage(int messageNumber, int messageLevel, String messageString) {
    if (monitor != null) {
      monitor.setStatusMessage(messageString);
    }
    
    if (messageLevel >= this.messageLevel) {

      // level 4 and above are errors
      if (messageLevel >= 4) {
        hasErrors = true;
      }

      // Must be added before the indexes are updated, since those record errors.size() - 1 as the
      // new message's position.
      errors.add(new ErrorMessage(messageNumber, messageLevel, messageString));

      if (isMaintainCategoryIndexes()) {
        if (infoIndexes == null)
          infoIndexes = new ArrayList<Integer>();
        if (errorIndexes == null)
          errorIndexes = new ArrayList<Integer>();
        if (warningIndexes == null)
          warningIndexes = new ArrayList<Integer>();
        updateCategoryIndexes(messageLevel);
      }
  }

    return messageNumber;
  }

  // 3 = warning, 4 = error, 2 = info
  private void updateCategoryIndexes(int messageLevel) {
    if (3 == messageLevel && warningIndexes != null) {
      warningIndexes.add(errors.size() - 1);
    }
    else if (4 == messageLevel && errorIndexes != null) {
      errorIndexes.add(errors.size() - 1);
    }
    else if (2 == messageLevel && infoIndexes != null) {
      infoIndexes.add(errors.size() - 1);
    }
  }

  public boolean isMaintainCategoryIndexes() {
    return maintainCategoryIndexes;
  }

  public void setMaintainCategoryIndexes(boolean maintainCategoryIndexes) {
    this.maintainCategoryIndexes = maintainCategoryIndexes;
  }

  public List<Integer> getInfoIndexes() {
    return infoIndexes;
  }

  public List<Integer> getErrorIndexes() {
    return errorIndexes;
  }

  public List<Integer> getWarningIndexes() {
    return warningIndexes;
  }

  public String toString() {
    StringBuilder buf = StringBufferCache.getBuffer();
    try {
      Object[] errorArray = errors.toArray();
      for (Object error : errorArray) {
        // Entries are separated by a blank line; a snapshot array is iterated rather than the list
        // itself.
        if (buf.length() > 0)
          buf.append("\n")
             .append("\n");
        buf.append(error.toString());
      }
      // The string is built before the finally block returns the pooled buffer.
      return buf.toString();
    }
    finally {
      StringBufferCache.releaseBuffer(buf);
  }
  }

  public String toString(int recordCount) {
    StringBuilder buf = StringBufferCache.getBuffer();
    try {
      ErrorMessage error;
      // Takes at most the first recordCount messages; a count of zero or less gives an empty
      // string.
      for (int i = 0; i < recordCount && i < errors.size(); i++) {
        if (buf.length() > 0)
          buf.append("\n")
             .append("\n");
        error = errors.get(i);
        buf.append(error.toString());
      }
      return buf.toString();
    }
    finally {
      StringBufferCache.releaseBuffer(buf);
    }
  }

  public boolean hasErrors() {
    return hasErrors;
  }

  public int size() {
    return errors.size();
  }

  public ErrorMessage get(int index) {
    return errors.get(index);
  }

  public List<ErrorMessage> getErrors() {
    return errors;
  }

  /**
   * Only removes stored messages; hasErrors and any index lists keep their values, so indexes can
   * point past the new end.
   */
  public void clear() {
    errors.clear();
  }

  /**
   * Nulls the lists, so the handler cannot record or read messages afterwards.
   */
  public void dispose() {
    if (errors != null) {
      errors.clear();
      errors = null;
    }
    if (infoIndexes != null) {
      infoIndexes.clear();
      infoIndexes = null;
    }
    if (warningIndexes != null) {
      warningIndexes.clear();
      warningIndexes = null;
    }
    if (errorIndexes != null) {
      errorIndexes.clear();
      errorIndexes = null;
    }
    oldHandler = null;
    monitor = null;
  }

  static public class ErrorMessage implements Serializable {
    private static final long serialVersionUID = -5538211707431703978L;
    int messageNumber;
    int messageLevel;
    String messageString;

    public ErrorMessage(int messageNumber, int messageLevel, String messageString) {
      super();
      this.messageNumber = messageNumber;
      this.messageLevel = messageLevel;
      this.messageString = messageString;
    }

    public int getMessageNumber() {
      return messageNumber;
    }

    public int getMessageLevel() {
      return messageLevel;
    }

    public void setMessageLevel(int messageLevel) {
      this.messageLevel = messageLevel;
    }

    public String getMessageString() {
      return messageString;
    }

    public void setMessageString(String msg) {
      messageString = msg;
    }
    /**
     * Exact matches only: a level 5 message counts as neither warning nor error here.
     */
    public boolean isMessageWarning() {
      return (3 == messageLevel);
    }
    public boolean isMessageError() {
      return (4 == messageLevel);
    }
    public String toString() {
      return messageString;
    }
  }
}
