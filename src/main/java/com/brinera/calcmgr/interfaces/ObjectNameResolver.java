/*
 * Name-based counterpart to id lookup. It finds a rule set, rule, component, template, folder or
 * variable by product type, application and name. Each method declares the checked
 * ObjectNotExistsException, so callers must catch or declare it.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.excp.ObjectNotExistsException;

public abstract interface ObjectNameResolver
{
  public abstract CoreBean getRuleSet(int productType, String application, String name)
    throws ObjectNotExistsException;
  
  public abstract CoreBean getRule(int productType, String application, String name)
    throws ObjectNotExistsException;
  
  public abstract CoreBean getComponent(int productType, String application, String name)
    throws ObjectNotExistsException;
  
  public abstract CoreBean getTemplate(int productType, String application, String name)
    throws ObjectNotExistsException;
  
  public abstract CoreBean getFolder(int productType, String application, String name)
    throws ObjectNotExistsException;
  
  public abstract CoreBean getVariable(int productType, String application, String name)
    throws ObjectNotExistsException;
}
