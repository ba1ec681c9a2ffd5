/*
 * Base reference for component objects; each constructor passes its object ID, name and type
 * straight to IReference.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.CoreBean;

public abstract class IComponentReference
  extends IReference
{
  private static final long serialVersionUID = 8614787554194613394L;
  
  public IComponentReference() {}
  
  public IComponentReference(int objectID)
  {
    super(objectID);
  }
  
  public IComponentReference(int objectID, String name)
  {
    super(objectID, name);
  }
  
  public IComponentReference(int objectID, String name, int objType)
  {
    super(objectID, name, objType);
  }
  
  /**
   * Returns null here. Because getCoreBean delegates to this method, an override changes both
   * results.
   */
  public ComponentBean getComponentBean(IUserContext userContext)
  {
    return null;
  }
  
  public CoreBean getCoreBean(IUserContext userContext)
  {
    return getComponentBean(userContext);
  }
}
