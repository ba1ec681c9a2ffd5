/*
 * Node in a parent chain that wraps an object and finds its ancestors, either all of them or
 * filtered by class, nearest or farthest.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IHierarchy
{
  /**
   * Shared zero-length array whose length cannot change, so it can be returned for "no parents"
   * without allocating.
   */
  public static final IHierarchy[] EMPTY_ARRAY = new IHierarchy[0];
  
  public abstract IHierarchy getParent();
  
  public abstract Object getObject();
  
  public abstract IHierarchy[] getParents(Class<?> type);
  
  public abstract IHierarchy getNearParent(Class<?> type);
  
  public abstract IHierarchy getFarParent(Class<?> type);
  
  public abstract IHierarchy[] getParents();
  
  public abstract void dispose();
}
