/*
 * Designer for rules that turns a rule bean into calculation script. The full generateScript form
 * takes three boolean options and the short form omits them. generateDebugScript adds a slice and
 * an int mode and returns a String. A further overload writes into a CalcScriptStringBuffer it is
 * given.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

public abstract interface RuleDesigner
  extends CoreBeanDesigner
{
  public abstract Object generateScript(IUserContext userContext, ObjectIDResolver idResolver, IApplicationService appService, RuleBean rule, boolean option1, boolean option2, boolean option3)
    throws Exception;
  
  public abstract Object generateScript(IUserContext userContext, ObjectIDResolver idResolver, IApplicationService appService, RuleBean rule)
    throws Exception;
  
  public abstract String generateDebugScript(IUserContext userContext, ObjectIDResolver idResolver, IApplicationService appService, RuleBean rule, boolean option1, boolean option2, Slice slice, boolean option3, int mode)
    throws Exception;
  
  public abstract CalcScriptStringBuffer generateScript(CalcScriptStringBuffer buffer)
    throws Exception;
}
