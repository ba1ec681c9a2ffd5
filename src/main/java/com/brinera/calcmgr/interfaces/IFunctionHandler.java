/*
 * Validates one parsed function call against its definition, using the context for lookups, and
 * reports failure by throwing.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.expressions.Function;

public abstract interface IFunctionHandler
{
  /**
   * Two types share the simple name Function: the parameter comes from expressions, the definition
   * from functions.
   */
  public abstract void validate(Function function, com.brinera.calcmgr.functions.Function functionDefinition, IFunctionHandlerContext context)
    throws Exception;
}
