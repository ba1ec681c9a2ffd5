/*
 * Makes ASO planning rules build an ASOPlanningAllocationBean for each template reference, passing
 * the rule's variables, POV dimensions and a prompt map.
 */
package com.brinera.calcmgr.beans;

import java.util.Map;

public class ASOPlanningRule extends ASORule {

	@Override
	protected ASOAllocationBean getAllocationBean(TemplateReferenceBean refBean, TemplateBean templateBean)
			throws Exception {
		Map<String, TemplatePrompt> map = TemplatePrompt.createMap(refBean.getPrompts());
		return new ASOPlanningAllocationBean(userContext, appService, resolver, functionStore, fixResolver, rule,
				this.ruleVariables, this.ruleVars, getPOVDimensions(), refBean, templateBean, map, forValidation,
				showAllErrors);
	}

}
