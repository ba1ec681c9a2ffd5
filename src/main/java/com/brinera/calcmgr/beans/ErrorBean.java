package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;

public class ErrorBean extends ValidationMessageBean
{
  private String unResRTPS = null;

  /**
   * Creates a new error for the given id, name and type.
   */
  public ErrorBean(final int id, final String name, final String type)
  {
    // Both constructors set the message type from string table entry 120, replacing whatever the
    // superclass set.
    super(id, name, type);
    this.msgType = CalcManagerStrings.getString(120);
  }
  
  /**
   * Creates a new error with the given message and type.
   */
  public ErrorBean(final String message, final String type)
  {
    super(message, type);
    this.msgType = CalcManagerStrings.getString(120);
  }
  
  /**
   * Returns the unresolved runtime prompts
   */
  public String getUnResolvedRTPS()
  {
    return unResRTPS;
  }
  
  /**
   * Sets the unresolved runtime prompts
   */
  public void setUnResolvedRTPS(String unResRTPS)
  {
    this.unResRTPS = unResRTPS;
  }

}
