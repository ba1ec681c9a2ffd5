package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.RuleBean;

/**
 * Adds component script generation to the common CoreBeanDesigner operations.
 */
public interface ComponentDesigner extends CoreBeanDesigner {

	/**
	 * Generate Script for Component which is calculated by a rule
	 * @param userContext code of user who execute this code
	 * @param resolver to find and resolve all the object's Integer ID
	 * @param application application service
	 * @param ruleBean is a Rule Object which is being executed
	 * @param bean which is to be executed
	 * @param forValidation true if want to generate script for validation
	 * @param showAllErrors true to report all errors
	 * @param isTrace true to generate trace script
	 * @return Object
	 */
	public Object generateScript(IUserContext userContext, ObjectIDResolver resolver,IApplicationService application, RuleBean ruleBean, ComponentBean bean,
			boolean forValidation, boolean showAllErrors, boolean isTrace) throws Exception;
}
