/*
 * Exposes a debug line's text and whether a breakpoint can be placed on it.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IDebugLine
{
  public abstract String getLineText();
  
  public abstract boolean isBreakpointAvailable();
}
