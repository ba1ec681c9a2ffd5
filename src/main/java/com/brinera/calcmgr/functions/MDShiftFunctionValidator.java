/*
 * Checks a multi-dimensional shift call. The first argument must be a member, followed by groups
 * of three arguments whose second and third entries are validated as a dimension and a member,
 * unless MemberResolver.ignoreValidation flags the group's first entry.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;

public class MDShiftFunctionValidator implements IFunctionHandler
{
    public MDShiftFunctionValidator()
    {
    }

    @Override
    public void validate(com.brinera.calcmgr.expressions.Function funcExpr, Function calcFunc,
            IFunctionHandlerContext context)
    {
        Argument[] args=funcExpr.getArguments();
        // Accepted counts are 3, 4, 7, 10 and so on. With 3 arguments setCounts is (3-1)/3 = 0, so
        // no group is checked.
        if (args.length < 3 || (args.length > 4 && ((args.length - 4) % 3 != 0)))
        {
            throw new InvalidParametersException(2153, funcExpr);
        }

        FunctionArgValidator.validate(context, funcExpr, calcFunc, "member", 0);

        int setCounts=(args.length - 1) / 3;

        for (int j=0; j < setCounts; j++)
        {
            String argVal=args[j * 3 + 1].toString();
            if (!MemberResolver.ignoreValidation(argVal, context.getScriptVaribles()))
            {
                FunctionArgValidator.validate(context, funcExpr, calcFunc, "dimension", j * 3 + 2);

                FunctionArgValidator.validate(context, funcExpr, calcFunc, "member", j * 3 + 3);
            }
        }
    }
}
