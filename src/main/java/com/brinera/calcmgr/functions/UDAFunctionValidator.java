/*
 * Checks a function call whose argument 0 is a dimension and argument 1 is a UDA value. The
 * generic argument checks and the dimension-type check on argument 0 run first, outside the try
 * block, so their exceptions pass through unchanged. The context then confirms that the unquoted
 * UDA exists for the unquoted dimension.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;

public class UDAFunctionValidator implements IFunctionHandler {
	private int dimArgIndex = 0, udaArgIndex = 1;
	public UDAFunctionValidator(){}
	
	@Override
	public void validate(com.brinera.calcmgr.expressions.Function funcExpr, Function calcFunc, IFunctionHandlerContext context)
			throws Exception {
		FunctionArgValidator.validate(funcExpr, calcFunc, context);
		FunctionArgValidator.validate(context, funcExpr, calcFunc, ParameterList.FUNC_PARAM_TYPE_DIM, dimArgIndex);
		
		String udaVal = funcExpr.getArgument(udaArgIndex).toString(); 
		String dimVal = funcExpr.getArgument(dimArgIndex).toString();
		try {
			// If either value is one the resolver says to skip, the UDA lookup is not done.
			if (MemberResolver.ignoreValidation(udaVal) || MemberResolver.ignoreValidation(dimVal)) {
				return;
			}
			udaVal = Util.removeDQuoteString(udaVal);
			dimVal = Util.removeDQuoteString(dimVal);
			if (!context.isValidUDA(dimVal, udaVal)){
				throw new InvalidParametersException(3196, new String[]{funcExpr.toString(), udaVal,dimVal} );
			}
		} catch (Exception e) {
			throw new CalcRuntimeException(e.getMessage(), false);
		}
	}

}
