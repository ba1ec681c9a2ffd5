package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.parser.ParserFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Resolves script tokens (variables, functions, members, dimension names) to dimensions. Lookups
 * go to the plan type when one is set, otherwise to the application. With neither set, most
 * lookups return null or "".
 */
public class MemberResolver {
  private ObjectIDResolver objectResolver = null;
  private RuleBean rule = null;
  private IApplication application = null;
  private IDatabase planType = null;
  private IUserContext userContext = null;
  private IOutlineSource outlineSrc = null;

  public MemberResolver() {
  }

  /**
   * returns Dimension for the given variable name
   * 
   * @param variableName [varable name without &amp; or {}]
   * @return
   */
  public IDimension getDimensionForVariable(String variableName) throws Exception {
    // An unresolved variable yields "", and findDimensionByName returns null for an empty name, so
    // this returns null rather than throwing.
    return findDimensionByName(getDimensionNameForVariable(variableName));
  }

  /**
   * returns Dimension name for the given variable name
   * 
   * @param variableName [varable name with or without &amp; or {}]
   * @return
   */
  public String getDimensionNameForVariable(String variableName) {
    try {
      // Strips the & or {} markers so the designer is queried by the bare name. A null name fails
      // here and ends up as "" through the catch below.
      variableName = VariableHelper.getNameFromVariable(variableName.trim());

      VariableBean varBean = null;

      // get the variable bean from the in memory / saved rule / saved global variables
      if (rule != null) {
        varBean =
          objectResolver.getVariableDesigner().getVariableInScope(userContext, rule.getProductID(), rule.getLocation(),
            rule.getPlanType(), rule.getId(), rule.getObjectType(), variableName, true);
      } else if (planType != null) {
        // Without a rule, -1 is passed for both the rule id and the object type.
        varBean =
          objectResolver.getVariableDesigner().getVariableInScope(userContext, application.getProductID(),
            application.getName(), planType.getName(), -1, -1, variableName, true);
      }

      if (varBean == null) {
        return "";
      }

      // this should belong to constant / member / prompt
      // skip the non-constant type variable __> NON_CONST (UDR / SUDR / Function / etc)
      if (varBean.isConstant()) {
        if (varBean.isMember()) {
          String dimension = varBean.getDimension();

          // The dimension is looked up in this order: the explicit dimension, then the dimension
          // type, then the outline lookup of the variable's value.
          if (Util.isEmpty(dimension)) {
            // now we will check for dimension type

            dimension = varBean.getDimensionType();
            if (!Util.isEmpty(dimension)) {
              return findDimensionNameByType(dimension);
            }

            if (varBean.getValue() != null) {
              // now this is last chance to get the dimension for the member value

              dimension = Util.removeDQuoteString(varBean.getValue().toString(), true);
              if (planType != null) {
                return planType.getProvider().getDimensionForMember(planType, dimension);
              } else if (application != null) {
                return application.getProvider().getDimensionForMember(application, dimension);
              } else {
                return "";
              }
            }

          } else {
            return dimension;
          }
        } else if (varBean.isMemberRange()) {
          // return member range as dimension name
          return "{MEMBER RANGE}";
        }
      }

      return "";
    } catch (Exception e) {
      GenericLogger.logStackTrace(e);
    }
    return "";
  }

  /**
   * returns String dimension name for the given function
   * 
   * @param functionText []
   * @return
   */
  public String getDimensionNameForFunction(String functionText) throws Exception {
    return getDimensionName(getDimensionForFunction(functionText));
  }

  /**
   * returns Dimension for the given function
   * 
   * @param functionText []
   * @return
   */
  public IDimension getDimensionForFunction(String functionText) throws Exception {
    IScriptParser parser = getParser();
    Function[] functions = parser.getAllFunctions(functionText);

    // take the dimension of the first argument of the first function that resolves to a dimension
    if (functions.length > 0) {
      Argument[] args = functions[0].getArguments();
      for (int j = 0; j < args.length; j++) {
        IDimension dimension = getDimensionForToken(Util.removeDQuoteString(args[j].toString(), true));
        if (dimension != null) {
          return dimension;
        }
      }
    }
    return null;
  }

  /**
   * returns Dimension for the given token
   * 
   * @param text []
   * @return
   */
  public IDimension getDimensionForToken(String text) throws Exception {
    IDimension dimension = null;

    if (isVariable(text)) {
      return getDimensionForVariable(text);
    }

    if (isFunction(text)) {
      return getDimensionForFunction(text);
    }

    // Quotes are stripped only after the variable and function checks, which rely on the leading
    // {, & or @.
    text = Util.removeDQuoteString(text, true);

    // get the dimension from the hidden member
    if ((dimension = getHiddenMemberDimension(text)) != null) {
      return dimension;
    }

    // now text should be simple member name / dimension name
    // so let check for the dimension name
    if ((dimension = findDimensionByName(text)) != null) {
      return dimension;
    }

    // check for hidden dimension
    if ((dimension = isHiddenDimension(text)) != null) {
      return dimension;
    }

    // dimension not identified so far, so find the dimension for the member name
    IMember mbr = null;
    if (planType != null) {
      mbr = planType.getMember(null, text);
    } else if (application != null) {
      mbr = application.getMember(null, text);
    }

    if (mbr != null && (dimension = findDimensionByID(mbr.getDimensionId())) != null) {
      return dimension;
    }

    return null;
  }

  /**
   * To get the dimension for each member of a cross dimension expression
   * 
   * @param text
   * @return
   */
  public MemberInfo[] getCrossDimDetails(String text) {
    // The pooled list is returned to ArrayListCache in the finally block, even on the early
    // returns. Only the copied array may escape this method.
    ArrayList<MemberInfo> memberList = ArrayListCache.getArrayList();
    try {
      // Example: "Jan"->"Actual" yields two tokens, each resolved on its own.
      String[] crossDimMembers = text.split("->");

      IDimension dim = null;

      for (int i = 0; i < crossDimMembers.length; i++) {
        String token = crossDimMembers[i];
        token = token.trim(); // remove the white space

        // check if it is variable
        if (isVariable(token)) {
          // in this case we simply add the given token as the member info and process it with UseValidation flag
          // filled
          dim = getDimensionForToken(token);
          if (dim == null) {
            // A single unresolved variable or function token empties the whole result.
            return MemberInfo.EMPTY_ARRAY;
          }

          // Code 2 marks a variable token and 1 a function token, as in getMemberDetails.
          MemberInfo memberInfo = new MemberInfo(token, 2, dim);
          memberList.add(memberInfo);
          continue;
        } else if (isFunction(token)) {
          // check if it is a valid function and get the respective dimension from there

          // in this case we simply add the given token as the member info and process it with UseFunctionResult flag
          // filled
          dim = getDimensionForToken(token);
          if (dim == null) {
            return MemberInfo.EMPTY_ARRAY;
          }

          MemberInfo memberInfo = new MemberInfo(token, 1, dim);
          memberList.add(memberInfo);
          continue;

        } else {
          token = Util.removeDQuoteString(token);

          // check for hidden member
          if ((dim = getHiddenMemberDimension(token)) != null) {
            MemberInfo memberInfo = new MemberInfo(token, dim);
            memberList.add(memberInfo);
            continue;
          }

          // normal member
          MemberInfo memberInfo = new MemberInfo(token);

          // check for the dimension based on name
          dim = findDimensionByName(token);
          if (dim != null) {
            memberInfo.setDimension(dim);
          } else {

            // check for the hidden dimension
            if ((dim = isHiddenDimension(token)) != null) {
              memberInfo.setDimension(dim);
            } else {
              // check for the dimension based on the member name
              IMember mbr = null;
              if (planType != null) {
                mbr = planType.getMember(null, token);
              } else if (application != null) {
                mbr = application.getMember(null, token);
              }

              // An unknown member is still added, with neither id nor dimension. A known member
              // whose dimension cannot be found empties the whole result.
              if (mbr != null) {
                memberInfo.setId(mbr.getId());

                dim = findDimensionByID(mbr.getDimensionId());
                if (dim != null) {
                  memberInfo.setDimension(dim);
                } else {
                  return MemberInfo.EMPTY_ARRAY;
                }
              }
            }
          }

          memberList.add(memberInfo);
        }
      }

      return memberList.toArray(new MemberInfo[memberList.size()]);
    } catch (Exception e) {
      GenericLogger.logStackTrace(e);
    } finally {
      ArrayListCache.releaseList(memberList);
    }

    return MemberInfo.EMPTY_ARRAY;
  }

  /**
   * Resolves each member of the given text and its dimension; the given dimension is the default one
   */
  public MemberInfo[] getMemberDetails(String dimension, String text) {
    if (Util.isEmpty(text)) {
      return MemberInfo.EMPTY_ARRAY;
    }

    try {
      // check for cross dim member
      if (text.indexOf("->") > 0) {
        return getCrossDimDetails(text);
      }

      // get the list of members
      IScriptParser parser = getParser();
      String[] members = parser.getMembersByFix(text);

      // defDim is null when the dimension name is empty or unknown; each member's own dimension is
      // then used instead.
      IDimension defDim = findDimensionByName(dimension);
      IDimension dim = null;
      // Every branch below fills slot i, so the result has one entry per parsed member.
      MemberInfo[] info = new MemberInfo[members.length];
      for (int i = 0; i < members.length; i++) {
        String member = members[i];
        if (isVariable(member)) {
          info[i] = new MemberInfo(member, 2, defDim);
          continue;
        }
        if (isFunction(member)) {
          info[i] = new MemberInfo(member, 1, defDim);
          continue;
        }

        // remove the quotes from the members
        members[i] = Util.removeDQuoteString(members[i], true);

        member = members[i];

        // check for hidden member
        if ((dim = getHiddenMemberDimension(member)) != null) {
          // A given default dimension overrides the dimension found for hidden or outline members.
          // Dimension-name and hidden-dimension matches keep their own.
          if (defDim != null) {
            dim = defDim;
          }
          info[i] = new MemberInfo(member, dim);
          continue;
        }

        // check for the dimension based on name
        dim = findDimensionByName(member);
        if (dim != null) {
          info[i] = new MemberInfo(member, dim);
          continue;
        }

        // check for the hidden dimension
        if ((dim = isHiddenDimension(member)) != null) {
          info[i] = new MemberInfo(member, dim);
          continue;
        }

        // check for the dimension based on the member name
        IMember mbr = null;
        if (planType != null) {
          mbr = planType.getMember(null, member);
        } else if (application != null) {
          mbr = application.getMember(null, member);
        }

        if (mbr == null) {
          // unknown member (e.g. #MISSING or a constant): keep it as a member with the default dimension
          info[i] = new MemberInfo(member, defDim);
          continue;
        }

        info[i] = new MemberInfo(member, mbr.getId());
        if (defDim != null) {
          info[i].setDimension(defDim);
        } else {
          info[i].setDimension(findDimensionByID(mbr.getDimensionId()));
        }
      }

      return info;
    } catch (Exception e) {
      GenericLogger.logStackTrace(e);
    }

    return MemberInfo.EMPTY_ARRAY;
  }

  /**
   * @return the objectResolver
   */
  public ObjectIDResolver getObjectResolver() {
    return objectResolver;
  }

  /**
   * @param objectResolver the objectResolver to set
   */
  public void setObjectResolver(ObjectIDResolver objectResolver) {
    this.objectResolver = objectResolver;
  }

  /**
   * @return the rule
   */
  public RuleBean getRule() {
    return rule;
  }

  /**
   * @param rule the rule to set
   */
  public void setRule(RuleBean rule) {
    this.rule = rule;
  }

  /**
   * @return the application
   */
  public IApplication getApplication() {
    return application;
  }

  /**
   * @param application the application to set
   */
  public void setApplication(IApplication application) {
    this.application = application;
    // planType is not cleared here, so a previously set plan type still takes precedence in
    // lookups.
    outlineSrc = this.application;
  }

  /**
   * @return the planType
   */
  public IDatabase getPlanType() {
    return planType;
  }

  /**
   * @param planType the planType to set
   */
  public void setPlanType(IDatabase planType) {
    this.planType = planType;
    if (this.planType != null) {
      // The application always follows the plan type. Clearing the plan type also clears the
      // application but leaves outlineSrc as it was.
      this.application = this.planType.getApplication();
      outlineSrc = this.planType;
    } else {
      this.application = null;
    }
  }

  /**
   * @return the userContext
   */
  public IUserContext getUserContext() {
    return userContext;
  }

  /**
   * @param userContext the userContext to set
   */
  public void setUserContext(IUserContext userContext) {
    this.userContext = userContext;
  }

  public IOutlineSource getOutlineSrc() {
    return outlineSrc;
  }

  public void setOutlineSrc(IOutlineSource outlineSrc) {
    this.outlineSrc = outlineSrc;
  }

  public static boolean isVariable(String text) {
    if (text != null) {
      // Only the prefix is checked: "{x" counts here, while isCalcVariable needs both braces.
      return text.startsWith("{") || text.startsWith("&");
    }
    return false;
  }

  public static boolean isFunction(String text) {
    if (text != null) {
      return text.startsWith("@");
    }
    return false;
  }

  protected String findDimensionNameByType(String dimension) throws Exception {
    return getDimensionName(findDimensionByType(dimension));
  }

  protected IDimension findDimensionByType(String dimensionType) throws Exception {
    if (!Util.isEmpty(dimensionType)) {
      if (planType != null) {
        return planType.findDimensionByType(dimensionType);
      } else if (application != null) {
        return application.findDimensionByType(dimensionType);
      }
    }
    return null;
  }

  protected String findDimensionNameByName(String dimension) throws Exception {
    return getDimensionName(findDimensionByName(dimension));
  }

  protected IDimension findDimensionByName(String dimension) throws Exception {
    if (!Util.isEmpty(dimension)) {
      if (planType != null) {
        return planType.findDimension(dimension);
      } else if (application != null) {
        return application.findDimension(dimension);
      }
    }
    return null;
  }

  protected String findDimensionNameByID(int dimensionID) throws Exception {
    return getDimensionName(findDimensionByID(dimensionID));
  }

  protected IDimension findDimensionByID(int dimensionID) throws Exception {
    if (planType != null) {
      return planType.findDimension(dimensionID);
    } else if (application != null) {
      return application.findDimension(dimensionID);
    }
    return null;
  }

  protected String getDimensionName(IDimension dimension) throws Exception {
    if (dimension != null) {
      return dimension.toString();
    }
    return "";
  }

  protected IScriptParser getParser() {
    return ParserFactory.getCalcParser();
  }

  protected IDimension getHiddenMemberDimension(String memberName) {
    IDimension dimension;
    if ((dimension = application.getHiddenMemberDimension(memberName)) != null) {
      return dimension;
    }
    return null;
  }

  protected IDimension isHiddenDimension(String dimensionName) {
    IDimension dimension;
    if ((dimension = application.isHiddenDimension(dimensionName)) != null) {
      return dimension;
    }
    return null;
  }

  /**
   * returns the Dimension information based on the given member name
   * 
   * @return
   */
  public String getDimensionForMember(String memberName) {
    try {
      memberName = Util.removeDQuoteString(memberName, true);

      // special case for the planning accounts!
      if (application != null && application.isPlanning()) {
        // The name is compared case-insensitively, but the canonical "HSP_Rates" is returned.
        if (application.isHiddenMember(memberName) || "HSP_Rates".equalsIgnoreCase(memberName)) {
          return "HSP_Rates";
        }
      }

      // check if this dimension with the by given memberName present
      if (outlineSrc != null) {
        // A text that names a dimension is treated as its own dimension.
        if (outlineSrc.findDimension(memberName) != null) {
          return memberName;
        }
      }

      if (planType != null) {
        return planType.getProvider().getDimensionForMember(planType, memberName);
      } else if (application != null) {
        return application.getProvider().getDimensionForMember(application, memberName);
      }
    } catch (Exception e) {
      GenericLogger.logStackTrace(e);
    }
    return "";
  }

  /**
   * To check if the given member need a validation or not
   * 
   * @param member [cannot be NULL]
   * @param rule [can be NULL]
   * @param otlSrc [cannot be NULL]
   * @return
   */
  public static boolean validationRequired(String member, RuleBean rule, Map<String, String> scriptVars,
    IOutlineSource otlSrc, ObjectIDResolver objectResolver, IUserContext context) throws Exception {

    // check if this member has to be igonored for validation
    if (ignoreValidation(member)) {
      return false;
    }

    member = Util.removeDQuoteString(member, true);

    // check for hidden member
    if (otlSrc.getApplication().isPlanning()) {
      IPlanningApplication plnApp = otlSrc.getApplication().getInterface(IPlanningApplication.class);
      if (plnApp != null && plnApp.isHiddenMember(member)) {
        return false;
      }
    }

    // check if this member is script variable
    // look into script variables first, no need to check for the variable scope
    if (scriptVars != null) {
      if (scriptVars.get(member) != null) {
        return false;
      }
    }

    // check for the dimension here
    if (otlSrc.findDimension(member) != null) {
      return false;
    }

    // look for the member in the non-execution variable also
    // we are ignoring the OUTLINE / DATABASE grain so we will check for the variable (regardless of
    // modified / saved one)
    if (rule != null) {
      try {
        VariableBean varBean =
          objectResolver.getVariableDesigner().getVariableInScope(context, rule.getProductID(), rule.getLocation(),
            rule.getPlanType(), rule.getId(), rule.getObjectType(), member, true);

        if (varBean == null) {
          return true;
        }

        // when the member is not calculation variable but it is non-execution variable ONlY then we ignore validation
        // for all the other scenarios, it is validated.
        return !varBean.isExecution();
      } catch (ObjectNotExistsException onee) {
        // Only ObjectNotExistsException forces validation; other exceptions propagate to the
        // caller.
        return true;
      }
    }

    return true;
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean ignoreValidation(String member) {
    // functions, variables, bracketed and planning expressions are not validated
    return isCalcVariable(member) || isEssbaseVariable(member) || isFunction(member) || isInBrackets(member)
      || isPlanningExpression(member);
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean ignoreValidation(String member, Map<String, String> scriptVars) {
    // functions, variables, planning expressions and script variables are not validated
    return isCalcVariable(member) || isEssbaseVariable(member) || isFunction(member) || isPlanningExpression(member)
      || (scriptVars != null && scriptVars.containsKey(Util.removeDQuoteString(member)));
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean isCalcVariable(String member) {
    if (member != null) {
      return Util.isEnclosedIn(member, "{", "}");
    }
    return false;
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean isEssbaseVariable(String member) {
    if (member != null) {
      return member.startsWith("&");
    }
    return false;
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean isPlanningExpression(String member) {
    if (member != null) {
      return member.startsWith("[[") && member.endsWith("]]");
    }
    return false;
  }

  /**
   * Static method for validation check
   * 
   * @param member
   * @return
   */
  public static boolean isInBrackets(String member) {
    if (member != null) {
      return member.startsWith("(") && member.endsWith(")");
    }
    return false;
  }

  /**
   * This method checks if the given member is a calculation-execution variable It is like ignoreValidation except a
   * case of a valid dimension name, which is equivalent to a member in a dimension named with same name as the member
   * Hope it will never occur!
   * 
   * @param member
   * @param variables
   * @return
   */
  public static boolean isExecutionVariable(String member, Map<String, VariableBean> variables) {
    // A null member counts as an execution variable. variables must be non-null.
    if (member == null) {
      return true;
    }

    VariableBean variable = variables.get(member);
    if (variable != null && variable.isExecution()) {
      return true;
    }

    return false;
  }

  public static boolean hasScriptVariableInExpression(String expr, Map<String, String> scriptVars) {
    if (scriptVars != null && expr != null) {
      Iterator<String> it = scriptVars.keySet().iterator();
      while (it.hasNext()) {
        String var = it.next();

        // This is a case-insensitive prefix match, not a search. Example: with the key "Rate",
        // both "rate*2" and "RateX" match, but "2*Rate" does not.
        if (expr.regionMatches(true, 0, var, 0, var.length())) {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  /**
   * To get the list of members involved in a cross dimension
   * 
   * @param member
   * @return
   */
  public static String[] getMembersFromCrossDim(String member) {
    if (Util.isEmpty(member)) {
      return Util.EMPTY_STRINGS;
    }

    // A quoted dummy target turns the text into an assignment the calc parser accepts. For
    // example, "123"=member; yields the dummy plus the members, and the dummy is dropped below.
    String dummyMember = Util.dQuoteString(String.valueOf(System.currentTimeMillis()));

    String script = null;
    String[] members = null;
    StringBuilder b = new StringBuilder();
    script = b.append(dummyMember).append("=").append(member).append(";").toString();

    try {
      CalcScriptParseHelper parser = new CalcScriptParseHelper();
      members = parser.getMembers(script, true);
    } catch (ParsingException pe) {
    }

    if (!Util.isEmpty(members)) {
      // remove the dummy member
      ArrayList<String> list = new ArrayList<String>(members.length - 1);
      for (String mbr : members) {
        if (!dummyMember.equals(mbr)) {
          list.add(mbr);
        }
      }

      return list.toArray(new String[list.size()]);
    }

    return Util.EMPTY_STRINGS;
  }
}
