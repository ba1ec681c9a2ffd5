/*
 * Supplies the planning-specific rules that the Product base class and its callers query: role
 * strings, dimension types, variable types allowed per scope, and a set of fixed capability flags.
 * It also validates bean names, keeps template system prompts in place, and decides whether a bean
 * or rule can run against an application's database. Template prompts come from two static
 * prototypes that are cloned, never handed out directly, and then given a value keyed to the
 * application's currency mode and type. checkValidObjectForApplication walks a rule's children
 * with a BeanChildrenIterator whose result starts TRUE, and any callback can set it to FALSE and
 * stop the walk. The variable-usage filter is picked per database: ASO databases get a stricter
 * one.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.BeanChildrenIterator;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.beans.RestrictedPrompt;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.TemplateSlicePrompt;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptValidator;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.core.ValidateContext;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableValidator;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.calcscript.CalcScriptTokenMarker;

import java.util.regex.Pattern;

public class PlanningProduct extends Product implements IVariableValidator {
    /**
     * Role strings returned as-is by getSupportedRoles; getGlobalRoles builds a separate, partly
     * different set as a new array on each call.
     */
    private static String[] roles = { "native://DN=cn=HP:0003,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
            "native://DN=cn=HP:0002,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
            "native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
            "native://DN=cn=HUB:19,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE", };
    
    /**   
     * PSB model Employee.
     */
    public final static String PSB_EMPLOYEE_MODEL = "EMPLOYEE";
    public final static String PSB_POSITION_MODEL = "POSITION";
    public final static String PSB_EMPLOYEE_POS_MODEL = "EMPLOYEE_POSITION";
    public final static String[] PSB_MODELS = new String[] { PSB_EMPLOYEE_MODEL, PSB_POSITION_MODEL,
            PSB_EMPLOYEE_POS_MODEL, };

    /**
     * Matches block comments from slash-star to the first closing star-slash, including line
     * breaks and runs of stars inside, or a double-slash comment up to the end of the line;
     * getCommentPattern exposes the precompiled form.
     */
    private static final String commentString = "(/\\*([^*]|[\\r\\n]|(\\*+([^*/]|[\\r\\n])))*\\*+/)|(//.*)";
    private static final Pattern commentPattern = Pattern.compile(commentString);
    
    /**
     * Canonical spellings that existDimensionType returns for case-insensitive matches, and that
     * getDimensionTypes returns for any application.
     */
    public static final String[]  PLANNING_DIM_TYPES = new String[] {"Account", "Currency", "Entity", "Period", "Scenario", "Version", "Year"};

    /**
     * Returned by getHubKey.
     */
    private final static String PRODUCT_REG_CODE = "HP:";
    
    /**
     * The no-argument form passes true for isCalcMgrContext with no context or providers, while
     * the two-argument form passes false; both delegate to the three-argument constructor.
     */
    public PlanningProduct() {
        this(null, null, true);
    }

    public PlanningProduct(IUserContext context, IProvider[] providers) {
        this(context, providers, false);
    }
    
	public PlanningProduct(IUserContext context, IProvider[] providers, boolean isCalcMgrContext) {
		super(context, 2, 1, providers, isCalcMgrContext);
	}

    public String[] getGlobalRoles() {
       return new String[] {"native://DN=cn=HUB:1,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
    		   "native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
    		   "native://DN=cn=HUB:19,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
    }
    
    public  String[] getCalcTypesForObject(int type) {
        return Util.EMPTY_STRINGS;
    }

    public boolean supportCalcTypes(int type) {
        return false;
    }

    public boolean supportPlanTypes(int type) {
        return true;
    }
    
    public boolean supportGlobalRange(int objectType) {
        // Only object types 1 and 19 report global range support; every other type gets false.
        return objectType == 1 || objectType == 19;
    }

    public String[] getSupportedRoles() {
        return roles;
    }

    public int maskRole(int role) {
        // Each test needs both of its mask bits set: role 19 (0x13) gives 19 & 0x11 = 17, so it
        // maps to 1; role 18 (0x12) fails the first test (18 & 0x11 = 16) but passes the second,
        // so it maps to 2; a role with neither pair, such as 1, maps to 0.
        if ((role & 0x11) == 17) {
            return 1;
        }

        if ((role & 0x12) == 18) {
            return 2;
        }
        return 0;
    }

    public String getHubKey() {
        return PRODUCT_REG_CODE;
    }

    public Pattern getCommentPattern() {
        return commentPattern;
    }
    
    public boolean supportsNestedVariable() {
        return false;
    }

    public IRuleValidator getRuleValidator(ValidateContext context) {
        // A new validator is built for each call, bound to the given context.
        return new CalcScriptValidator(context);
    }

    public void validateBeanAttributes(IApplication context, CoreBean bean) {
        // The validated name replaces the bean's current name, so later steps see the form
        // BeanUtils.validateName returns; variables then also pass through
        // VariableHelper.checkName.
        bean.setName(BeanUtils.validateName(bean.getName(), bean.getObjectType()));
        BeanUtils.validateDescription(bean);
        if (bean.isVariable()) {
            //check global variable names
            VariableHelper.checkName(bean.getName());
        }
    }
    
    public String[] getDimensionTypes(IApplication context) {
        return PLANNING_DIM_TYPES;
    }
    
    public String existDimensionType(IApplication context, String type) {
        // The match ignores case and returns the canonical spelling, so "period" yields "Period";
        // a type for which Util.isEmpty holds, or any type not in the list, yields null.
        if(Util.isEmpty(type)) return null;
        for(int i=0; i < PLANNING_DIM_TYPES.length;i++) {
            if(PLANNING_DIM_TYPES[i].equalsIgnoreCase(type)) {
                return PLANNING_DIM_TYPES[i];
            }
        }
        return null;
    }
    
    public IVariableValidator getVariableValidator() {
        // This instance is its own variable validator, so the scope checks below answer
        // variable-validation queries.
        return this;
    }
    
    public int[] getVariableTypesForScope(int scope) {
		// Scopes 1 and 14 allow eleven variable types; scopes 15 and 22 allow the same ones plus
		// type 9. Any other scope gets an empty array, so isVariableValueTypesValidForScope
		// reports false for every type there.
		switch (scope) {
        case 1:
        case 14:
            return new int[] { 0, 1, 18, 2, 3, 4, 5, 7, 13, 10, 11 };
		case 15:
		case 22:
            return new int[] { 0, 1, 18, 2, 3, 4, 5, 7, 13, 9, 10, 11 };
        default:
            return new int[0];
        }
	}
    
    public boolean isVariableValueTypesValidForScope(int scope, int type) {
        // Checks whether the type is in the list that getVariableTypesForScope returns for this
        // scope.
        return Util.exists(getVariableTypesForScope(scope), type);
    }

    public boolean isRTPVariableValidForScope(IOutlineSource database, VariableBean variable) {
        // Only ASO databases restrict RTP variables: there, one passes only if it is a member or
        // members variable. A null database, a non-ASO database or a non-RTP variable always
        // passes.
        if(database != null && database.isASO() && variable.isRTPVariable()) { 
            // Block : non-member rtps in ASO
            return variable.isMember() || variable.isMembers(); 
        }        
        return true;
    }

    public boolean isProductApplication(IApplication app) {
        return app != null && app.isPlanning();
    }
    
    /**
     * Return if the model string is one of the pre-defined PSB model type.
     */
    public static boolean validatePSBModel(String model) {
        // The match ignores case; a null model never matches because equalsIgnoreCase(null) is
        // false, so the method returns false.
        for (int i = 0; i < PSB_MODELS.length; ++i) {
            if (PSB_MODELS[i].equalsIgnoreCase(model)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean supportsRecursiveRule() {
        return false;
    }
    
    public EditorTokenMarker getTokenMarker() {
        return new CalcScriptTokenMarker();
    }
    
    public boolean showAliasNamesByDefault() {
        return false;
    }
    
    public boolean allowDisabledComponents() {
        return true;
    }
    
    public boolean supportMacros() {
        return true;
    }
    
    public boolean supportRuleAsFunction() {
        return false;
    }
    
    public boolean supportsRuleLevelVariable() {
        return true;
    }
    
    public boolean supportCrossAppRulesInRuleSet() {
    	return true;
    }
    
    public boolean constantVariableNeedsDefaultValue() {
        return true;
    }
    
    @Override
    public String getDefaultScriptType() {
        return "calcscript";
    }

    public boolean supportsCrossAppRulesInRuleSet() {
        return true;
    }

    private final static String IS_PSB_KEY = "Is PSB";
    private final static String IS_PFP_KEY = "Is PFP";
    private final static String IS_GENERIC_KEY = "Is Generic";
    private final static String IS_MULTI_CURRENCY_KEY = "Is Multi Currency";
    private final static String IS_SINGLE_CURRENCY_KEY = "Is Single Currency";
    
    private final static String IS_MULTI_CURRENCY_VALUE = "multi";
    private final static String IS_SINGLE_CURRENCY_VALUE = "single";
    private final static String IS_PSB_VALUE = "PSB";
    private final static String IS_PFP_VALUE = "PROJECT";    
    private final static String IS_GENERIC_VALUE = "GENERAL";    
    
    /**
     * Shared prototypes filled in by the static block; callers only ever get clones through
     * getApplicationPrompt and getApplicationTypePrompt, so setting a value never changes the
     * prototypes.
     */
    private static RestrictedPrompt APPLICATION_PROMPT = new RestrictedPrompt(12);
    private static RestrictedPrompt APPLICATIONTYPE_PROMPT = new RestrictedPrompt(15);

    static {
        APPLICATION_PROMPT.setName("Application");
        APPLICATION_PROMPT.setProperty("is_system", "true");
        // Each entry pairs a display key with a value; the prompt's value is later set to the key,
        // not to the value string.
        APPLICATION_PROMPT.addValue(IS_MULTI_CURRENCY_KEY, IS_MULTI_CURRENCY_VALUE);
        APPLICATION_PROMPT.addValue(IS_SINGLE_CURRENCY_KEY, IS_SINGLE_CURRENCY_VALUE);
        
        APPLICATIONTYPE_PROMPT.setName("Application Type");
        APPLICATIONTYPE_PROMPT.setProperty("is_system", "true");
        // The value strings here are what IPlanningApplication.getApplicationType is compared
        // against in setApplicationTypePrompt.
        APPLICATIONTYPE_PROMPT.addValue(IS_GENERIC_KEY, IS_GENERIC_VALUE);
        APPLICATIONTYPE_PROMPT.addValue(IS_PFP_KEY, IS_PFP_VALUE);
        APPLICATIONTYPE_PROMPT.addValue(IS_PSB_KEY, IS_PSB_VALUE);    	
    }
    
    public void addDefaultDTPS(TemplateBean template) {
        // A null template is ignored. Prompts the template already has are kept, and only missing
        // ones are added at position 0 as fresh clones with no value set.
        if (template != null) {
            if(template.getPrompt("UpperPOV") == null){
                template.addPrompt(TemplateSlicePrompt.createUpperPOVPrompt(),0);
            }
            if(template.getPrompt("Application") == null){
                template.addPrompt(getApplicationPrompt(null),0);
            }
            if(template.getPrompt("Application Type") == null){
                template.addPrompt(getApplicationTypePrompt(null),0);
            }
        }
    }
    
    public void initializePrompts(IApplication app, TemplateBean template) {
        // With no application available, both prompts are cleared to null; a missing prompt or one
        // that is not a RestrictedPrompt fails the instanceof test and is skipped.
        TemplatePrompt prompt = template.getPrompt("Application");
        if(prompt instanceof RestrictedPrompt) {
            setCurrencyPrompt((RestrictedPrompt)prompt, null);
        }
        
        prompt = template.getPrompt("Application Type");
        if(prompt instanceof RestrictedPrompt) {
            setApplicationTypePrompt((RestrictedPrompt)prompt, null);
        }        
    }
    
    public void initializePrompts(IApplication app, TemplateReferenceBean template) {
    	// Unlike the TemplateBean overload, this one reads the planning application's currency
    	// mode and type, so a multi-currency application gets "Is Multi Currency" and an
    	// application of type "PSB" gets "Is PSB".
    	IPlanningApplication planningApp = app.getInterface(IPlanningApplication.class);
    	
        TemplatePrompt prompt = template.getPrompt("Application");
        if(prompt instanceof RestrictedPrompt) {
            setCurrencyPrompt((RestrictedPrompt)prompt, planningApp.isMultiCurrency() ? Boolean.TRUE : Boolean.FALSE);
        }
        
        prompt = template.getPrompt("Application Type");
        if(prompt instanceof RestrictedPrompt) {
            setApplicationTypePrompt((RestrictedPrompt)prompt, planningApp.getApplicationType());
        }
    }
    
    public void initializeSystemPrompts(TemplateReferenceBean template) {
    	// Marks each of the three prompts that addDefaultDTPS can add as a system prompt, skipping
    	// any the template lacks.
    	TemplatePrompt pr = template.getPrompt("UpperPOV");
    	if(pr != null) pr.setSystemPrompt(true);
    	
    	pr = template.getPrompt("Application");
        if(pr != null) pr.setSystemPrompt(true);
        
    	pr = template.getPrompt("Application Type");
        if(pr != null) pr.setSystemPrompt(true);
    }
    
    private static RestrictedPrompt getApplicationPrompt(Boolean isMultiCurrencyApp) {
        // Cloning keeps the shared APPLICATION_PROMPT unchanged when the copy gets a value.
        RestrictedPrompt prompt = (RestrictedPrompt) APPLICATION_PROMPT.clone();
        return setCurrencyPrompt(prompt, isMultiCurrencyApp);
    }

    private static RestrictedPrompt getApplicationTypePrompt(String applicationType) {
        RestrictedPrompt prompt = (RestrictedPrompt) APPLICATIONTYPE_PROMPT.clone();
        return setApplicationTypePrompt(prompt, applicationType);
    }
    
    private static RestrictedPrompt setCurrencyPrompt(RestrictedPrompt prompt, Boolean isMultiCurrencyApp) {
        
        // TRUE selects the multi-currency key and FALSE the single-currency key, while null clears
        // the value.
        if(isMultiCurrencyApp != null) { 
            prompt.setValue(isMultiCurrencyApp.booleanValue() ? IS_MULTI_CURRENCY_KEY : IS_SINGLE_CURRENCY_KEY);
        } else {
            prompt.setValue(null);
        }        
        return prompt;
    }

    private static RestrictedPrompt setApplicationTypePrompt(RestrictedPrompt prompt, String applicationType) {
        // Maps the application type to its display key with a case-sensitive match: "PROJECT"
        // becomes "Is PFP". A null type, or one that matches none of the three, such as "project",
        // clears the value.
        if(applicationType != null) {
            if(IS_GENERIC_VALUE.equals(applicationType)) {
                prompt.setValue(IS_GENERIC_KEY);    
                return prompt;
            } else if(IS_PFP_VALUE.equals(applicationType)) {
                prompt.setValue(IS_PFP_KEY);    
                return prompt;
            } else if(IS_PSB_VALUE.equals(applicationType)) {
                prompt.setValue(IS_PSB_KEY);    
                return prompt;
            }
        }
        prompt.setValue(null);
        return prompt;
    }
    
    public void initializeReferenceBean(IRuleReference refBean,
            RuleBean bean) {
    }
    
    public boolean checkValidObjectForApplication(IApplication app, CoreBean bean) {

        // The database for the bean's plan type decides ASO mode; any Throwable while looking it
        // up is logged and treated as non-ASO, so validation goes on under the non-ASO rules.
        boolean isASO = false;
        try {
	        if(app != null) {
	            IDatabase db = app.getDatabase(bean.getPlanType());
	            if(db != null) {
	            		isASO = db.isASO();
	            }
	        }
        } catch(Throwable t) {
        	GenericLogger.logStackTrace(t);
        	isASO = false;
        }
        
        // Non-rule beans are checked on their own with no child walk: a formula must pass
        // validateForASOBSO, and then the application, if present, decides by plan type and object
        // type.
        if( bean instanceof RuleBean == false ) {
        	
        	if( bean instanceof FormulaComponentBean ) {
        		FormulaComponentBean fb = (FormulaComponentBean)bean;
        		if( fb.validateForASOBSO(isASO) == false ) {
        		    return false;
        		}
        	}
        	
        	if(app != null) {
        	    return app.isSupportedObjectType( bean.getPlanType(), bean.getObjectType());
        	} else if (isASO) { // ASO - APP Mismatch
        	    if(bean instanceof VariableBean) {
        	        VariableBean vb = (VariableBean)bean;
        	        if(vb.isRTPVariable()) {
        	            return vb.isMember() || vb.isMembers();
        	        }
        	    }
        	}    		
        	
    		return true;
        }
        
        // A script rule is rejected on ASO before any children are walked.
        if( isASO && ((RuleBean)bean).isScript() ) {
        	return false;
        }
        
        // The anonymous iterator below can only capture a final local, so isASO is copied here.
        final boolean isASO2 = isASO;
        // returns 0 to continue iterating, -1 to stop with a FALSE result
        BeanChildrenIterator it = new BeanChildrenIterator(InternalUserContext.getContext()) {
              protected int compareBeanTo(CoreBean child) throws Exception {
            	  
            	  // Script, condition and member block children are never allowed on ASO, and on
            	  // other databases they pass without further checks.
            	  if( child instanceof ScriptComponentBean || 
            			  child instanceof ConditionComponentBean ||
            			  child instanceof MemberBlockComponentBean ) {
            		  if( isASO2 ) {
            			  super.setResult(Boolean.FALSE);
                          return -1;  
            		  } else {
            			  return 0;
            		  }
            		  
            	  } else if( child instanceof LoopComponentBean ) {
            		  // On ASO only fixed loops are rejected; other loops fall through to the
            		  // final return 0.
            		  if( isASO2 && ((LoopComponentBean)child).isFixedLoop())  {
            			  super.setResult(Boolean.FALSE);
                          return -1;  
            		  }
            	  } else if( child instanceof FormulaComponentBean ) {
            		  FormulaComponentBean fb = (FormulaComponentBean)child;
            		  if( fb.validateForASOBSO(isASO2) == false ) {
            			  super.setResult(Boolean.FALSE);
            			  return -1;  
            		  }
            	  } else if( child instanceof TemplateReferenceBean ) {
            		   // A negative template ID is checked as a system template for the child's
            		   // plan type. A non-negative one passes only if the application supports
            		   // TEMPLATES for that plan type, so with a null app every template reference
            		   // fails.
            		   int templateID = ((TemplateReferenceBean)child).getTemplateId();     		   
            		   if( templateID < 0 && 
            		      (app == null || 
            		       app.isValidSystemTemplate(((TemplateReferenceBean)child).getPlanType(), 
            		                                           templateID) == false) ) {
            	              super.setResult(Boolean.FALSE);
                    	      return -1;
                      } else if(app == null
                    		  || app.isSupportedObjectType( child.getPlanType(), RepoObjTypes.TEMPLATES) == false) {
                    	  super.setResult(Boolean.FALSE);
                    	  return -1;  
                      }
            	  }
            	  
                  return 0;
              }

              protected int compareReferenceTo(IReference ref)
                      throws Exception {
 
            	  // References always pass outside ASO; on ASO only formula references pass, and
            	  // any other reference ends the walk with FALSE.
            	  if( isASO2 == false || ref.isFormula() ) {
            		  return 0;
            	  } else {
            		  super.setResult(Boolean.FALSE);
            		  return -1;
            	  }
              }
        };

        try {
        		// The result must start as TRUE so that a walk where no callback rejects anything
        		// returns true; any Throwable during the walk is logged and gives false, and
        		// release runs in every case.
        		it.setResult(Boolean.TRUE);
            it.iterate(bean);
            return ((Boolean)it.getResult()).booleanValue();
        } catch (Throwable ex) {
        	GenericLogger.logStackTrace(ex);
            return false;
        }
        finally {
            it.release();
        }
        
    }

    // selects variables that are rtp
    private static final Comparable<Object> varUsageComparable = new Comparable<Object>(){
    	// Used as a filter: 0 selects the object and -1 rejects it, so only RTP variables are
    	// selected and every non-variable is rejected.
    	public int compareTo(Object o) {
            if(!(o instanceof VariableBean)) {
                return -1;
            } 
            VariableBean variable = (VariableBean)o;
            if(variable.isRTPVariable()) {
                return 0;
            }
            else {
                return -1;
            }
        }
    };

    // on ASO only rtp variables of member type are selected
    public Comparable<Object> getVariableUsageFilter(IDatabase db)
    {
        // ASO databases get a filter that keeps RTP variables only if they are member or members
        // variables; a null or non-ASO database gets the shared static filter. The local name
        // hides the field of the same name only inside this block.
        if(db != null && db.isASO()){
            Comparable<Object> varUsageComparable = new Comparable<Object>(){
                public int compareTo(Object o) {
                    if(!(o instanceof VariableBean)) {
                        return -1;
                    } 
                    VariableBean variable = (VariableBean)o;
                    if(variable.isRTPVariable()) {
                        if(variable.isMember() || variable.isMembers()) {
                            return 0;
                        }
                        return -1;
                    }
                    return -1;
                }
            };
            return varUsageComparable;
        }
        return varUsageComparable;
    }
}
