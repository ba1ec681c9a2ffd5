/*
 * Looks up stored objects by numeric id, either through a typed getter for each kind or through
 * getBean with an object type code. It also hands out the designer for each kind of object, for
 * work beyond a single lookup.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;

public abstract interface ObjectIDResolver
{
  public abstract CoreBean getRuleSet(int id);
  
  public abstract CoreBean getRule(int id);
  
  public abstract CoreBean getComponent(int id);
  
  public abstract CoreBean getTemplate(int id);
  
  public abstract CoreBean getFolder(int id);
  
  public abstract CoreBean getVariable(int id);
  
  public abstract CoreBean getBean(int objectType, int id);
  
  public abstract RuleDesigner getRuleDesigner();
  
  public abstract RuleSetDesigner getRuleSetDesigner();
  
  public abstract VariableDesigner getVariableDesigner();
  
  public abstract ComponentDesigner getComponentDesigner();
  
  public abstract FolderDesigner getFolderDesigner();
  
  public abstract TemplateDesigner getTemplateDesigner();
}
