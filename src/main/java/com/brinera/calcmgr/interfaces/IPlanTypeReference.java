/*
 * Concrete reference to a plan type. It is built with object ID -1, the plan type as its name,
 * object type 22, and the given product and application.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.excp.ObjectNotExistsException;

public class IPlanTypeReference
  extends IReference
{
  static final long serialVersionUID = 2907990224651579361L;
  
  public IPlanTypeReference(int prodID, String application, String planType)
  {
    super(-1, planType);
    setObjectType(22);
    setProductType(prodID);
    setApplication(application);
  }
  
  public boolean isValid(IUserContext userContext)
    throws ObjectNotExistsException
  {
    return false;
  }
  
  public CoreBean getCoreBean(IUserContext userContext)
  {
    return null;
  }
}
