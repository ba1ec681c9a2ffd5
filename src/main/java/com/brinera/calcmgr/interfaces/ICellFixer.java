/*
 * Extends the resolver contract with lookups that expand functions, ranges and member expressions
 * into arrays of member names. It also sizes dimensions, counts or collects calculated members,
 * and reports the application and database names.
 */
package com.brinera.calcmgr.interfaces;

import java.util.HashSet;

public abstract interface ICellFixer
  extends IFixResolver
{
  public abstract String[] evaluateFunction(String function);
  
  public abstract String[] evaluateRangeOrGen(String expression, String dimension, boolean range);
  
  public abstract String[] getMbrList(String expression);
  
  public abstract String[] getDenseDimensions();
  
  public abstract long getDimSize(String dimension);
  
  /**
   * Members are passed as a HashSet, so callers must supply that concrete type rather than any
   * Set.
   */
  public abstract long countCalcMbrs(String dimension, HashSet<String> members);
  
  public abstract HashSet<String> getCalcMbrs(String dimension, HashSet<String> members);
  
  public abstract HashSet<String> getCalcDimMbrs(String dimension);
  
  public abstract String getAnyLvl0forDim(String dimension);
  
  public abstract String getApp();
  
  public abstract String getDB();
}
