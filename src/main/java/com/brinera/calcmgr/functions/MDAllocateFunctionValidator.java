/*
 * Validates a multi-dimensional allocate call. The second argument gives how many allocation-range
 * arguments follow, and that count shifts where the basis, rounding and rounding-error arguments
 * sit. The method checks the count, bounds the argument total, then hands each positional argument
 * to the inherited validate or checkValidAmount with the parameter index it maps to.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;

public class MDAllocateFunctionValidator extends AllocateFunctionValidator
{
    /**
     * Parameter indexes in the function definition. Every variable allocation-range argument is
     * checked against parameter 2, and the later slots are offset by the dimension count when read
     * from the argument list.
     */
    private static final int ALLOCRANGE_IND=2;

    private static final int BASIS_MEM_IND=3;

    private static final int ROUND_MEM_IND=4;

    private static final int ROUND_MEM_ERR_IND=9;

    @Override
    public void validate(com.brinera.calcmgr.expressions.Function function, Function calcFunc,
            IFunctionHandlerContext context) throws Exception
    {
        Argument[] args=function.getArguments();
        ParameterList params=calcFunc.getParameterList();
        int dimCount=0;

        // With two or fewer arguments dimCount stays 0, so minArgsReq is 4 and the size check
        // below rejects the call.
        if (args.length > 2)
        {
            String numDims=args[1].toString();
            if (Util.isEmpty(numDims))
            {
                throw new InvalidParametersException(2318, new Object[]{params.getParameter(1).getAbbreviation(), function});
            }

            if (!isInteger(numDims))
            {
                throw new InvalidParametersException(3197, new String[]{numDims, function.toString()});
            }

            dimCount=Integer.parseInt(numDims);
        }

        // Example: dimCount 2 gives minArgsReq 6, so index 5, the rounding slot, must exist as
        // well as the amount, count, two ranges and basis.
        int minArgsReq=dimCount + BASIS_MEM_IND + 1;
        if (args.length > params.getParameterCount() + dimCount || args.length < minArgsReq)
        {
            throw new InvalidParametersException(2153, function);
        }

        // Runs up to the basis argument only. With dimCount 2, indexes 2 and 3 go to the range
        // parameter and index 4 goes to the basis parameter. Index 1 was already checked as an
        // integer above.
        for (int i=0; i < minArgsReq - 1; i++)
        {
            String mbrName=args[i].toString();
            switch (i)
            {
                default:
                    if (i > 1 && i < dimCount + 2)
                        validate(params, ALLOCRANGE_IND, mbrName, context, function);
                    else
                        validate(params, BASIS_MEM_IND, mbrName, context, function);
                    break;

                case 0:
                    checkValidAmount(params, i, mbrName, context, params.getParameter(i).getName(), function);
                    break;

                case 1:
                    break;
            }
        }

        // The rounding member sits at dimCount + 3 and is skipped when empty. The rounding-error
        // member at dimCount + 8 is handled the same way.
        if (args.length >= dimCount + ROUND_MEM_IND)
        {
            String mbrName=args[dimCount + ROUND_MEM_IND - 1].toString();
            if (!Util.isEmpty(mbrName))
                validate(params, ROUND_MEM_IND, mbrName, context, function);
        }

        if (args.length >= dimCount + ROUND_MEM_ERR_IND)
        {
            String mbrName=args[dimCount + ROUND_MEM_ERR_IND - 1].toString();
            if (!Util.isEmpty(mbrName))
                validate(params, ROUND_MEM_ERR_IND, mbrName, context, function);
        }
    }

    /**
     * Returns true only when Integer.parseInt accepts the text, so a leading sign is allowed and
     * values outside int range give false.
     */
    private boolean isInteger(String val)
    {
        try
        {
            Integer.parseInt(val);
            return true;
        }
        catch (NumberFormatException nFE)
        {
            return false;
        }
    }
}
