/*
 * Single-method callback through which a component is told to shut down.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IShutdown
{
  public abstract void shutDown();
}
