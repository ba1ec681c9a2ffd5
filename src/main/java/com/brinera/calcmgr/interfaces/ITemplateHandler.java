/*
 * Fills and checks template prompt values. The apply methods fill non-prompt values into a
 * template reference for the given dimensions, at global or local level; one global form also
 * takes a database. validatePromptValues checks prompts against an application through a handler
 * context. validateForSourceOutline checks against an outline source.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IOutlineSource;

public abstract interface ITemplateHandler
{
  public abstract void applyGlobalNonPromptsWithValues(ITemplateBeanReference templateReference, IDatabase database, Dimension[] dimensions);
  
  public abstract void applyGlobalNonPromptsWithValues(TemplateReferenceBean templateReference, Dimension[] dimensions);
  
  public abstract void applyLocalNonPromptsWithValues(TemplateReferenceBean templateReference, Dimension[] dimensions);
  
  public abstract boolean validatePromptValues(IApplication application, ITemplateHandlerContext context)
    throws Exception;
  
  public abstract void validateForSourceOutline(IOutlineSource outlineSource)
    throws Exception;
}
