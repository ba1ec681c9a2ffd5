/*
 * Abstract reference to a template. Each constructor sets object type code 19.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateBean;

public abstract class ITemplateReference
  extends IReference
{
  private static final long serialVersionUID = -3950840805255189923L;
  
  public ITemplateReference()
  {
    setObjectType(19);
  }
  
  public ITemplateReference(int id)
  {
    super(id, "");
    setObjectType(19);
  }
  
  public ITemplateReference(int id, String name)
  {
    super(id, name);
    setObjectType(19);
  }
  
  public abstract TemplateBean getTemplateBean(IUserContext userContext);
  
  /**
   * Lets generic code reach the template through the CoreBean entry point, so subclasses only need
   * to implement getTemplateBean.
   */
  public CoreBean getCoreBean(IUserContext user)
  {
    return getTemplateBean(user);
  }
}
