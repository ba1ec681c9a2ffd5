/*
 * Fills an ASO allocation template's variables by running a fixed sequence of populate steps, each
 * storing named values through put. Most steps come from ASOAllocationBean. Range, target, offset
 * and the credit/debit members are replaced here: range members are widened to their level-0
 * descendants and joined into one cross-join expression, while target and offset become formatted
 * dimension-member lists.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

import java.util.Map;

public class ASONonFusionAllocationBean extends ASOAllocationBean {

	static final long serialVersionUID = -2170312295720875122L;
	public static final int ASOALLOCATIONNONFUSION_TEMPLATE_ID = -240;

	public ASONonFusionAllocationBean(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver resolver, FunctionStore functionStore, IFixResolver fixResolver, RuleBean rule,
			Dimension[] outerPOVDims, TemplateReferenceBean refBean, TemplateBean bean,
			TemplatePrompt[] promptsForValidation, Map<String, TemplatePrompt> prompts, boolean forValidation,
			boolean showAllErrors) throws Exception {
		super(userContext, appService, resolver, functionStore, fixResolver, rule, outerPOVDims, refBean, bean,
				promptsForValidation, prompts, forValidation, showAllErrors);
	}

	public ASONonFusionAllocationBean(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver resolver, FunctionStore functionStore, IFixResolver fixResolver, RuleBean rule,
			VariableBean[] ruleVariables, Map<Object, Object> ruleVars, Dimension[] outerPOVDims,
			TemplateReferenceBean refBean, TemplateBean bean, Map<String, TemplatePrompt> prompts,
			boolean forValidation, boolean showAllErrors) throws Exception {
		super(userContext, appService, resolver, functionStore, fixResolver, rule, ruleVariables, ruleVars,
				outerPOVDims, refBean, bean, prompts, forValidation, showAllErrors);

	}

	/**
	 * Runs each step once, in this order, on the same bean; the steps not defined below come from
	 * ASOAllocationBean.
	 */
	@Override
	public void populate() throws Exception {
		populatePOV();
		populateAmountInfo();
		populateZeroAmountOption();
		populateCreditDebitMembers();
		populateExcludeRange();
		populateTarget();
		populateRange();
		populateOffset();
		populateSpreadSkipOption();
		populateAllocationMethod();
		populateBasis();
		populateTargetTimeSpan(null);
		populateTargetBasisSpanOption();
		populateZeroBasisOption();
		populateNegativeBasisOption();
		populateRoundInfo();
	}

	protected void populateRange() throws Exception {
		Dimension[] rangeDims = getDTPDims("Range", true, false);
		// setMember below changes each dimension, so the loop works on the array from
		// Util.cloneArray rather than on the array that getDTPDims returned.
		rangeDims = (Dimension[]) Util.cloneArray(rangeDims);
		for (Dimension dm : rangeDims) {
			String member = dm.getMemberString();
			// An empty member is left alone, and a member that MDXHelper already sees as a
			// function is not wrapped again; for example, Acct100 becomes
			// @Level0Descendants(Acct100).
			if (!Util.isEmpty(member) && !MDXHelper.isFunction(member)) {
				member = "@Level0Descendants(" + member + ")";
				dm.setMember(member);
			}
		}
		// Joins every range dimension, widened or not, into one cross-join string that is stored
		// under range.
		String range = MDXHelper.getCrossJoinText(rangeDims, super.fixer);
		put("range", range);
	}

	protected void populateTarget() throws Exception {		
		Dimension[] targetDims = getDTPDims("Target", true, true);
		put("target", generateMDXFormattedDimMems(targetDims));
	}

	protected void populateOffset() throws Exception {
		Dimension[] offsetDims = getDTPDims("Offset", true, true);
		put("offset", generateMDXFormattedDimMems(offsetDims));
	}

	@Override
	protected void populateCreditDebitMembers() throws Exception {
		// Both keys are still stored, but each holds an empty string instead of a member.
		put("creditMember", "");
		put("debitMember", "");
	}

}
