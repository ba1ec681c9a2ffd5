/*
 * Validates a rule's calc script, either passed in or generated from the rule. It prepares a
 * script buffer and parser settings from a validation context, then hands the text to the base
 * validator. Flags set before the call decide whether functions, members and variables are
 * checked. The member checks and function checks share one pooled name map, which dispose returns
 * to its cache. Parser and validation errors become ValidationException with the rule as source;
 * for formula rules, each error's position is mapped back through the buffer to the designer
 * object that produced that text.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.FunctionHandlerContext;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.Arrays;
import java.util.Map;

public class CalcScriptValidator extends BaseCalcScriptValidator implements
		IRuleValidator {

	private ValidateContext context;

	private CalcScriptStringBuffer calcBuffer = null;

	private boolean replaceRTP = false;

	protected boolean validateFunctions = true;

	protected boolean validateMembers = true;

	protected boolean validateVariables = true;

	/**
	 * Taken from CHashMapCache at construction and shared by the member validator and the function
	 * context; dispose releases it, so its lifetime matches this validator's.
	 */
	private CHashMap<String, Boolean> members = CHashMapCache.getMap();

	public CalcScriptValidator(ValidateContext context) {
		this.context = context;
	}

	public CalcScriptStringBuffer getCalcBuffer() {
		return calcBuffer;
	}

	public boolean isReplaceRTP() {
		return replaceRTP;
	}

	public void setReplaceRTP(boolean replaceRTP) {
		this.replaceRTP = replaceRTP;
	}

	public boolean isValidateFunctions() {
		return validateFunctions;
	}

	public void setValidateFunctions(boolean validateFunctions) {
		this.validateFunctions = validateFunctions;
	}

	public boolean isValidateMembers() {
		return validateMembers;
	}

	public void setValidateMembers(boolean validateMembers) {
		this.validateMembers = validateMembers;
	}

	public boolean isValidateVariables() {
		return validateVariables;
	}

	public void setValidateVariables(boolean validateVariables) {
		this.validateVariables = validateVariables;
	}

	/**
	 * Overwrites all five settings on the instance, so they also apply to later calls of
	 * validate() or validate(String).
	 */
	public void validate(String script, boolean checkMembers,
			boolean checkFunctions, boolean checkVariables, boolean allErrors,
			boolean replaceRTP) throws Exception {
		this.showAllErrors = allErrors;
		this.replaceRTP = replaceRTP;
		this.validateFunctions = checkFunctions;
		this.validateMembers = checkMembers;
		this.validateVariables = checkVariables;
		// Call validate
		validate(script);
	}

	public void validate() throws ValidationException {
		validate(null);
	}

	public void validate(String script) throws ValidationException {
		GenericLogger.entering();
		try {
			RuleBean rule = context.getRule();
			// A new buffer is built on each call and getCalcBuffer returns it; dispose releases
			// whichever buffer is held last.
			this.calcBuffer = new CalcScriptStringBuffer(context.getContext(),
					context.getAppService(), rule);
			this.calcBuffer.setObjectResolver(context.getObjectResolver());
			this.calcBuffer.setPlanType(context.getSrcPlanType());
			this.calcBuffer.setReplaceRTP(this.replaceRTP);
			this.calcBuffer.setRule(rule);
			this.calcBuffer.setReplaceVar(true);
			this.calcBuffer.setGenerateComments(false);
			this.calcBuffer.setAppService(context.getAppService());
			Map<Object,Object> map = CHashMapCache.getMap();
			// Fills a pooled map from the rule's variable usages and gives it to the buffer as its
			// rule variables map.
			VariableUsage.createMap(context.getRule().getVariableUsages(),
					map, true, false);
			this.calcBuffer.setRuleVarsMap(map);

			// With no script given, the rule designer writes the text into the buffer; keeping
			// that buffer is what lets errors be traced back to objects by line or offset later.
			if (script == null) {
				try {
					super.updateStatus(3210);
					context.getObjectResolver().getRuleDesigner()
							.generateScript(calcBuffer);
					script = calcBuffer.toString();
				} catch (Exception e) {
					ValidationException ve = new ValidationException(
							e.getMessage());
					ve.setSource(context.getRule());
					throw ve;
				}
			}

			try {
				// An empty script, whether passed in or generated, returns without any checks.
				if (Util.isEmpty(script))
					return;
				if (this.validateFunctions) {
					// The ASO setting is changed only when a source plan type exists.
					if (context.getSrcPlanType() != null)
						super
								.setSourcePlanTypeASO(context.getSrcPlanType()
										.isASO());
					super.setFuncContext(getFunctionContext());
					super.setUserFunctionStore(context.getUserFunnctions());
				}

				if (this.validateMembers) {
					// A new member validator is made on each call, sharing the members map and the
					// status monitor.
					super.setMemberValidator(new CalcScriptMemberValidator(
							context, members, this.monitor));
				}
				super.validate(script);
			} catch (ParsingException e) {
				ValidationException ve = new ValidationException(e
						.getErrorText());
				// Positions are copied only when the parser reported a column; a negative column
				// leaves the exception without a location.
				if (e.getBeginColumn() >= 0) {
					ve.setBeginLine(e.getBeginLine());
					ve.setBeginColumn(e.getBeginColumn());
					ve.setEndLine(e.getEndLine());
					ve.setEndColumn(e.getEndColumn());
				}
				ve.setSource(context.getRule());
				// For formulas replace object with original values
				if (!context.getRule().isScript()) {
					Object errObj = null;
					// The line and column are tried first; if the parser gave no line, a positive
					// character offset is used instead, and only a CoreBean found there replaces
					// the rule as source.
					int start = e.getBeginLine();
					if (start >= 0) {
						errObj = calcBuffer.getObjectFromLine(start, e
								.getBeginColumn());
					} else if ((start = e.getOffset()) > 0) {
						errObj = calcBuffer.getObjectFromOffset(start);
					}
					if (errObj instanceof CoreBean)
						ve.setSource(errObj);
				}
				// Because it is thrown from a catch clause, this exception is not caught by the
				// ValidationException handler below and leaves the method directly.
				throw ve;
			} catch (ValidationException e) {
				ValidationException.Error[] errors = e.getErrors();
				if (!Util.isEmpty(errors)) {
					// Errors are ordered by ErrorComparator before any source mapping and before
					// they reach the caller.
					Arrays.sort(errors, new ValidationException.ErrorComparator());
					if (!context.getRule().isScript()) {
						// For formulas replace object with original values
						for (ValidationException.Error error : errors) {
							// Each error first gets the rule as its source, then the object behind
							// its line if the buffer tracked one.
							error.setSource(context.getRule());
							// Also set source to the actual object if tracked
							Object errObj = null;
							int row = error.getBegLine();
							int col = error.getBegCol();
							if (row >= 0) {
								// A column of zero or less is treated as column 1, so an error
								// without a column still maps to the object that starts on that
								// line.
								errObj = calcBuffer.getObjectFromLine(row,
										col > 0 ? col : 1);
							}
							if (errObj instanceof CoreBean) {
								error.setSource(errObj);
							}
						}
					}
				}
				e.setSource(context.getRule());
				throw e;
			} catch (Throwable e) {
				// Any other failure becomes a ValidationException; the stack trace is logged only
				// when there is no message, and the error is then reported as "Internal Error".
				String msg = e.getMessage();
				if (msg == null) {
					GenericLogger.logStackTrace(e);
					msg = "Internal Error";
				}
				ValidationException ve = new ValidationException(msg);
				ve.setSource(context.getRule());
				throw ve;
			}
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Builds the function handler context over the shared members map, with the validation plan
	 * type as outline source and the same monitor.
	 */
	private IFunctionHandlerContext getFunctionContext() {
		FunctionHandlerContext funcContext = new FunctionHandlerContext(members);
		funcContext.setOutlineSource(context.getValidationPlanType());
		funcContext.setMonitor(this.monitor);
		return funcContext;
	}

	/**
	 * Checks that each variable used in the script exists in scope and that
	 * constant variables have a value. Each variable name is checked once.
	 */
	@Override
	protected void validateVariables(String script) {
		if (!this.validateVariables)
			return;

		GenericLogger.entering();

		Map<String,ParserToken> map = CHashMapCache.getMap();
		try {
			// For example, a script naming the same variable three times yields three tokens, but
			// the map below lets only the first reach the scope lookup.
			ParserToken[] vars = VariableHelper.parseVariableTokens(2, script, true);
			VariableDesigner varDesigner = context.getObjectResolver()
					.getVariableDesigner();
			for (ParserToken var : vars) {
				String name = var.toString();
				if (map.get(name) == null) {
					map.put(name, var);
					RuleBean rule = context.getRule();
					VariableBean varBean = varDesigner.getVariableInScope(
							context.getContext(), rule.getProductID(), rule
									.getLocation(), rule.getPlanType(), rule
									.getId(), rule.getObjectType(), name, true);

					// An unknown variable stops validation with a ParsingException at its line
					// unless all errors are wanted; in that case a message is added and the loop
					// continues.
					if (varBean == null) {
						if (!showAllErrors)
							throw new ParsingException(CalcManagerStrings
									.getString(
											2162,
											name), var.getBegLine(), true);
						else
							addMessage(var, CalcManagerStrings
									.getString(
											2162,
											name));
					} else if (varBean.isConstant()) {
						String value = varBean.toString(varBean.getProductID(),
								context.getSrcApplication());
						// Constant variables must produce a non-empty value for the source
						// application, except those whose isRTPVariable returns true.
						if (!varBean.isRTPVariable() && Util.isEmpty(value)) {
							addMessage(var, CalcManagerStrings
									.getString(
											2163,
											var));
						}
					}
				}
			}
		} finally {
			 CHashMapCache.releaseMap(map);
			GenericLogger.exiting();
		}
	}

	public void dispose() {
		// Releases the shared map first, then disposes the member validator, the base state and
		// the buffer, and finally drops the context, so the object is not usable afterwards.
		CHashMapCache.releaseMap(members);
		if (this.memberValidator != null)
			this.memberValidator.dispose();
		super.dispose();
		if (this.calcBuffer != null) {
			this.calcBuffer.release();
			this.calcBuffer = null;
		}
		this.context = null;
	}

}
