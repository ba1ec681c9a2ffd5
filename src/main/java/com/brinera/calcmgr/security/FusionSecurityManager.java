package com.brinera.calcmgr.security;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.css.common.CSSUserIF;

/**
 * The SecurityManager of Fusion deployments: a role is held when the user has that Fusion role
 * in the application (see ObjectPrivilege.hasFusionRole).
 */
public class FusionSecurityManager extends SecurityManager
{
	private static final long serialVersionUID = -6502915381624520978L;

	protected FusionSecurityManager(CSSUserIF user, String applicationID)
	{
		super(user, applicationID);
	}

	@Override
	public boolean hasRole(String role)
	{
		try
		{
			return RolesManager.getInstance().hasFusionRole(user, applicationID, role);
		}
		catch (Exception e)
		{
			GenericLogger.logStackTrace(e);
			return false;
		}
	}
}
