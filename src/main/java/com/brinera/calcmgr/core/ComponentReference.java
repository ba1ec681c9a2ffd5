package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.interfaces.IComponentReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The component reference that BeanFactory creates for IComponentReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class ComponentReference extends IComponentReference {

	private static final long serialVersionUID = 4L;

	public ComponentReference() {
	}

	@Override
	public ComponentBean getComponentBean(IUserContext userContext) {
		return (ComponentBean) CalcMgrServer.getBean(userContext, this);
	}
}
