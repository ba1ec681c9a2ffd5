/*
 * Keeps its parent's message handling but swaps the message list, and the three index lists when
 * category indexes are on, for FileArrayList instances, and disposes of those on cleanup.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.FileArrayList;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

/**
 * Message handler that keeps its messages and indexes in file backed lists.
 */
public class CustomFileCalcMessageHandler extends CustomCalcMessageHandler {
  private static final long serialVersionUID = -2813962514235642360L;

  public CustomFileCalcMessageHandler() {
    initLists();
  }

  public CustomFileCalcMessageHandler(IStatusMonitor monitor, int messageLevel, boolean maintainCategoryIndexes) {
    super(monitor, messageLevel);
    // Set before initLists, which reads the flag to decide whether to create index lists; the
    // no-argument constructor leaves it off, so only the message list is replaced.
    setMaintainCategoryIndexes(maintainCategoryIndexes);
    initLists();
  }

  private void initLists() {

    try {
      errors = new FileArrayList<ErrorMessage>();
      if (isMaintainCategoryIndexes()) {
        infoIndexes = new FileArrayList<Integer>();
        warningIndexes = new FileArrayList<Integer>();
        errorIndexes = new FileArrayList<Integer>();
      }
    }
    catch (Throwable pge) {
      // Don't care
    }
  }

  public void dispose() {
    FileArrayList<ErrorMessage> list = (FileArrayList<ErrorMessage>) errors;
    FileArrayList<Integer> eList = null;
    FileArrayList<Integer> wList = null;
    FileArrayList<Integer> iList = null;


    // References are taken before super.dispose nulls the fields; the instanceof checks cover
    // index lists that may be plain ArrayLists created by the parent.
    if (isMaintainCategoryIndexes()) {
      eList = errorIndexes instanceof FileArrayList ? (FileArrayList<Integer>) errorIndexes : null;
      wList = warningIndexes instanceof FileArrayList ? (FileArrayList<Integer>) warningIndexes : null;
      iList = infoIndexes instanceof FileArrayList ? (FileArrayList<Integer>) infoIndexes : null;
    }

    super.dispose();
    if (list != null) {
      list.dispose();
    }
    if (eList != null) {
      eList.dispose();
    }
    if (wList != null) {
      wList.dispose();
    }
    if (iList != null) {
      iList.dispose();
    }
  }
}
