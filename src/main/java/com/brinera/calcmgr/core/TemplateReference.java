package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.interfaces.ITemplateReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The template reference that BeanFactory creates for ITemplateReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class TemplateReference extends ITemplateReference {

	private static final long serialVersionUID = 7L;

	public TemplateReference() {
	}

	@Override
	public TemplateBean getTemplateBean(IUserContext userContext) {
		return (TemplateBean) CalcMgrServer.getBean(userContext, this);
	}
}
