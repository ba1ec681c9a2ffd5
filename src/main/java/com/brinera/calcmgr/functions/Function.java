/*
 * Describes one calculation function as data: its name, descriptive texts, category, return type,
 * an optional handler class name, a ParameterList, and string arrays that limit it to certain
 * dimensions, contexts and calc types. The availability checks match contexts and calc types
 * case-insensitively against the include and exclude arrays, and supportDimension matches
 * dimension names. generateXML writes the function out and hands the parameters to the
 * ParameterList. generateResourceString sets the description label that localize later reads from
 * a ResourceBundle. getSignature and getFunctionResult build call text from the parameters.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.xml.XmlUtil;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamWriter;

/**
 * <p>Function defines functions and parameter list.</p>
 *
 */
public class Function implements Cloneable
{
  public static final Function[] EMPTY_ARRAY = new Function[0];
  private static final String DESC = "_description";
  /**
    * Name of the function
    */
  protected String name;
  /**
    * Description of the function.
    */
  protected String description;
  /**
   * Abbreviation for this function.
   */
  protected String abbreviation;
  
  /**
   * Identifies the resource label that holds the localized description.
   */
  protected String descriptionLabel;
  /**
   * Type attribute of the function. Optional attribute.
   */
  protected String type;
  /**
   * Category of the function.
   */
  protected String category;
  /**
   * Return type of the function.
   */
  protected String returnType;
  /**
   * Flag is used to define special functions. Optional.
   */
  protected String flag;
  /**
   * Defines java class name if comes with this function.
   */
  protected String java_classname;
  /**
   * ParameterList defining parameters.
   */
  protected ParameterList parameters = new ParameterList();
  /**
   * Dimension names this function supports. supportDimension reads null as none and an empty array
   * as any, but getDimensions reports null as Util.EMPTY_STRINGS, so callers of the getter cannot
   * tell the two apart.
   */
  protected String[] dimensions;
  /**
   * Context and calc-type filters compared case-insensitively by isAvailable, isExcluded and their
   * calc-type counterparts. Null means a list does not apply; in the availability checks a
   * non-null include list takes precedence over the exclude list.
   */
  protected String[] includeContext;
  protected String[] excludeContext;
  protected String[] includeCalcTypes;
  protected String[] excludeCalcTypes;
  protected boolean disabled = false;
  
  public Function()
  {
  }
  
  public Function(String name)
  {
    this.name = name;
  }
  
  public String toString()
  {
    return this.getName();
  }
  
  private String returnEmptyStr(String str)
  {
    if (str == null)
      return "";
    else
      return str;
  }
  /**
   * <p>Get the name.</p>
   *
   * @return String
   */
  public String getName()
  {
    return returnEmptyStr(name);
  }
  
  /**
   * <p>Get the description.</p>
   *
   * @return String
   */
  public String getDescription()
  {    
    return returnEmptyStr(this.description);
  }
  
  /**
   * <p>Get the descriptionLabel</p>
   *
   * @return String
   */
  public String getDescriptionLabel()
  {
    return returnEmptyStr(descriptionLabel);
  }
  
  /**
   * <p>Get the abbreviation.</p>
   *
   * @return String
   */
  public String getAbbreviation()
  {    
    return returnEmptyStr(this.abbreviation);
  }
  
  /**
   * <p>Get the type.</p>
   *
   * @return String
   */
  public String getType()
  {    
    return returnEmptyStr(this.type);
  }

  /**
   * <p>Get the category.</p>
   *
   * @return String
   */
  public String getCategory()
  {    
    return returnEmptyStr(this.category);
  }

  /**
   * <p>Get the returnType.</p>
   *
   * @return String
   */
  public String getReturnType()
  {    
    return returnEmptyStr(this.returnType);
  }

  /**
   * <p>Get the parameterList.</p>
   *
   * @return ParameterList
   */
  public ParameterList getParameterList()
  {    
    return this.parameters;
  }

  /**
   * <p>Get the flag.</p>
   *
   * @return String
   */
  public String getFlag()
  {    
    return returnEmptyStr(this.flag);
  }

  /**
   * <p>Get the java_classname.</p>
   *
   * @return String
   */
  public String getJavaClass()
  {    
    return returnEmptyStr(this.java_classname);
  }
  
  /**
   * <p>Return dimension names.</p>
   *
   * @return String[]
   */
  public String[] getDimensions()
  {
    if(this.dimensions == null)
      return Util.EMPTY_STRINGS;
      
    return this.dimensions;  
  }
  /*--------------------------------------------------------------------------------*/
  public String[] getIncludeContext()
  {
    return this.includeContext;
  }
  
  public String[] getExcludeContext()
  {
    return this.excludeContext;
  }
  
  /**
   * A null context is always available. When includeContext is set, only the contexts it lists are
   * available and excludeContext is ignored. Otherwise a context is available unless
   * excludeContext lists it, and with neither list every context is available.
   */
  public boolean isAvailable(String context)
  {
    if(context == null) return true;
    
    if(includeContext == null)
    {
      if(this.excludeContext == null) return true;
      return(!exists(excludeContext, context));
    }
    else
      return(exists(includeContext, context));
  }
  
  /**
   * Checks the lists in the opposite priority to isAvailable: a set excludeContext decides alone,
   * and only without it does includeContext exclude every context it does not list. With include
   * {A} and exclude {B}, context C is neither available nor excluded, so the two methods are not
   * negations of each other.
   */
  public boolean isExcluded(String context)
  {
    if(context == null) return false;
    
    if(this.excludeContext == null)
    {
      if(includeContext == null) return false;
      return(!exists(includeContext, context));
    }
    else
      return(exists(excludeContext, context));
  }
  
  /**
   * Same rules as isAvailable, applied to the calc-type lists.
   */
  public boolean isCalcTypeAvailable(String calcType)
  {
    if(calcType == null) return true;
    
    if(includeCalcTypes == null)
    {
      if(this.excludeCalcTypes == null) return true;
      return(!exists(excludeCalcTypes, calcType));
    }
    else
      return(exists(includeCalcTypes, calcType));
  }
  
  /**
   * Same rules as isExcluded, applied to the calc-type lists.
   */
  public boolean isCalcTypeExcluded(String calcType)
  {
    if(calcType == null) return false;
    
    if(this.excludeCalcTypes == null)
    {
      if(includeCalcTypes == null) return false;
      return(!exists(includeCalcTypes, calcType));
    }
    else
      return(exists(excludeCalcTypes, calcType));
  }
  
  /**
   * Linear, case-insensitive search; items and each of its entries must be non-null, because
   * equalsIgnoreCase is called on every entry.
   */
  private boolean exists(String[] items, String context)
  {
    for(int i=0; i< items.length; i++)
      if(items[i].equalsIgnoreCase(context))
        return true;
    
    return false;
  }
  
  /**
   * A null dimensions array supports nothing and an empty one supports every dimension. Otherwise
   * the check succeeds when any listed name matches the dimension, its alias or its internal name
   * through Util.compare.
   */
  public boolean supportDimension(String dimension, String alias, String internalName)
  {
    if (this.dimensions == null) return false;
    
    if (this.dimensions.length == 0) return true;
    
    for (int i = 0; i < this.dimensions.length; i++)
    {
      String dimName = this.dimensions[i];
      
      if (Util.compare(dimName, dimension, true)) return true;
      
      if (Util.compare(dimName, alias, true)) return true;
      
      if (Util.compare(dimName, internalName, true)) return true;
    }
    
    return false;
  }

  /*--------------------------------------------------------------------------------*/

  /**
    * Generates an XML fragment.
    * @param writer XML stream writer
    * @throws Exception on error
    */
  public void generateXML(XMLStreamWriter writer) throws Exception
  {
    // Opens a function element with a name attribute. Most child elements appear only when their
    // field is non-empty, but category is always written through getCategory, so an unset category
    // yields an empty string.
    XmlUtil.createNode(writer, "function");
    XmlUtil.setAttribute(writer, "name", this.name);
    if (!Util.isEmpty(this.description))
    {
      XmlUtil.createTextNode(writer, "description", getDescription());
    }
    
    if (!Util.isEmpty(this.descriptionLabel))
    {
      XmlUtil.createTextNode(writer, "descriptionLabel", getDescriptionLabel());
    }
    
    if (!Util.isEmpty(this.abbreviation))
    {
      XmlUtil.createTextNode(writer, "abbreviation", getAbbreviation());
    }

    if (!Util.isEmpty(this.type))
    {
      XmlUtil.createTextNode(writer, "type", getType());
    }

    XmlUtil.createTextNode(writer, "category", getCategory());

    if (!Util.isEmpty(this.returnType))
    {
      XmlUtil.createTextNode(writer, "returntype", getReturnType());
    }

    if (!Util.isEmpty(this.flag))
    {
      XmlUtil.createTextNode(writer, "flag", getFlag());
    }

    if (!Util.isEmpty(this.java_classname))
    {
      XmlUtil.createTextNode(writer, "java_classname", getJavaClass());
    }

    if (!Util.isEmpty(this.dimensions))
    {
      XmlUtil.createTextNode(writer, "dimension", Parameter.getCommaString(dimensions));
    }

    if(!Util.isEmpty(this.includeContext))
    {
      XmlUtil.createTextNode(writer, "includecontext", Parameter.getCommaString(includeContext));
    }

    if(!Util.isEmpty(this.excludeContext))
    {
      XmlUtil.createTextNode(writer, "excludecontext", Parameter.getCommaString(excludeContext));
    }
    
    // At most one calctype element is written: an include list wins, and the exclude list is
    // emitted only when no include list is set.
    if(!Util.isEmpty(this.includeCalcTypes)) 
    {
      XmlUtil.createNode(writer, "calctype");
      XmlUtil.setAttribute(writer, "type", "include");
      XmlUtil.createTextNode(writer, Parameter.getCommaString(includeCalcTypes));
      XmlUtil.endNode(writer);
    }
    else if(!Util.isEmpty(this.excludeCalcTypes)) 
    {
      XmlUtil.createNode(writer, "calctype");
      XmlUtil.setAttribute(writer, "type", "exclude");
      XmlUtil.createTextNode(writer, Parameter.getCommaString(excludeCalcTypes));
      XmlUtil.endNode(writer);
    }

    // The subclass hook runs after the function's own fields and before the parameters, so custom
    // elements land between them inside the function element.
    generateCustom(writer);

    parameters.generateXML(writer);
    
    XmlUtil.endNode(writer);

  }
  
  protected void generateCustom(XMLStreamWriter writer) throws Exception
  {
    
  }

  public void setReturnType(String returnType)
  {
    this.returnType = returnType;
  }

  public void setCategory(String category)
  {
    this.category = category;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public void setDescriptionLabel(String descriptionLabel)
  {
    this.descriptionLabel = descriptionLabel;
  }

  public void setDimensions(String[] dimensions)
  {
    this.dimensions = dimensions;
  }

  /**
   * <p>Set Java class name.</p>
   *
   * @param className Java class name.
   */
  public void setJavaClass(String className)
  {
    java_classname = className;
  }
  
  /**
   * If we want to set the name of a function
   * @param name
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  public boolean canHaveParanthesis()
  {
    return this.parameters.canHaveParanthesis();
  }
  
  public String getParameterSeparator()
  {
    return this.parameters.getSeparator();
  }

  /**
   * @return the excludeCalcTypes
   */
  public String[] getExcludeCalcTypes()
  {
    return this.excludeCalcTypes;
  }

  /**
   * @param excludeCalcTypes the excludeCalcTypes to set
   */
  public void setExcludeCalcTypes(String[] excludeCalcTypes)
  {
    this.excludeCalcTypes = excludeCalcTypes;
  }

  /**
   * @param excludeContext the excludeContext to set
   */
  public void setExcludeContext(String[] excludeContext)
  {
    this.excludeContext = excludeContext;
  }

  /**
   * @return the includeCalcTypes
   */
  public String[] getIncludeCalcTypes()
  {
    return this.includeCalcTypes;
  }

  /**
   * @param includeCalcTypes the includeCalcTypes to set
   */
  public void setIncludeCalcTypes(String[] includeCalcTypes)
  {
    this.includeCalcTypes = includeCalcTypes;
  }
  
  /**
   * Generates a resource string to use #localize method on this function.
   * 
   * @param prop
   *          Resource string properties
   */
  public void generateResourceString(Properties prop)
  {
    // Parameters add their own entries first, receiving this function.
    this.parameters.generateResourceString(this, prop);
    
    // The key is derived from the name: a leading @ is dropped and spaces become underscores, so
    // "@MY FUNC" yields MY_FUNC_description, which is mapped to the current description.
    String fnName = this.getName(); 
    
    if(fnName.startsWith("@"))
      fnName = fnName.substring(1);
    
    fnName = fnName.replace(' ', '_');
    
    // Stored on the function as well as in the properties, so localize can later look up the same
    // key.
    this.descriptionLabel = fnName + "_description";
    prop.setProperty(descriptionLabel, this.getDescription());
  }
  
  public Function shallowClone()
  {
    Function func = (Function)clone();
    return func;
  }
  
  public Object clone()
  {
    // Starts from CloneObject.cloneObject and then assigns every field explicitly. The parameter
    // list and the string arrays pass through Util.cloneTypedObject and Util.cloneTypedArray
    // instead of being assigned directly.
    Function func = CloneObject.cloneObject(this, true);
    func.name = this.name;
    func.description = this.description;
    func.abbreviation = this.abbreviation;
    func.descriptionLabel = this.descriptionLabel;
    func.type = this.type;
    func.category = this.category;
    func.returnType = this.returnType;
    func.flag = this.flag;
    func.java_classname = this.java_classname;
    func.disabled = this.disabled;
    func.parameters = Util.cloneTypedObject(this.parameters);
    func.dimensions = Util.cloneTypedArray(this.dimensions);
    func.includeContext = Util.cloneTypedArray(this.includeContext);
    func.excludeContext = Util.cloneTypedArray(this.excludeContext);
    func.includeCalcTypes = Util.cloneTypedArray(this.includeCalcTypes);
    func.excludeCalcTypes = Util.cloneTypedArray(this.excludeCalcTypes);
    return func;
  }
  
  /**
   * Sorts the given functions
   * 
   * @param functions
   *          functions that need to be sorted
   * 
   * @return the sorted list of functions
   */
  public static Function[] sort(Function[] functions)
  {
    // Sorts the passed array in place and returns that same array.
    Arrays.sort(functions, new FunctionComparator());
    
    return functions;
  }

  /**
   * <p>Function Comparator.</p>
   * 
   */
  public static class FunctionComparator implements Comparator<Function> 
  {   
    public int compare(Function o1, Function o2)
    {
      // Orders case-sensitively with String.compareTo on getName, so functions without a name
      // compare as empty strings and come first.
      return o1.getName().compareTo(o2.getName());
    }
  }
  
  /**
   * Sets the parameter list
   * @param parameters
   */
  public void setParameterList(ParameterList parameters)
  {
    this.parameters = parameters;
  }
  
  /**
   * Gets the function handler created from the java class name, or null if none is available.
   *  
   * @return IFunctionHandler
   */
  public IFunctionHandler getFunctionHandler()
  {
    // Each call loads the class by name and creates a new instance through its no-argument
    // constructor. Any Throwable, such as a missing class or a failing constructor, is caught and
    // dropped, and an instance that is not an IFunctionHandler is discarded. Callers therefore get
    // null for every failure and must check for it.
    if (!Util.isEmpty(getJavaClass()))
    {
      try
      {
        String className = getJavaClass();
        Class<?> cl = Class.forName(className);
        Object t = cl.newInstance();
        if (!(t instanceof IFunctionHandler)) return null;
        
        return (IFunctionHandler)t;
      }
      catch (Throwable t)
      {
      }
    }
    
    return null;
  }
  
  /**
   * Gets the signature of the function along with its parameter names e.g. @FUNC(param1,param2)
   * 
   * @return functions signature.
   */
  public String getSignature()
  {
    // The buffer is borrowed from StringBufferCache and returned in finally, so the result string
    // is taken before the release.
    StringBuilder sign = StringBufferCache.getBuffer();
    
    try
    {
      sign.append(name);
      
      String leftParan = getParameterList().getLeftEnclosure();
      String rightParan = getParameterList().getRightEnclosure();
      
      // Without parentheses, the parameters follow the name after a space and nothing closes them.
      // With enclosures "(" and ")", separator "," and parameters a and b, the name @F gives
      // @F(a,b).
      if(!canHaveParanthesis())
      {
        leftParan = " ";
        rightParan = "";
      }
      
      sign.append(leftParan);
      
      int i = 0;
      for(Parameter param: this.parameters.getParameters())
      {
        if(i != 0) 
          sign.append(parameters.getSeparator());
        
        sign.append(param.getName());
        
        i++;
      }
      
      sign.append(rightParan);
      
      return sign.toString();
      
    }
    finally
    {
      StringBufferCache.releaseBuffer(sign);
    }
  }
  
  /**
   * Replaces the description with the bundle entry for descriptionLabel, passing the current
   * description to ResourceUtils.getSafeString as the fallback; with no label the description is
   * left untouched. Parameters are localized afterwards.
   */
  void localize(ResourceBundle bundle)
  {
    String label = this.getDescriptionLabel();
    if (!Util.isEmpty(label))
    {
      setDescription(ResourceUtils.getSafeString(bundle, label, this.getDescription()));
    }
    
    if(this.parameters != null) 
    this.parameters.localize(bundle);
    
  }
  
  
  public boolean isDisabled()
  {
    return this.disabled;
  }

  /**
   * Gets the function call text with its arguments filled in from the parameters'
   * default values, or their names where no default value is set.
   * @param params parameters to add in calculation script.
   * @return resolved calculation.
   */
  public String getFunctionResult(Parameter[] params)
  {
     // Builds call text: the name, then an opening parenthesis or a space, then one entry per
     // non-null parameter joined by the separator and a space. With separator ",": required mbr
     // without a default, optional p2 without a default, and optional p3 with the unquoted default
     // x give @F(mbr, , x). p2 stays as an empty placeholder because a later parameter has a
     // value.
     StringBuilder bldr = StringBufferCache.getBuffer();
     
    try {
            bldr.append(getName());
      
      if (canHaveParanthesis())
        bldr.append("(");
      else
        bldr.append(" ");

      int paramCount = 0;
      int paramIndex=-1;
      for (Parameter val : params)
      {
        paramIndex++;
        if (val != null)
        {

          String defVal = val.getDefaultVal();
          // Empty defaults become null so the later checks only test for null; non-empty defaults
          // are trimmed.
          if (Util.isEmpty(defVal))
            defVal = null;
          else 
            defVal=defVal.trim();

          if (val.isOptional() && defVal == null)
          {
            boolean mandatoryParamsExistAfter = false;
            // The scan starts at the current index, but the current parameter has no default, so
            // in effect only later non-null parameters decide.
            for (int ind = paramIndex;ind < params.length; ++ind)
            {
              if (params[ind] != null && !Util.isEmpty(params[ind].getDefaultVal()))
              {
                mandatoryParamsExistAfter = true;
                break;
              }
            }
            
            // Optional parameters without a value and with no valued parameter after them are left out
            if (!mandatoryParamsExistAfter)
            {
              continue;
            }
          }
          
          // Counts only emitted entries, so a parameter dropped at the end leaves no trailing
          // separator.
          if (paramCount++ > 0)
            bldr.append(this.getParameterSeparator()).append(" ");

          // A required parameter with no default shows its name; an optional one kept as a
          // placeholder shows nothing.
          if (defVal == null)
          {
            if (val.isOptional())
              defVal = "";
            else
              defVal = val.getName();
          }
            
          String enclText = val.getEnclosingText();
          if (Util.isEmpty(enclText))
            enclText = null;

          if (val.isArray())
          {
            // A default already written as @LIST, in any letter case, passes through unchanged.
            if (!defVal.toLowerCase().startsWith("@list"))
            {
              // An unquoted value with no enclosing text is wrapped whole, so a,b becomes
              // @LIST(a,b).
              if (!val.isQuoted() && enclText == null)
                defVal = "@LIST(" + defVal + ")";
              else
              {
                // Otherwise each comma-separated value is quoted unless it starts with @, then
                // wrapped by the enclosing text, and the results are joined into @LIST(...).
                String[] vals = defVal.split(",");
                defVal = "";
                for (String value : vals)
                {
                  if (val.isQuoted() && !value.startsWith("@"))
                    value = Util.dQuoteString(value);

                  if (enclText != null)
                  {
                    int index = enclText.indexOf("{0}");
                    // The enclosure is applied only when enclText contains {0} and the value does
                    // not already start, ignoring case, with the text before {0}. With enclText
                    // F({0}), the value b becomes F(b) while F(c) stays as it is.
                    if (index >= 0)
                    {
                      if (!value.toLowerCase().startsWith(enclText.substring(0, index).toLowerCase()))
                        value = MessageFormat.format(enclText, value);
                    }
                  }

                  if (defVal.isEmpty())
                    defVal = "@LIST(" + value;
                  else
                    defVal += "," + value;
                }
                defVal += ")";
              }

            }
            
          }
            
          else
          {
            // Values starting with @, & or { are left unquoted.
            if (val.isQuoted() && !defVal.startsWith("@") && !defVal.startsWith("&") && !defVal.startsWith("{"))
              defVal = Util.dQuoteString(defVal);

            // MessageFormat substitutes the value for {0}; single quotes in enclText act as
            // MessageFormat escape characters.
            if (enclText != null)
              defVal = MessageFormat.format(enclText, defVal);
          }
            
            bldr.append(defVal);
          }
        }
          
        // The builder holds at least the opening parenthesis here, so the closing one depends only
        // on canHaveParanthesis.
        if (bldr.length() != 0 && this.canHaveParanthesis())
          bldr.append(")");
        
        return bldr.toString();
      }
        finally
      {
          StringBufferCache.releaseBuffer(bldr);
      }
  }
}
