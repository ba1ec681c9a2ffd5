/*
 * Adds calc script generation and DTP application to the XML generator contract. Generation walks
 * a hierarchy node, writes into the passed buffer and returns a buffer.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

public abstract interface IGenerator
  extends IXMLGenerator
{
  public abstract CalcScriptStringBuffer generateCalcScript(IHierarchy hierarchy, CalcScriptStringBuffer buffer);
  
  public abstract Object applyDTP(DTPContext context);
}
