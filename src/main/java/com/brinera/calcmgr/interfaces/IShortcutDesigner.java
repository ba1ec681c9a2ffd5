/*
 * Stores and looks up shortcuts to objects within an application and plan type, on behalf of a
 * user context. Shortcuts can be found by location, by location and object type, by object id, or
 * singly by name or by id. They can be added, deleted and moved. Other methods record validation
 * and deployment status on a shortcut and report when the target object changes. They also reset
 * deploy status across an application and rename a plan type in stored shortcuts.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IShortcutDesigner
{
  public abstract IReference[] getShortcuts(IUserContext userContext, int productType, String application, String planType);
  
  public abstract IReference[] getShortcuts(IUserContext userContext, int productType, String application, String planType, int objectType);
  
  public abstract IReference[] getShortcuts(IUserContext userContext, int productType, int objectId);
  
  public abstract IReference getShortcut(IUserContext userContext, int productType, String application, String planType, int objectType, String name);
  
  public abstract IReference getShortcut(IUserContext userContext, int productType, String application, String planType, int objectType, int objectId);
  
  public abstract int deleteShortcut(IUserContext userContext, int productType, String application, String planType, int objectType, int objectId);
  
  public abstract boolean addShortcut(IUserContext userContext, int productType, String application, String planType, int objectType, int objectId, String name);
  
  public abstract void moveShortcut(IUserContext userContext, String application, String planType, IReference reference);
  
  public abstract String[] getApplicationNames(IUserContext userContext, int productType, String name);
  
  public abstract void setVaidateStatus(IUserContext userContext, int productType, String application, String planType, int objectType, int objectId, int status);
  
  public abstract void setDeployedStatus(IUserContext userContext, int productType, String application, String planType, int objectType, int objectId);
  
  public abstract void objectModified(IUserContext userContext, int objectType, int objectId);
  
  /**
   * Checks by name within one application and plan type, and takes no product type, unlike most
   * methods here.
   */
  public abstract boolean shortExistsInApplication(IUserContext userContext, String application, String planType, int objectType, String name);
  
  public abstract void resetDeployStatus(IUserContext userContext, int productType, String application)
    throws Exception;
  
  public abstract void updatePlanType(IUserContext userContext, int productType, String application, String oldPlanType, String newPlanType)
    throws Exception;
}
