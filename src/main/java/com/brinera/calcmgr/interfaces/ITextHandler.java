/*
 * Search and replace over the text an object holds. findText returns a result object built from
 * the search context.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;

public abstract interface ITextHandler
{
  public abstract Object findText(SearchContext searchContext);
  
  public abstract void replaceText(ReplacementContext replacementContext);
}
