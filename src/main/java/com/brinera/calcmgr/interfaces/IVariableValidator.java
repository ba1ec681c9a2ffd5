/*
 * Scope rules for variables: which variable types and value types a scope allows, and whether an
 * RTP variable is valid against an outline source.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.metadata.IOutlineSource;

public abstract interface IVariableValidator
{
  public abstract int[] getVariableTypesForScope(int scope);
  
  public abstract boolean isVariableValueTypesValidForScope(int valueType, int scope);
  
  public abstract boolean isRTPVariableValidForScope(IOutlineSource outlineSource, VariableBean variable);
}
