/*
 * Bundles what a template handler needs while it validates prompts. This covers the user context,
 * the application service, the template and its reference, and the outline source. It also covers
 * the container bean, the fix and object id resolvers, the function store, the prompts to check
 * and the current step name.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.IOutlineSource;

public abstract interface ITemplateHandlerContext
{
  public abstract IUserContext getUserContext();
  
  public abstract IApplicationService getAppService();
  
  public abstract TemplateReferenceBean getTemplateReference();
  
  public abstract TemplateBean getTemplate();
  
  public abstract IOutlineSource getOutlineSource();
  
  public abstract CoreBean getContainerBean();
  
  public abstract IFixResolver getFixResolver();
  
  public abstract FunctionStore getFunctionStore();
  
  public abstract ObjectIDResolver getIDResolver();
  
  public abstract TemplatePrompt[] getPromptsForValidation();
  
  public abstract String getCurrentStep();
}
