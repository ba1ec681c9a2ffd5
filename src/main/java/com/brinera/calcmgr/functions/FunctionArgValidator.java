/*
 * Static checks of a parsed function call against a Function definition. Argument count and type
 * checks are handed to the ParameterList. The five-argument validate resolves dimension and member
 * arguments through the IFunctionHandlerContext and reports failures as exceptions.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;

public class FunctionArgValidator
{
  public static void validate(com.brinera.calcmgr.expressions.Function fn, Function calcFunc, IFunctionHandlerContext context) throws Exception
  {
    // Same as the four-argument form with validateOnlyArgCountType set to false.
    validate(fn, calcFunc, context, false);
  }
  
  public static void validate(com.brinera.calcmgr.expressions.Function fn, Function calcFunc, IFunctionHandlerContext context, boolean validateOnlyArgCountType) throws Exception
  {
    // Passes the call's arguments and its text, taken from toString, to the parameter list, which
    // does the checking.
    calcFunc.getParameterList().validateArguments(fn.getArguments(), fn.toString(), context, validateOnlyArgCountType);
  }
  
  public static void validate(IFunctionHandlerContext context, com.brinera.calcmgr.expressions.Function funcExpr, Function calcFunc, String validateFor, int argIndex) throws InvalidParametersException
  {
    // Only dimension and member checks, matched case-insensitively, are handled; any other
    // validateFor value, or an argument that is null, returns without checking.
    if((validateFor.equalsIgnoreCase("dimension") || 
        validateFor.equalsIgnoreCase("member")) && 
       funcExpr.getArgument(argIndex) != null)
    {
      String argVal = funcExpr.getArgument(argIndex).toString();
      
      int paramCount;
      Parameter param;
      
      // Arguments past the last parameter are checked against the last parameter
      if(argIndex >= (paramCount = calcFunc.getParameterList().getParameterCount()))
        param = calcFunc.getParameterList().getParameter(paramCount - 1);
      else
        param = calcFunc.getParameterList().getParameter(argIndex);
      
      // When the parameter's first type is range, the context expands the argument into its
      // members; a null expansion leaves nothing to check.
      boolean isRange = (param.getTypes()[0].equalsIgnoreCase("range"));
      
      String[] members;
      
      if(isRange)
        members = context.getRangeMembers(argVal);
      else
        members = new String[]{argVal};
      
      if(members != null)
      for(int i=0; i< members.length; i++)
      {
        argVal = members[i];
        
        try
        {
          if(validateFor.equalsIgnoreCase("dimension"))
          {
            if(!MemberResolver.ignoreValidation(argVal, context.getScriptVaribles()))
            {
              argVal = Util.removeDQuoteString(argVal);
              if(!context.isValidDimension(argVal))
                throw new InvalidParametersException(2154, argVal);
            }
          }
          else if(validateFor.equalsIgnoreCase("member"))
          {
            // Ignored names are skipped. Other names are split by
            // MemberResolver.getMembersFromCrossDim, and each part, with quotes removed, must be
            // valid or error 2155 is raised.
            if(MemberResolver.ignoreValidation(argVal, context.getScriptVaribles())) continue;
            
            String[] mbrs = MemberResolver.getMembersFromCrossDim(argVal);
            
            for(String mbr:mbrs)
            {
              argVal = Util.removeDQuoteString(mbr);
              
              if(!context.isValidMember(argVal))
                throw new InvalidParametersException(2155, argVal);
            }
          }
          
        }
        catch(InvalidParametersException e)
        {
          // InvalidParametersException passes through unchanged; any other failure from the
          // context is rewrapped as a CalcRuntimeException that carries only the message.
          throw e;
        }
        catch(Exception e)
        {
          throw new CalcRuntimeException(e.getMessage(), false); 
        }
      }
    }
  }
  
}
