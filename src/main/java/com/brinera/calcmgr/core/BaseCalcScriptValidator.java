package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.parser.BaseCalcScriptMemberValidator;
import com.brinera.calcmgr.parser.CalcScriptFunctionValidator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Validates a calc script by parsing it, then checking members and functions when their validators
 * are set; errors collect in errorList.
 */
public class BaseCalcScriptValidator {
	protected boolean showAllErrors = true;
	protected ArrayList<ValidationException.Error> errorList = null;
	protected CalcScriptParseHelper parser = new CalcScriptParseHelper();
	protected IFunctionHandlerContext funcContext;
	protected FunctionStore userFunctionStore;
	protected BaseCalcScriptMemberValidator memberValidator;
	protected IStatusMonitor monitor = null;
	protected boolean isASO = false;
	
	public void setSourcePlanTypeASO(boolean isASO){
		this.isASO = isASO;
	}
	
	/**
	 * @return the userFunctionStore
	 */
	public FunctionStore getUserFunctionStore() {
		return userFunctionStore;
	}

	/**
	 * @param userFunctionStore the userFunctionStore to set
	 */
	public void setUserFunctionStore(FunctionStore userFunctionStore) {
		this.userFunctionStore = userFunctionStore;
	}

	public boolean isShowAllErrors() {
		return this.showAllErrors;
	}

	/**
	 * Returns null, not an empty array, when there are no errors.
	 */
	public ValidationException.Error[] getErrors() {
		if (!Util.isEmpty(errorList))
			return errorList.toArray(new ValidationException.Error[errorList.size()]);
		return null;
	}

	/**
	 * @return the memberValidator
	 */
	public BaseCalcScriptMemberValidator getMemberValidator() {
		return memberValidator;
	}

	/**
	 * @param memberValidator the memberValidator to set
	 */
	public void setMemberValidator(BaseCalcScriptMemberValidator memberValidator) {
		this.memberValidator = memberValidator;
	}

	/**
     * @param showAllErrors
     *            the showAllErrors to set
     */
	public void setShowAllErrors(boolean showAllErrors) {
		this.showAllErrors = showAllErrors;
	}

	/**
	 * @return the funcContext
	 */
	public IFunctionHandlerContext getFuncContext() {
		return funcContext;
	}

	/**
	 * @param funcContext
	 *            the context to set
	 */
	public void setFuncContext(IFunctionHandlerContext funcContext) {
		this.funcContext = funcContext;
	}

	/**
	 * Validates the calc script and throws on errors
	 * 
	 * @param script
	 *            the calc script to validate
	 * @throws Exception
	 */
	public void validate(String script) throws ValidationException, ParsingException, Exception {
		validate(script, true);
	}

	/**
	 * Validates the calc script
	 * 
	 * @param script
	 *            the calc script to validate
	 * @param throwErrors
	 *            flag specifies whether to throw a ValidationException when
	 *            errors were found.
	 * @throws Exception
	 */
	public void validate(String script, boolean throwErrors) throws ValidationException, ParsingException, Exception {
		parser.parse(script, true);

		// The map is borrowed from a shared cache and must be given back through releaseMap; the
		// finally returns it even when a step throws.
		Map<String, String> scriptVars = CHashMapCache.getMap();
		try {
			parser.findScriptVariables(scriptVars);
			// status messages are looked up by string id
			updateStatus(25, 3211);
			//validate members
			if (memberValidator != null) {

				updateStatus(25, 3212);
				// Members are checked only when a member validator is set, and functions only when
				// a function context is set.
				validateMembers(this.showAllErrors ? parser
						.getAllMemberTokens(scriptVars, true) : parser
						.getAllMemberTokens(scriptVars, true), scriptVars);
				updateStatus(50, 3213);
			}
			//validate functions
			if (funcContext != null) {
				updateStatus(50, 3214);
				validateFunctions(parser.getFunctionTokens(true), scriptVars);
				updateStatus(75, 3213);
			}
			//validate generic
			updateStatus(75, 3216);
			validateVariables(script);

			updateStatus(75, 3217);
			updateStatus(100, null);
		} finally {
			CHashMapCache.releaseMap(scriptVars);
		}
		// The exception is raised only after the map has been released, and only when the joined
		// message is non-empty.
		if (throwErrors) {
			String errorMsg = this.getMessage();
			if (!Util.isEmpty(errorMsg)) {
				ValidationException excp = new ValidationException(errorMsg);
				excp.setErrors(this.getErrors());
				throw excp;
			}
		}

	}
	/**
	 * Validate functions in the calc script
	 * 
	 * @param tokens
	 * @param scriptVars
	 */
	protected void validateFunctions(ParserToken[] tokens, Map<String, String> scriptVars) {

		// An empty token array skips validation; a null array is not handled here.
		if (tokens.length == 0)
			return;

		// A fresh validator is made for each call and disposed in finally, so it is released even
		// when validation throws.
		CalcScriptFunctionValidator fnValidator = this.getCalcscriptFunctionValidator();
		try {
			funcContext.setScriptVaribles(scriptVars);
			fnValidator.setUserFunctionStore(this.userFunctionStore);
			fnValidator.setFunctionContext(funcContext);
			fnValidator.validate(tokens, showAllErrors);
			ValidationException.Error[] errors = fnValidator.getErrors();
			if(!Util.isEmpty(errors)){
				if (errorList == null)
					errorList = new ArrayList<ValidationException.Error>();
				Util.addToArrayList(errorList, errors);
			}
		} finally {
			fnValidator.dispose();
		}
	}

	/**
	 * Validates the members in the calc script
	 * 
	 * @param tokens
	 * @param scriptVars
	 * @throws Exception
	 */
	protected void validateMembers(ParserToken[] tokens,
			Map<String, String> scriptVars) throws Exception {

		if (Util.isEmpty(tokens))
			return;
		memberValidator.validate(tokens, showAllErrors);
		ValidationException.Error[] errors = memberValidator.getErrors();
		if(!Util.isEmpty(errors)){
			if (errorList == null)
				errorList = new ArrayList<ValidationException.Error>();
			Util.addToArrayList(errorList, errors);
		}
	}

	/**
	 * Add error message to the error list
	 * 
	 * @param message
	 */
	protected void addMessage(String message) {
		addMessage(null, message);
	}

	/**
	 * Add error message for a token to the error list
	 * 
	 * @param token
	 * @param message
	 */
	protected void addMessage(ParserToken token, String message) {
		// Null or empty messages are ignored, so they never add an error.
		if ((message != null) && (message.length() > 0)) {
			if (errorList == null)
				errorList = new ArrayList<ValidationException.Error>();
			errorList.add(new ValidationException.Error(message, token));
		}
	}
	
	/**
	 * Checks the unmatched brackets in the calc script
	 * @param script
	 */
	protected void checkUnmatchedBrackets(String script) {
		// The exception position is the first unmatched offset only.
		int[] offsets = Util.getUnmatchedGroups(script);

		if (offsets != null) {
			String msg = Util.getUnmatchedGroupsString(script, offsets);			
			throw new ParsingException("Unmatched token found: " + msg, offsets[0]);
		}
	}
	
	/**
	 * Validate calc script syntax
	 * 
	 * @param script
	 * @return true if the script parses
	 */
	public static boolean validateScriptSyntax(String script) {
		// Returns true or throws; it never returns false. A ParsingException is rethrown as a
		// ValidationException carrying only the error text.
		try {
			CalcScriptParseHelper parser = new CalcScriptParseHelper();
			parser.parse(script);

		} catch (ParsingException e) {
			ValidationException ve = new ValidationException(e.getErrorText());
			throw ve;
		}
		return true;
	}

	/**
	 * Get calc script function validator instance
	 * 
	 * @return calc script function validator
	 */
	protected CalcScriptFunctionValidator getCalcscriptFunctionValidator() {
		CalcScriptFunctionValidator validator = new CalcScriptFunctionValidator();
		// ASO plan types also get the Fusion function store.
		if(isASO){
			validator.setPlanTypeFunctionStore(FunctionStore.getFusionStore());
		}
		return validator;
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void validateVariables(String script){		
	}

	public void setMonitor(IStatusMonitor monitor) {
		this.monitor = monitor;
	}

	protected void updateStatus(int completion, String msg) {
		if (monitor != null) {
			// An empty message falls back to the percent-only call.
			if (!Util.isEmpty(msg))
				monitor.setPercentCompleted(completion, msg);
			else
				monitor.setPercentCompleted(completion);
		}
	}
	
	protected void updateStatus(int completion, int msgID) {
		if (monitor != null) {
				// The message id is resolved through CalcManagerStrings on every call.
				monitor.setPercentCompleted(completion, CalcManagerStrings.getString(msgID));
		}
	}
	
	protected void updateStatus(String msg) {
		if (monitor != null && !Util.isEmpty(msg)) 
			monitor.setStatusMessage(msg);
	}
	
	protected void updateStatus(int msgID) {
		if (monitor != null) 
			monitor.setStatusMessage(CalcManagerStrings.getString(msgID));
	}

	/**
	 * Get error message for all errors
	 * 
	 * @return the message
	 */
	public String getMessage() {
		// Joins every collected error with newlines. errorList is not cleared between validate
		// calls, only by dispose.
		if (this.errorList != null) {
			StringBuilder msg = new StringBuilder();
			for (ValidationException.Error error : errorList){
				if (msg.length() != 0)
					msg.append("\n");
				msg.append(error.getMessage());
			}
			return msg.toString();
		} 
		return null;
	}

	public void dispose() {
		// Once parser is null, validate can no longer be called on this instance.
		if (parser != null) {
			parser.dispose();
			parser = null;
		}
		errorList = null;
		funcContext = null;
		userFunctionStore = null;
		memberValidator = null;
	}
}
