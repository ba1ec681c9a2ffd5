/*
 * Validates a function call's arguments by passing them to the shared FunctionArgValidator, with
 * true as an extra flag.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;

public class FreeTextArgsFunctionHandler implements IFunctionHandler {

    @Override
    public void validate(Function function, com.brinera.calcmgr.functions.Function calcFunc, IFunctionHandlerContext context) throws Exception {
        FunctionArgValidator.validate(function, calcFunc, context, true);
    }
}
