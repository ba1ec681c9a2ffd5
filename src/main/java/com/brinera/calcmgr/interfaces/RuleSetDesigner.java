/*
 * Designer for rule sets that renders a sequence bean as script text.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.SequenceBean;

public abstract interface RuleSetDesigner
  extends CoreBeanDesigner
{
  public abstract String generateScript(IUserContext userContext, SequenceBean sequence);
}
