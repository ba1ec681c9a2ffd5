/*
 * Accepts every cross-reference call: validate returns at once and never throws, so no argument
 * count or member check is made.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;

/**
 * cross reference function skip validation
 */
public class XrefFunctionValidator implements IFunctionHandler {
    @Override
    public void validate(com.brinera.calcmgr.expressions.Function funcExpr,
            Function calcFunc,
            IFunctionHandlerContext context) throws Exception {
        // nothing to validate
    }
}
