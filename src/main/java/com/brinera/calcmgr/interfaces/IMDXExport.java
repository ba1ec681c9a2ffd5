/*
 * Takes row members, a two-level array of column members, and POV members for an export; each call
 * may throw.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IMDXExport
{
  public abstract void addRowDimMembers(String[] members)
    throws Exception;
  
  public abstract void addColDimMembers(String[][] members)
    throws Exception;
  
  public abstract void setPOVMbrs(String[] members)
    throws Exception;
}
