/*
 * Answers validation questions for a function handler by looking names up in an IOutlineSource,
 * which must be set through the constructor or setOutlineSource before any check reaches it. An
 * optional map from member name to Boolean serves as a cache shared by isValidMember,
 * isAttributeMember and getInvalidMembers. Most checks first let the base class's ignoreValidation
 * accept a name outright, then strip double quotes before searching.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.IPlanningApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FunctionHandlerContext extends BaseFunctionHandlerContext
{
  private IOutlineSource outline;
  /**
   * Null disables caching. Entries are written into the map passed to the constructor, so results
   * stay visible to whoever holds that map.
   */
  private Map<String, Boolean> members = null;

  public FunctionHandlerContext()
  {
  }
  
  public FunctionHandlerContext(Map<String, Boolean> members)
  {
    this.members = members;
  }
  
  public FunctionHandlerContext(IOutlineSource outline)
  {
    this.outline = outline;
  }
  
  public IOutlineSource getOutlineSource()
  {
    return this.outline;
  }

  public void setOutlineSource(IOutlineSource otl)
  {
    this.outline = otl;
  }

  public boolean isValidDimension(String dimension) throws Exception
  {
    if (super.ignoreValidation(dimension)) return true;
    
    dimension = Util.removeDQuoteString(dimension);
    IDimension dim = getOutlineSource().findDimension(dimension);
    if(dim == null) return false;
    return true;
  }
  
  public boolean isValidBooleanAttributeDimension(String dimension) throws Exception
  {
    return isValidAttributeDimension(dimension, 1);
  }
  
  public boolean isValidNumericAttributeDimension(String dimension) throws Exception
  {
    return isValidAttributeDimension(dimension, 3);
  }
  
  public boolean isValidDateAttributeDimension(String dimension) throws Exception
  {
    return isValidAttributeDimension(dimension, 4);
  }
  
  @Override
  public boolean isValidTextAttributeDimension(String dimension) throws Exception
  {
    return isValidAttributeDimension(dimension, 2);
  }
  
  /**
   * The wrappers pass 1 for boolean, 2 for text, 3 for numeric and 4 for date. A dimension
   * qualifies only if it is an attribute dimension whose type code equals that value.
   */
  protected boolean isValidAttributeDimension(String dimension, int attributeType) throws Exception
  {
    if (ignoreValidation(dimension)) return true;
    
    dimension = Util.removeDQuoteString(dimension);
    IDimension dim = getOutlineSource().findDimension(dimension);
    if(dim == null) return false;

    return dim.isAttributeDimension() && dim.getAttributeDimensionType() == attributeType;
  }
  
  public boolean isValidAttributeDimension(String dimension) throws Exception
  {
    if (ignoreValidation(dimension)) return true;
    
    dimension = Util.removeDQuoteString(dimension);
    IDimension dim = getOutlineSource().findDimension(dimension);
    if(dim == null) return false;
    return dim.isAttributeDimension();
  }
  
  public boolean isAttributeMember(String member) throws Exception
  {
    if (ignoreValidation(member)) return true;
     
    member = Util.removeDQuoteString(member);
    
    if (members != null)
    {
      Boolean b = members.get(member);
      // Only a cached TRUE ends the check early; a cached FALSE is checked again below. Attribute
      // dimension names count as members without being cached.
      if (b != null && b == true) return b;
    }
    
    // is Top member of Attribute Dimension?
    if (isValidAttributeDimension(member)) return true;
    
    // The outline decides the remaining names, and its answer is cached under the unquoted name.
    if (!getOutlineSource().validateMember(null, member))
    {
      if (members != null) members.put(member, Boolean.FALSE);
      
      return false;
    }
    
    if (members != null) members.put(member, Boolean.TRUE);
    
    return true;
  }
  
  public String[] getInvalidMembers(String[] dims, String[] members) throws Exception
  {
    // Null or empty input is returned as it is; without a cache, the outline validates the whole
    // array.
    if (Util.isEmpty(members)) return members;
      
    if (this.members == null) return getOutlineSource().validateMembers(dims, members);
    
    CHashList<String, String> list = new CHashList<String, String>();
    List<String> cachedInvalid = new ArrayList<String>();
    try
    {
      // Uncached names are gathered for a single outline call and cached invalid names are set
      // aside; cached valid names are not checked again.
      for (String member : members)
      {
        Boolean b = this.members.get(member);
        if (b == null) list.add(member, member);
        else if (!b) cachedInvalid.add(member);
      }
      
      members = getOutlineSource().validateMembers(dims, list.toArray(new String[list.size()]));
      
      // Every checked name is first marked valid, and then those the outline returned are
      // overwritten as invalid; swapping the two loops would leave invalid names marked valid.
      for (String member : list)
        this.members.put(member, Boolean.TRUE);
      
      if (!Util.isEmpty(members))
      {
        for (String member : members)
          this.members.put(member, Boolean.FALSE);
      }
      
      // Cached invalid names come before newly found ones. With cache {A: false, B: true} and
      // input A, B, C where the outline rejects C, the result is A, C.
      if (cachedInvalid.isEmpty()) return members;
      if (!Util.isEmpty(members)) cachedInvalid.addAll(Arrays.asList(members));
      return cachedInvalid.toArray(new String[cachedInvalid.size()]);
    }
    finally
    {
      list.dispose();
    }
  }
  
  @Override
  public boolean isValidUDA(String dimension, String uda) throws Exception
  {
    // Special UDA names are accepted for any dimension: planning applications use the base class's
    // list, and others ask the application. Otherwise the named dimension must exist and carry the
    // UDA.
    if (super.ignoreValidation(uda)) return true;
      
    uda = Util.removeDQuoteString(uda);
    IApplication application = getOutlineSource().getApplication();
    if(application == null) return false;
    
    // Special uda usage. 
    if (application.isPlanning())
    {
      if (super.isSpecialPlanningUDA(uda)) return true;
    }
    else
      if (application.isSpecialUDA(uda)) return true;
    
    // Normal uda usage
    IDimension dim = getOutlineSource().findDimension(Util.removeDQuoteString(dimension));
    
    if(dim == null) return false;

    return dim.isUDA(uda);
  }

  @Override
  public boolean isValidMember(String member) throws Exception
  {
    // A cached answer of either value is returned at once, keyed by the member text as given.
    // Hidden planning members and dimension names are accepted without being cached, and only the
    // base class's result is stored.
    if (members != null)
    {
      Boolean b = members.get(member);
      if (b != null) return b;
    }
    
    if (getOutlineSource().isPlanning())
    {
      IPlanningApplication plnApp = getOutlineSource().getApplication().getInterface(IPlanningApplication.class);
      if (plnApp != null && plnApp.isHiddenMember(member)) return true;
    }

    IDimension dim = getOutlineSource().findDimension(Util.removeDQuoteString(member));
    if (dim != null) return true;
    
    boolean b = super.isValidMember(member);
    
    if (members != null) members.put(member, b ? Boolean.TRUE : Boolean.FALSE);
    
    return b;
  }
}
