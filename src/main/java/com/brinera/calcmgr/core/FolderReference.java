package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.interfaces.IFolderReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The folder reference that BeanFactory creates for IFolderReference (registered by
 * CalcMgrServer.initStartup): its bean comes from the designer of its type.
 */
public class FolderReference extends IFolderReference {

	private static final long serialVersionUID = 3L;

	public FolderReference() {
	}

	@Override
	public FolderBean getFolderBean(IUserContext userContext) {
		return (FolderBean) CalcMgrServer.getBean(userContext, this);
	}
}
