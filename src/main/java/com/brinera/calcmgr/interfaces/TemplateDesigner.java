/*
 * Designer for templates. It lists the system templates for an application and plan type and
 * transforms the templates used in a rule. It also generates script for one template reference
 * inside a container bean, and fetches a system template by id or by product type and name.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.MetadataService;

public abstract interface TemplateDesigner
  extends CoreBeanDesigner
{
  public abstract ITemplateBeanReference[] getSystemTemplatesInfo(IUserContext userContext, int productType, IApplication application, String planType)
    throws Exception;
  
  public abstract void transformTemplates(IUserContext userContext, IApplicationService appService, RuleBean rule)
    throws Exception;
  
  public abstract String generateScript(IUserContext userContext, MetadataService metadataService, ObjectIDResolver idResolver, IApplicationService appService, CoreBean containerBean, TemplateReferenceBean templateReference, boolean option1, boolean option2, boolean option3)
    throws Exception;
  
  public abstract CoreBean getSysTemplate(int id, boolean flag);
  
  public abstract CoreBean getSysTemplate(int productType, String name, boolean flag);
}
