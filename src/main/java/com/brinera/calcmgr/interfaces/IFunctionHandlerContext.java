/*
 * Query context handed to function handlers. It extends member validation with checks on
 * dimensions, each attribute dimension kind, members, attribute members and UDAs. It also expands
 * ranges and expressions into member arrays, tests names for variables, expressions and functions,
 * and holds a settable script-variable map.
 */
package com.brinera.calcmgr.interfaces;

import java.util.Map;

public abstract interface IFunctionHandlerContext
  extends IMemberValidator
{
  /**
   * Only the boolean checks on dimensions, members and UDAs declare Exception. The expansion,
   * variable and expression tests do not, so callers must handle failures differently between the
   * two groups.
   */
  public abstract boolean isValidDimension(String dimension)
    throws Exception;
  
  public abstract boolean isValidBooleanAttributeDimension(String dimension)
    throws Exception;
  
  public abstract boolean isValidNumericAttributeDimension(String dimension)
    throws Exception;
  
  public abstract boolean isValidDateAttributeDimension(String dimension)
    throws Exception;
  
  public abstract boolean isValidTextAttributeDimension(String dimension)
    throws Exception;
  
  public abstract boolean isValidMember(String member)
    throws Exception;
  
  public abstract boolean isAttributeMember(String member)
    throws Exception;
  
  public abstract boolean isValidUDA(String dimension, String uda)
    throws Exception;
  
  public abstract String[] getRangeMembers(String range);
  
  public abstract String[] getExpressionMembers(String expression);
  
  public abstract boolean isCalcVariable(String name);
  
  public abstract boolean isEssbaseVariable(String name);
  
  public abstract boolean isPlanningExpression(String expression);
  
  public abstract boolean isFunction(String name);
  
  public abstract void setScriptVaribles(Map<String, String> scriptVariables);
  
  public abstract Map<String, String> getScriptVaribles();
  
  public abstract boolean isValidAttributeDimension(String dimension)
    throws Exception;
}
