/*
 * Checks a call of at least three arguments. The first is an attribute dimension or else an
 * attribute member. The second must be one of the allowed values of parameter 1. The third is a
 * whole number, an "@"-prefixed value or an attribute member.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidAttributeMemberException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;

public class WithAttrFunctionValidator implements IFunctionHandler {
	@Override
	public void validate(com.brinera.calcmgr.expressions.Function function, Function calcFunc, IFunctionHandlerContext context)
			throws Exception {
		Argument args[] = function.getArguments();
		ParameterList params = calcFunc.getParameterList();
		
		// Arguments beyond the third are not checked.
		if (args.length < 3) {
			throw new InvalidParametersException(2153, function);
		}
		
		String attribDim = args[0].toString();
		if (!(context.isValidAttributeDimension(attribDim))) {
			validateAttributeMember(attribDim, context);
		}
		
		String operator = args[1].toString();
		// Matching ignores case, and values starting with "@name" are accepted without a match.
		ParameterList.validateValues(operator, params.getParameter(1).getValues(), function.toString());
		
		String argVal = args[2].toString();
		// For example, "100" parses and passes, while "Red" or "1.5" fails to parse and is checked
		// as an attribute member.
		if (!(argVal.startsWith("@"))) {
			try {
				Long.parseLong(argVal);
			}
			catch (NumberFormatException nfe) {
				validateAttributeMember(argVal, context);
			}
		}
	}
	
	private void validateAttributeMember(String argVal, IFunctionHandlerContext funcContext) throws Exception {
        // In scripting relation helper can suggest users to use a script variables
		// so it should be ignored for validation.
		if (MemberResolver.ignoreValidation(argVal, funcContext.getScriptVaribles())) return;
		argVal = Util.removeDQuoteString(argVal);
		if (!(funcContext.isAttributeMember(argVal))) {
			throw new InvalidAttributeMemberException(argVal);
		}
	}
}
