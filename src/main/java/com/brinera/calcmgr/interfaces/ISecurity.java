/*
 * Permission checks for the current user across products and applications. Checks work at three
 * levels. Global checks are per product type. Application checks take either an IApplication or a
 * product type plus an application name. Object checks also take a plan type and an object type.
 * getAccess and getGlobalAccess return an int access level instead of a yes or no answer.
 * getUsersGroupsForApp lists the users and groups tied to an application.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.metadata.IApplication;

public abstract interface ISecurity
{
  public abstract boolean hasRole(String role);
  
  public abstract int getAccess(IApplication application);
  
  public abstract boolean hasAccess(IApplication application);
  
  public abstract boolean hasAccess(int productType, String application);
  
  public abstract boolean hasDeployAccess(IApplication application);
  
  public abstract boolean hasDeployAccess(int productType, String application);
  
  public abstract boolean hasGlobalAdminAccess(int productType);
  
  public abstract int getGlobalAccess(int productType);
  
  public abstract boolean hasAnyGlobalAccess(int productType);
  
  public abstract boolean hasAdminAccess(int productType, String application);
  
  public abstract boolean hasMigrateAccess(int productType, IApplication application);
  
  public abstract boolean hasModifyAccess(int productType, String application, String planType, int objectType);
  
  public abstract boolean hasCreateAccess(int productType, String application, int objectType);
  
  public abstract boolean hasViewAccess(int productType, String application, String planType, int objectType);
  
  public abstract boolean hasDeleteAccess(int productType, String application, String planType, int objectType);
  
  /**
   * This overload of hasDeployAccess adds plan type and object type to the two application-level
   * forms above.
   */
  public abstract boolean hasDeployAccess(int productType, String application, String planType, int objectType);
  
  public abstract boolean hasLaunchAccess(int productType, String application, String planType, int objectType);
  
  public abstract UserBean[] getUsersGroupsForApp(int productType, String application);
}
