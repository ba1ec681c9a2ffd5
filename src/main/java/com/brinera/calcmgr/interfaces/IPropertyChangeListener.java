/*
 * Notified when a named string property changes, with its old and new values, or when one is
 * removed.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IPropertyChangeListener
{
  public abstract void propertyChanged(String name, String oldValue, String newValue);
  
  public abstract void propertyRemoved(String name);
}
