package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The rule reference that BeanFactory creates for IRuleReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class RuleReference extends IRuleReference {

	private static final long serialVersionUID = 1L;

	public RuleReference() {
	}

	@Override
	public RuleBean getRuleBean(IUserContext userContext) {
		return (RuleBean) CalcMgrServer.getBean(userContext, this);
	}
}
