package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.interfaces.IScriptComponentReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The script component reference that BeanFactory creates for IScriptComponentReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class ScriptComponentReference extends IScriptComponentReference {

	private static final long serialVersionUID = 5L;

	public ScriptComponentReference() {
	}

	@Override
	public ScriptComponentBean getScriptBean(IUserContext userContext) {
		return (ScriptComponentBean) CalcMgrServer.getBean(userContext, this);
	}

	@Override
	public ComponentBean getComponentBean(IUserContext userContext) {
		return getScriptBean(userContext);
	}
}
