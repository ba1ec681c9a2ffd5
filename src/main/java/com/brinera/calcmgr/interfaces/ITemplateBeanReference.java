/*
 * Read-only view of a template: its identity and location fields, its display text, DTP values and
 * prompts looked up by name, and its wizard steps. Wizard steps can be fetched all at once, by
 * name, by index below getWizardStepCount, or as the steps remaining after a named step.
 * isLastStep tells whether a named step is the final one.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.TemplateWizardStep;

public abstract interface ITemplateBeanReference
{
  public abstract boolean isSystem();
  
  public abstract int getProductID();
  
  public abstract String getLocation();
  
  public abstract String getPlanType();
  
  public abstract int getId();
  
  public abstract String getName();
  
  public abstract String getOriginalName();
  
  public abstract String getImageName();
  
  public abstract String getCalcType();
  
  public abstract String getSeq();
  
  public abstract String getComment();
  
  public abstract String getDescription();
  
  public abstract String getCaption();
  
  public abstract String getDTPValue(String name);
  
  public abstract TemplatePrompt getPrompt(String name);
  
  public abstract ITemplateHandler getTemplateHandler();
  
  public abstract TemplateWizardStep[] getWizardSteps();
  
  public abstract TemplateWizardStep[] getRemainingWizardSteps(String stepName);
  
  public abstract TemplateWizardStep getWizardStep(String stepName);
  
  public abstract boolean isLastStep(String stepName);
  
  public abstract int getWizardStepCount();
  
  public abstract TemplateWizardStep getWizardStep(int index);
  
  public abstract TemplatePrompt[] getPrompts();
}
