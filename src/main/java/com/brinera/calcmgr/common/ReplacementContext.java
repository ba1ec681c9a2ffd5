package com.brinera.calcmgr.common;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

/**
 * Context object for replace text feature.
 */
public class ReplacementContext {
  private SearchContext searchContext;
  private String replacementText;
  /**
   * Holds the constructor arguments. objectFinder and parentBean stay null until their setters are
   * called, and userContext cannot be changed afterwards.
   */
  private boolean replaceAll;
  private int replacementCount;
  private ObjectIDResolver objectFinder;
  private IUserContext userContext;
  private CoreBean parentBean;

  /**
   * @param userContext
   * @param searchContext
   * @param replacementText
   * @param replaceAll
   */
  public ReplacementContext(IUserContext userContext, SearchContext searchContext,
      String replacementText, boolean replaceAll) {
    this.userContext = userContext;
    this.searchContext = searchContext;
    this.replaceAll = replaceAll;
    this.replacementText = replacementText;
  }

  /**
   * 
   * @return search Context
   */
  public SearchContext getSearchContext() {
    return searchContext;
  }

  /**
   * @param searchContext
   */
  public void setSearchContext(SearchContext searchContext) {
    this.searchContext = searchContext;
  }

  /**
   * @return replace all flag
   */
  public boolean isReplaceAll() {
    return replaceAll;
  }

  /**
   * Set replace all
   * 
   * @param replaceAll
   */
  public void setReplaceAll(boolean replaceAll) {
    this.replaceAll = replaceAll;
  }

  /**
   * @return replacement count
   */
  public int getReplacementCount() {
    return replacementCount;
  }

  /**
   * @param replacementCount
   */
  public void setReplacementCount(int replacementCount) {
    this.replacementCount = replacementCount;
  }

  /**
   * Add to the replacement count
   * 
   * @param replacementCount
   */
  public void addReplacementCount(int replacementCount) {
    // Accumulates onto the current total, whereas setReplacementCount replaces it.
    this.replacementCount += replacementCount;
  }

  /**
   * Get the Filter
   * 
   * @return a filter
   */
  public TextFilter getFilter() {
    // Delegates to searchContext, so it needs a non-null search context.
    return searchContext.getFilter();
  }

  /**
   * @return replacement text
   */
  public String getReplacementText() {
    return replacementText;
  }

  /**
   * @param replacementText
   */
  public void setReplacementText(String replacementText) {
    this.replacementText = replacementText;
  }

  /**
   * @return Object finder
   */
  public ObjectIDResolver getObjectFinder() {
    return objectFinder;
  }

  /**
   * @param objectFinder
   */
  public void setObjectFinder(ObjectIDResolver objectFinder) {
    this.objectFinder = objectFinder;
  }

  /**
   * @return User context
   */
  public IUserContext getUserContext() {
    return userContext;
  }

  /**
   * @return Bean
   */
  public CoreBean getParentBean() {
    return parentBean;
  }

  /**
   * @param parentBean
   */
  public void setParentBean(CoreBean parentBean) {
    this.parentBean = parentBean;
  }
}
