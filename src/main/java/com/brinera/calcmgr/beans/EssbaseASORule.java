/*
 * ASO rule built for validation. The constructor sets forValidation and the overridden setter
 * ignores changes. Allocation beans are created as non-fusion ones and given a prompt map built
 * from the template reference's prompts.
 */
package com.brinera.calcmgr.beans;

import java.util.Map;

public class EssbaseASORule extends ASORule
{

  public EssbaseASORule()
  {
    forValidation = true;
  }

  @Override
  public void setForValidation(boolean forValidation)
  {
  }

  @Override
  protected ASOAllocationBean getAllocationBean(TemplateReferenceBean refBean, TemplateBean templateBean)
      throws Exception
  {
    Map<String, TemplatePrompt> map = TemplatePrompt.createMap(refBean.getPrompts());
    return new com.brinera.calcmgr.beans.ASONonFusionAllocationBean(userContext, appService, resolver, functionStore, fixResolver,
        rule, ruleVariables, ruleVars, getPOVDimensions(), refBean,
        templateBean, map, forValidation, showAllErrors);
  }

}
