/*
 * Message holder that can be cleared or rendered as a string for an integer format code.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IMessageHandler
{
  public abstract void clear();
  
  public abstract String toString(int format);
}
