package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.interfaces.IFormulaComponentReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The formula component reference that BeanFactory creates for IFormulaComponentReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class FormulaComponentReference extends IFormulaComponentReference {

	private static final long serialVersionUID = 6L;

	public FormulaComponentReference() {
	}

	@Override
	public FormulaComponentBean getFormulaBean(IUserContext userContext) {
		return (FormulaComponentBean) CalcMgrServer.getBean(userContext, this);
	}

	@Override
	public ComponentBean getComponentBean(IUserContext userContext) {
		return getFormulaBean(userContext);
	}
}
