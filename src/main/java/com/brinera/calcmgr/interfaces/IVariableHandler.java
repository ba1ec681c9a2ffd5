/*
 * Lets an object report the variables it uses into a scan context, and substitute variable values
 * and return the replaced result.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.VariableScanContext;

import java.util.Map;

public abstract interface IVariableHandler
{
  public abstract void getVariablesUsed(VariableScanContext scanContext)
    throws Exception;
  
  public abstract Object replaceVariables(IApplicationService appService, Map<Object, Object> variables)
    throws Exception;
}
