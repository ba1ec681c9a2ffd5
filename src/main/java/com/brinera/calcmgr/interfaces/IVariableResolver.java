/*
 * Answers whether a variable name is visible in the current scope.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IVariableResolver
{
  public abstract boolean variableInScope(String name);
}
