package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IValidateMember;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;

/**
* This class contains information needed to correctly
* validate a rule
*/
public class ValidateContext
{
	/**
	 * Constant for using those set in Calc Manager
	 */
	public static final int CALC_MGR = 1;
	
	/**
	 * Constant for using those set in BPMA
	 */
	public static final int BPMA = 2;
	
	private RuleBean rule;
	private IUserContext context = null;
	private IApplicationService appService = null;
	private IApplication srcApplication;
	private IDatabase srcPlanType;
	private IApplication validateApplication;
	private IDatabase validatePlanType;
	/**
	 * Defaults to CALC_MGR, which the no-argument constructor keeps.
	 */
	private int validationSource = CALC_MGR;
	private ObjectIDResolver objectResolver = null;
	private FunctionStore userFunnctions = null;
	private IValidateMember memberValidator = null;
	
	public ValidateContext() {
	  super();
	}
	
  /**
   * The value is not checked against CALC_MGR or BPMA. Any value other than 1 makes
   * isSourceCalcMgr return false.
   */
  public ValidateContext(int validationSource) {
    super();
    this.validationSource = validationSource;
  }
  
  /**
   * Return the context for this Validation Context
   * @return the context
   */
	public IUserContext getContext()
	{
		return context;
	}

	/**
	 * Sets the context for this Validation context.
	 * This mandatory to be set.
	 * @param context the context to set
	 */
	public void setContext(IUserContext context)
	{
		this.context = context;
	}

	/**
	 * Returns the rule to be validated.
	 * @return the rule
	 */
	public RuleBean getRule()
	{
		return rule;
	}

	/**
	 * Sets the rule to be validated.
	 * This mandatory to be set.
	 * @param rule the rule to set
	 */
	public void setRule(RuleBean rule)
	{
		this.rule = rule;
	}

	/**
	 * Returns validation source. the source system can be CALC_MGR or BPMA
	 * @return the source
	 */
	public int getValidationSource()
	{
		return validationSource;
	}

	/**
	 * @param validationSource the validationSource to set
	 */
	public void setValidationSource(int validationSource)
	{
		this.validationSource = validationSource;
	}

	/**
	 * 
	 * @return the appService
	 */
	public IApplicationService getAppService()
	{
		return appService;
	}

	/**
	 * This is an optional property to be set.<br>
	 * If specified, then the service will be used to query application data from the server.
	 * @param appService the appService to set
	 */
	public void setAppService(IApplicationService appService)
	{
		this.appService = appService;
	}

	/**
	 * @return the srcApplication
	 */
	public IApplication getSrcApplication()
	{
		return srcApplication;
	}

	/**
	 * Sets the source application from where the rules is pulled.<br>
	 * This mandatory to be set.
	 * @param application the srcApplication to set
	 */
	public void setSrcApplication(IApplication application)
	{
		this.srcApplication = application;
	}

	/**
	 * @return the srcPlanType
	 */
	public IDatabase getSrcPlanType()
	{
		return srcPlanType;
	}

	/**
	 * Sets the source plan type from where the rules are pulled.<br>
	 * This mandatory to be set.
	 * @param planType the srcPlanType to set
	 */
	public void setSrcPlanType(IDatabase planType)
	{
		this.srcPlanType = planType;
	}

	/**
	 * @return the validationApplication
	 */
	public IApplication getValidationApplication()
	{
		return validateApplication;
	}

	/**
	 * Sets the application to be validated for this rule execution.<br>
	 * This mandatory to be set.
	 * @param application the validationApplication to set
	 */
	public void setValidationApplication(IApplication application)
	{
		this.validateApplication = application;
	}

	/**
	 * @return the validationPlanType
	 */
	public IDatabase getValidationPlanType()
	{
		return validatePlanType;
	}

	/**
	 * Sets the plan type to be validated for this rule execution.<br>
	 * This mandatory to be set.
	 * @param plantype the validationPlanType to set
	 */
	public void setValidationPlanType(IDatabase plantype)
	{
		this.validatePlanType = plantype;
	}
	
	/**
	 * returns true if the validation source is CALC_MGR
	 * @return
	 */
	public boolean isSourceCalcMgr()
	{
		// Any source other than 1, BPMA included, returns false.
		return validationSource==CALC_MGR;
	}

	/**
	 * @return the objectResolver
	 */
	public ObjectIDResolver getObjectResolver()
	{
		return objectResolver;
	}

	/**
	 * @param objectResolver the objectResolver to set
	 */
	public void setObjectResolver(ObjectIDResolver objectResolver)
	{
		this.objectResolver = objectResolver;
	}

	/**
	 * Returns user functions for the rules validation context
	 * @return the userFunnctions
	 */
	public FunctionStore getUserFunnctions()
	{
		return userFunnctions;
	}

	/**
	 * Sets user functions for the VC
	 * @param userFunnctions the userFunnctions to set
	 */
	public void setUserFunnctions(FunctionStore userFunnctions)
	{
		this.userFunnctions = userFunnctions;
	}
	
	/**
	 * Return true if both source and validate locations are same<br>
	 * Applications and Plan Type names also need to be same
	 * @return 
	 */
	public boolean isSourceAndTargetLocationSame()
	{
		// Both application names and plan type names must match under Util.compare with the flag
		// true. This throws NullPointerException if any of the four locations is unset.
		return (Util.compare(this.srcApplication.getName(), this.validateApplication.getName(), true) && 
				Util.compare(this.srcPlanType.getName(), this.validatePlanType.getName(), true));
	}

	/**
	 * Returns validator used for member validation.<br>
	 * Defaults to plan type.
	 * @return the memberValidator
	 */
	public IValidateMember getMemberValidator() {
		// Falls back to the validation plan type, which is returned as an IValidateMember. The
		// result is null if neither is set.
		if (this.memberValidator != null) 
			return this.memberValidator;
		else
			return this.getValidationPlanType();
	}

	/**
	 * Use this to set custom validator for member.
	 * Generally the plan type is used: {@link IDatabase}
	 * @param memberValidator the memberValidator to set
	 */
	public void setMemberValidator(IValidateMember memberValidator) {
		this.memberValidator = memberValidator;
	}
	
	/**
	 * Drops every held reference except memberValidator and validationSource. After this,
	 * getMemberValidator still returns any custom validator.
	 */
	public void dispose()
	{
		this.rule = null;
		this.context = null; //don't dispose context as it is passed from the outside
		this.appService = null;
		this.srcApplication = null;
		this.srcPlanType = null;
		this.validateApplication = null;
		this.validatePlanType = null;
		this.objectResolver = null;
		this.userFunnctions = null;
	}
}
