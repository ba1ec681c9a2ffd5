/*
 * Maps members, variables and short dimension names to their dimensions, lists all dimensions, and
 * returns prompt XML for a template ID.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IFixResolver
{
  /**
   * Fixed marker string in braces, shared by implementers and callers of this interface.
   */
  public static final String USE_MBRRANGE_DIMENSION = "{MEMBER RANGE}";
  
  public abstract String getDimensionForMember(String member);
  
  public abstract String getDimensionForVariable(String variable);
  
  public abstract String getTemplatePromptXML(int templateID);
  
  public abstract String[] getDimensions();
  
  public abstract String getDimensionForShortDim(String shortDimension);
}
