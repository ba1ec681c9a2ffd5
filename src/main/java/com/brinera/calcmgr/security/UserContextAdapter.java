/*
 * Supplies a do-nothing user and product-session context: each access check returns false or zero,
 * identity getters return empty strings or a null user, and the setter and handlers ignore their
 * input. Because getProductSessionContext returns this same object, callers that ask the user
 * context for its session context get the same denying behaviour. Only supportProduct answers
 * true, so any product ID is accepted even though nothing in it is accessible.
 */
package com.brinera.calcmgr.security;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.css.common.CSSUserIF;

import java.util.Properties;

/**
 * Null implementation of the user context interface. 

 */

public class UserContextAdapter implements IUserContext, IProductSessionContext {

	/**
	 * Zero is the value SecurityManager.globalRoleToString renders as NO ACCESS, so callers see no
	 * role for any application.
	 */
	public int getAccess(IApplication application) 
	{
		return 0;
	}

	public boolean hasAccess(IApplication application) {
		return false;
	}

	public boolean hasAccess(int productID, String application) {
		return false;
	}

	public boolean hasDeployAccess(IApplication application) {
		return false;
	}

	public boolean hasDeployAccess(int productID, String application) {
		return false;
	}

	public boolean hasGlobalAdminAccess(int productID) {
		return false;
	}
	
	public int getGlobalAccess(int productID) {
		return 0;
	}

	public boolean hasAnyGlobalAccess(int productID) {
		return false;
	}

	public boolean hasAdminAccess(int productID, String application) {
		return false;
	}

	public boolean hasMigrateAccess(int productID, IApplication application) {
		return false;
	}

	public boolean hasModifyAccess(int productID, String application,
			String objectOwner, int objectType) {
		return false;
	}

	public boolean hasCreateAccess(int productID, String application,
			int objectType) {
		return false;
	}

	public boolean hasViewAccess(int productID, String application,
			String objectOwner, int objectType) {
		return false;
	}

	public boolean hasDeleteAccess(int productID, String application,
			String objectOwner, int objectType) {
		return false;
	}

	public boolean hasDeployAccess(int productID, String application,
			String objectOwner, int objectType) {
		return false;
	}

	/**
	 * Returns the UserBean empty-array constant rather than null, so callers can loop over the
	 * result without a null check.
	 */
	public UserBean[] getUsersGroupsForApp(int productID, String application) {
		return UserBean.EMPTY_ARRAY;
	}

	public String getUserID() {
		return "";
	}

	public String getUserToken() {
		return "";
	}

	public String getIdentity() {
		return "";
	}

	public Object getKey() {
		return "";
	}

	/**
	 * Unlike the identity getters nearby, which return empty strings, this returns null, so
	 * callers must check it before use.
	 */
	public CSSUserIF getCSSUser() {
		return null;
	}

	public boolean hasLaunchAccess(int productID, String application,
			String objectOwner, int objectType) {
		return false;
	}

	/**
	 * The object itself is returned because this class also implements IProductSessionContext.
	 */
	public IProductSessionContext getProductSessionContext() {
		return this;
	}

	/**
	 * False means no application is ever excluded.
	 */
	public boolean exlcudeApplication(String name, int frontEndType,
			boolean isASO, String comment, String clusterName) {
		return false;
	}

	public void setSourceProduct(IApplication application, String comment, String clusterName) {
	}

	public String getName() {
		return "EPM";
	}

	/**
	 * A new array is built on each call, so a caller that changes it does not affect later calls.
	 */
	public int[] getAllowedObjectTypes() {
		return new int[] { 2,
								1,
								11,
								8,
							   19
		};
	}

	public ProductContext getProductContext(){
		return ProductContext.UNKNOWN;
		}
	
	@Override
	public void handleSessionParameter(Properties prop) {
			
	}

	public void handleCreateNewObject(Object newObject)
	{
	}
	
	@Override
	public boolean hasRole(String role) {
		return false;
	}

	public boolean isDefaultRuleSubType(IApplication application, String ruleType) {
		return false;
	}
	
	/**
	 * True for any product ID, even though every access check here still denies.
	 */
	public boolean supportProduct(int productID)
	{
		return true;
	}
}
