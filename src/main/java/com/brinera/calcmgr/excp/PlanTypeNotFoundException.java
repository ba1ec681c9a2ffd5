/*
 * Reports a missing plan type or database, naming it as application.planType, or just the plan
 * type when the application is empty. The throwDatabaseNotFound helpers always throw; the bean and
 * IApplication overloads choose message 2231 for Essbase targets and the default 2230 otherwise.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;

public class PlanTypeNotFoundException extends CalcRuntimeException {
	static final long serialVersionUID = 1650499886056518919L;

	/**
	 * Example: ("App1", "Plan1") gives "App1.Plan1"; when Util.isEmpty(application) is true the
	 * result is just "Plan1".
	 */
	private static String getName(String application, String planType) {
		if (Util.isEmpty(application)) {
			return planType;
		}
		return application + "." + planType;
	}
	
    public PlanTypeNotFoundException(String application, String planType) {
        super(2230, getName(application, planType));
    }
    
    public PlanTypeNotFoundException(int id, String application, String planType) {
        super(id, getName(application, planType));
    }

    public PlanTypeNotFoundException(int id) {
        // Passes an empty string as the message argument.
        super(id, "");
    }
    public PlanTypeNotFoundException(int id, Object params) {
        super(id, params);
    }
    
    /**
     * Throw exception when the database is not found.
     * @param application Application Name
     * @param planType PLanType.
     */
	public static void throwDatabaseNotFound(String application, String planType)  {
    	// Always uses 2231, without checking what kind of application it is.
    	throw new PlanTypeNotFoundException(2231, application, planType);
    }
    
	/**
	 * bean.getLocation() supplies the application part of the name.
	 */
	public static void throwDatabaseNotFound(CoreBean bean)  {
		if (bean.isEssbase()) {
			throw new PlanTypeNotFoundException(2231, bean.getLocation(), bean.getPlanType());
		} else {
			throw new PlanTypeNotFoundException(bean.getLocation(), bean.getPlanType());
		}
    }
    
	public static void throwDatabaseNotFound(IApplication application, String planType)  {
		if (application.isEssbase()) {
			throw new PlanTypeNotFoundException(2231, application.getName(), planType);
		} else {
			throw new PlanTypeNotFoundException(application.getName(), planType);
		}
    }
}
