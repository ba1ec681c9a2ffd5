package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;

public class FirstArgValidator implements IFunctionHandler {

    private int argIndex = 0; // --> handle first argument generically.

    @Override
    public void validate(Function funcExpr, com.brinera.calcmgr.functions.Function calcFunc, IFunctionHandlerContext context) throws Exception {
        // First we validate generically
        FunctionArgValidator.validate(funcExpr, calcFunc, context);

        // Next check its type, if its not dimension then treat it as member by default
        String argType = calcFunc.getParameterList().getParameter(argIndex).getTypes()[0];

        // "dimension" in any case is checked as a dimension. Every other type is checked as a
        // member.
        if (argType.equalsIgnoreCase("dimension")) {
            argType = "dimension";
        } else {
            argType = "member";
        }

        FunctionArgValidator.validate(context, funcExpr, calcFunc, argType, argIndex);
    }
}
