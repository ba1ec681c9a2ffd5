package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;

/**
 * Checks allocate arguments. The first is an amount, which may be a number or a member. The second
 * and third are always checked. A fourth is checked only when supplied.
 */
public class AllocateFunctionValidator implements IFunctionHandler {

    private static final int ROUND_MEM_IND = 4;

    @Override
    public void validate(Function function, com.brinera.calcmgr.functions.Function calcFunc, IFunctionHandlerContext context) throws Exception {

        // At least 3 arguments and no more than the declared parameters, otherwise throw exception
        Argument[] args = function.getArguments();
        ParameterList params = calcFunc.getParameterList();
        // The count must lie between 3 and the declared parameter count. With 5 declared
        // parameters, 3 to 5 arguments pass; 2 or 6 throw 2153.
        if (args.length > params.getParameterCount() || args.length < 3) {
            throw new InvalidParametersException(2153, function);
        }

        // The first 3 arguments are mandatory to generate allocate calc script
        for (int i = 0; i < 3; i++) {
            String mbrName = args[i].toString();
            switch (i) {
                case 0: // first member
                    // The amount may be a plain number, which is not validated as a member
                    String paramName = params.getParameter(i).getName();
                    // An amount that parses as a double, such as "100" or "1.5e3", skips member
                    // validation entirely.
                    checkValidAmount(params, i, mbrName, context, paramName, function);
                    break;
                default:
                	validate(params, i, mbrName, context, function);
                    break;
            }
        }

        // The 4th argument may or may not be specified but it must be valid if specified.
        if (args.length >= 4) {
            String mbrName = args[3].toString();
            validate(params, 3, mbrName, context, function);

        }
    }

    protected void checkValidAmount(ParameterList params, int index, String mbrName, IFunctionHandlerContext context, String paramName, Function function) throws
            Exception {
        if (!isDouble(mbrName)) { //check valid member
            validate(params, index, mbrName, context, function);
        }
    }

    protected boolean isDouble(String val) {
        try {
            // Double.parseDouble also accepts surrounding whitespace, "NaN" and "Infinity", so
            // these count as amounts too.
            Double.parseDouble(val);
            return true;
        } catch (NumberFormatException nFE) {
            return false;
        }
    }


    protected void validate(ParameterList params, int index, String mbrName, IFunctionHandlerContext context, Function function) throws Exception {

        Parameter param = params.getParameter(index);
        // No parameter at this index means no check at all.
        if (param != null) {
            // An empty value for a mandatory parameter fails with 2318 before any member lookup.
            // An empty optional value still goes to validateArgument.
            if (!param.isOptional() && Util.isEmpty(mbrName)) {
                throw new InvalidParametersException(2318, new Object[] { param.getName(), function });
            }
        	params.validateArgument(params.getParameter(index), mbrName, function.toString(), context, false);
        }
    }
}
