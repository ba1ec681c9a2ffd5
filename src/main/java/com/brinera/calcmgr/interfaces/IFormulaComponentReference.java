/*
 * Component reference fixed to object type 11: every constructor sets it after the parent call,
 * and subclasses must supply the formula bean lookup.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.FormulaComponentBean;

public abstract class IFormulaComponentReference
  extends IComponentReference
{
  private static final long serialVersionUID = 7423731169255680296L;
  
  public IFormulaComponentReference()
  {
    setObjectType(11);
  }
  
  /**
   * Passes an empty name to the two-argument parent constructor.
   */
  public IFormulaComponentReference(int objectID)
  {
    super(objectID, "");
    setObjectType(11);
  }
  
  public IFormulaComponentReference(int objectID, String name)
  {
    super(objectID, name);
    setObjectType(11);
  }
  
  public abstract FormulaComponentBean getFormulaBean(IUserContext userContext);
}
