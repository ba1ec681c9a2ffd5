/*
 * Declares role and user lookups built on the CSS user and provisioning interfaces: a user's
 * global and per-application role as ints, a check for a named Fusion role, and queries returning
 * UserBean arrays of users, groups or both for an application, for given roles, or for Fusion.
 * Every method can throw CSSException.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.css.CSSException;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSUserIF;

import java.util.Map;

public interface IRoleManager {

    public int getGlobalRole(CSSUserIF user)
        throws CSSException;

    public int getApplicationRole(CSSUserIF user, String application)
        throws CSSException;

    public boolean hasFusionRole(CSSUserIF user, String application,
        String roleName) throws CSSException;

    /**
     * One of two getUserGroupsForApplication overloads: this one takes a user id and location, the
     * other an options map and application.
     */
    public UserBean[] getUserGroupsForApplication(String userId,
        CSSUserIF csiUser, CSSUserProvisioningAPIIF provisioningApi,
        String location) throws CSSException;

    public UserBean[] getUsersWithRoles(String userId, CSSUserIF csiUser,
        CSSUserProvisioningAPIIF provisioningApi, String[] roles)
        throws CSSException;

    public UserBean[] getUsersForApplication(Map<Object, Object> options,
        CSSUserIF csiUser, CSSUserProvisioningAPIIF provisioningAP,
        String application) throws CSSException;

    public UserBean[] getGroupsForApplication(Map<Object, Object> options,
        CSSUserIF csiUser, CSSUserProvisioningAPIIF provisioningApi,
        String application) throws CSSException;

    public UserBean[] getUserGroupsForApplication(Map<Object, Object> options,
        CSSUserIF csiUser, CSSUserProvisioningAPIIF provisioningApi,
        String application) throws CSSException;

    public UserBean[] getFusionUsers(String userId, CSSUserIF csiUser,
        CSSUserProvisioningAPIIF provisioningApi, String application)
        throws CSSException;
}
