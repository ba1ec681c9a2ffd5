/*
 * Records the result of replacing text in each object, one entry per addObjectStatus call, and
 * keeps running counts of successes and failures. Entries go into a CHashList keyed by type and
 * name through the shared key generator, and getStatusMessage builds its summary from the two
 * counts. Dispose should be the last call, since it drops the list.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.IKeyGenerator;

import java.util.List;

/**
 * Keeps track of replace text status for objects
 */

public class ReplaceTextStatus {
  private CHashList<String, ReplaceStatusObject> objectStatusList = new CHashList<String, ReplaceStatusObject>(
      ReplaceStatusObject.keyGen);
  private String successMsg;
  private int replacedCount;
  private int replaceFailedCount;

  public ReplaceTextStatus() {
    successMsg = CalcManagerStrings.getString(2319);
    replacedCount = 0;
    replaceFailedCount = 0;
  }

  public void addObjectStatus(int type, String name, String errorMsg) {
    // An empty error message counts as success: the entry stores the shared success text and the
    // replaced count goes up, otherwise the error is stored and the failed count goes up.
    objectStatusList.add(new ReplaceStatusObject(type, name, Util.isEmpty(errorMsg) ? successMsg
        : errorMsg));
    if (Util.isEmpty(errorMsg)) {
      replacedCount++;
    } else {
      replaceFailedCount++;
    }
  }

  public CHashList<String, ReplaceStatusObject> getReplacementResult() {
    return objectStatusList;
  }

  public String getStatusMessage() {
    if (Util.isEmpty(objectStatusList)) {
      return CalcManagerStrings.getString(2320);
    } else {
      // The buffer comes from a shared cache and is handed back in the finally block, even if
      // building the message throws.
      StringBuilder msg = StringBufferCache.getBuffer();
      try {
        if (replacedCount > 0) {
          msg.append(CalcManagerStrings.getString(2321, String.valueOf(replacedCount)));
        }
        if (replaceFailedCount > 0) {
          // The space is added only when both counts are nonzero, so 3 replaced and 1 failed gives
          // the two messages joined by one space.
          if (msg.length() > 0) {
            msg.append(" ");
          }
          msg.append(CalcManagerStrings.getString(2322, String.valueOf(replaceFailedCount)));
        }
        return msg.toString();
      } finally {
        StringBufferCache.releaseBuffer(msg);
      }
    }
  }

  public static class ReplaceObjectKeyGen implements IKeyGenerator<String, ReplaceStatusObject> {

    @Override
    public String generateKey(ReplaceStatusObject object) {
      // Keys take the form type;name, so type 5 and name Rate give "5;Rate". Both overloads must
      // build the same form, or keys made from a type and name will not match stored entries.
      return String.valueOf(object.objType) + ";" + object.objName;
    }

    public String generateKey(int objectType, String name) {
      return String.valueOf(objectType) + ";" + name;
    }
  }

  public static class ReplaceStatusObject {
    /**
     * Shared by every list built in the outer class.
     */
    static ReplaceObjectKeyGen keyGen = new ReplaceObjectKeyGen();
    int objType = -1;
    String objName = null;
    String statusMsg = null;

    public ReplaceStatusObject(int type, String name, String statusMsg) {
      objType = type;
      objName = name;
      this.statusMsg = statusMsg;
    }

    public void setObjectType(int type) {
      objType = type;
    }

    public void setName(String name) {
      objName = name;
    }

    public void setStatusMessage(String msg) {
      statusMsg = msg;
    }

    public int getObjectType() {
      return objType;
    }

    public String getName() {
      return objName;
    }

    public String getStatusMessage() {
      return statusMsg;
    }
  }

  public int getObjectStatusCount() {
    return objectStatusList.size();
  }

  public List<ReplaceStatusObject> getObjectStatusList() {
    return objectStatusList;
  }

  public ReplaceStatusObject getStatusObject(int index) {
    return objectStatusList.get(index);
  }

  public int getReplacedCount() {
    return replacedCount;
  }

  public int getReplaceFailedCount() {
    return replaceFailedCount;
  }

  public void dispose() {
    if (null != objectStatusList) {
      objectStatusList.clear();
      objectStatusList = null;
    }
  }
}
