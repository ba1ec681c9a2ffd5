package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The rule set reference that BeanFactory creates for IRuleSetReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class RuleSetReference extends IRuleSetReference {

	private static final long serialVersionUID = 2L;

	public RuleSetReference() {
	}

	@Override
	public SequenceBean getSequenceBean(IUserContext userContext) {
		return (SequenceBean) CalcMgrServer.getBean(userContext, this);
	}
}
