/*
 * Gives planning rules their own allocation bean type with a separate template id. All population
 * logic, including populate and its range, target and offset steps, is inherited unchanged from
 * ASONonFusionAllocationBean. Both constructors only forward their arguments: one takes prompts
 * for validation, the other takes the rule's variables and their values.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

import java.util.Map;

public class ASOPlanningAllocationBean extends ASONonFusionAllocationBean {

	static final long serialVersionUID = -2170312295720875122L;
	/**
	 * Negative template id for this bean, set apart from the non-fusion bean's id of -240.
	 */
	public static final int ASOALLOCATIONPLANNING_TEMPLATE_ID = -2400;

	public ASOPlanningAllocationBean(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver resolver, FunctionStore functionStore, IFixResolver fixResolver, RuleBean rule,
			Dimension[] outerPOVDims, TemplateReferenceBean refBean, TemplateBean bean,
			TemplatePrompt[] promptsForValidation, Map<String, TemplatePrompt> prompts, boolean forValidation,
			boolean showAllErrors) throws Exception {
		super(userContext, appService, resolver, functionStore, fixResolver, rule, outerPOVDims, refBean, bean,
				promptsForValidation, prompts, forValidation, showAllErrors);
	}

	/**
	 * This form is used by ASOPlanningRule, which passes the rule variables and a prompt map built
	 * from the template reference's prompts.
	 */
	public ASOPlanningAllocationBean(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver resolver, FunctionStore functionStore, IFixResolver fixResolver, RuleBean rule,
			VariableBean[] ruleVariables, Map<Object, Object> ruleVars, Dimension[] outerPOVDims,
			TemplateReferenceBean refBean, TemplateBean bean, Map<String, TemplatePrompt> prompts,
			boolean forValidation, boolean showAllErrors) throws Exception {

		super(userContext, appService, resolver, functionStore, fixResolver, rule, ruleVariables, ruleVars,
				outerPOVDims, refBean, bean, prompts, forValidation, showAllErrors);
	}

}
