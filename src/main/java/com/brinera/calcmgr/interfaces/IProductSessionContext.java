/*
 * Per-product session hook. It reports which product types it supports, its name and its
 * ProductContext, filters applications, and records the source application, plan type and
 * location. It also lists allowed object types and reacts to session parameters, newly created
 * objects and rule subtype checks.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.Properties;

public abstract interface IProductSessionContext
{
  public abstract boolean supportProduct(int productType);
  
  public abstract String getName();
  
  public abstract ProductContext getProductContext();
  
  public abstract boolean exlcudeApplication(String application, int productType, boolean includeAll, String location, String filter);
  
  public abstract void setSourceProduct(IApplication application, String planType, String location);
  
  public abstract int[] getAllowedObjectTypes();
  
  public abstract void handleSessionParameter(Properties parameters);
  
  public abstract void handleCreateNewObject(Object object);
  
  public abstract boolean isDefaultRuleSubType(IApplication application, String subType);
}
