/*
 * Identity of the signed-in user, combined with the security checks it inherits, plus access to
 * the CSS user object and the product session context.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.css.common.CSSUserIF;

public abstract interface IUserContext extends ISecurity
{
  public abstract String getUserID();
  
  public abstract String getUserToken();
  
  public abstract String getIdentity();
  
  public abstract Object getKey();
  
  public abstract CSSUserIF getCSSUser();
  
  public abstract IProductSessionContext getProductSessionContext();
}
