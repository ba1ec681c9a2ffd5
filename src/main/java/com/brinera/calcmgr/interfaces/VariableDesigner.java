/*
 * Designer for variables, queried by product type and scope and narrowed by application and plan
 * type, by object id, and by type codes. getVariableInScope and getVariablesInScope search a scope
 * by name or by type and value type. getVariable looks up one variable by name.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.VariableBean;

public abstract interface VariableDesigner
  extends CoreBeanDesigner
{
  public abstract VariableBean[] getVariables(IUserContext userContext, int productType, int scope, int[] types);
  
  public abstract VariableBean[] getVariables(IUserContext userContext, int productType, String application, String planType, int scope, int[] types);
  
  public abstract VariableBean[] getVariables(IUserContext userContext, int productType, int scope, int objectId, int[] types);
  
  public abstract CoreBean[] getBeans(IUserContext userContext, int productType, int scope);
  
  /**
   * Deletes several variables by id in one call, and is the only method here that declares an
   * exception.
   */
  public abstract void deleteBeans(IUserContext userContext, int[] ids)
    throws Exception;
  
  public abstract VariableBean getVariableInScope(IUserContext userContext, int productType, String application, String planType, int scope, int objectId, String name, boolean flag);
  
  public abstract VariableBean[] getVariablesInScope(IUserContext userContext, int productType, String application, String planType, int scope, int objectId, int type, int valueType, boolean flag);
  
  public abstract VariableBean getVariable(IUserContext userContext, int productType, String application, String planType, int scope, int objectId, String name);
}
