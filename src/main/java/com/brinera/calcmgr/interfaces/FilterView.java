package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.SummaryBean;
import com.brinera.calcmgr.core.ViewFilter;

public interface FilterView {
	/**
	 * Method to getCoreInfo for filter views
	 * @param userContext code of user who execute this code
	 * @param ViewFilter to filter
	 * @return CoreBean[]
	 */
	public CoreBean[] getCoreInfo(IUserContext userContext, ViewFilter filter) ;

	/**
	 * Method to return children Data for advanced filter view
	 * @param userContext code of user who execute this code
	 * @param ViewFilter to filter
	 * @return Object[]
	 */
	public Object[] getChildren(IUserContext userContext, ViewFilter filter) throws Exception;

	/**
	 * Method to delete object by Ids, Location and plan types
	 * @param userContext
	 * @param ids
	 * @param types
	 * @param deployedStatus
	 * @param planTypes
	 * @param locations
	 * @return
	 */
	public String[] deleteObjects(IUserContext userContext, int[] ids, int[] types, int[] deployedStatus, String[] planTypes, String[] locations) ;

	/**
	 * Method to save as an object
	 * @param userContext
	 * @param folderId
	 * @param srcType
	 * @param srcName
	 * @param srcLocation
	 * @param destType
	 * @param destName
	 * @param appService
	 * @return
	 */
	public CoreBean saveAs(IUserContext userContext, int folderId, int srcType, String srcName, String srcLocation, String destType, String destName, IApplicationService appService)  throws Exception ;

	/**
	 * Method to get default filter object for Filtered View
	 * @param String for which filter object want
	 * @return ViewFilter
	 */
	public ViewFilter getDefaultFilter(IUserContext userContext,String filterType) throws Exception;

	/**
	 * Method to save default filter
	 * @param String for which filter object want
	 * @param ViewFilter
	 */
	public void setDefaultFilter(IUserContext userContext,String filterType,ViewFilter filter);

	/**
	 * Method to retrieve an array of available application from database
	 * @return String[]
	 */
	public String[]	getApplications(int productId) ;

	/**
	 * Method to return list of planTypes exist in provided application
	 * @param appName
	 * @return
	 */
	public String[]	getPlanTypes(int productId, String appName) ;

	/**
	 * Method to return Array of SummaryBean
	 * @return SummaryBean[]
	 */
	public SummaryBean[] getSummary(IUserContext userContext, int productId, String appName) throws Exception ;

	/**
	 * Scoped by product ID and application name, like getSummary and getPlanTypes above.
	 */
	public void deleteApplicationObjects(IUserContext userContext, int productId, String applicationName) throws Exception ;

	/**
	 * Preferences are keyed by module name and key. Only this read declares a checked exception.
	 */
	public String getUserPreference(IUserContext userContext, String moduleName, String key) throws Exception ;

	public void setUserPreference(IUserContext userContext, String moduleName, String key, String value) ;

	public void deleteUserPreference(IUserContext userContext, String moduleName, String key) ;

	/**
	 * Takes only the module name, unlike the overload above that also takes a key.
	 */
	public void deleteUserPreference(IUserContext userContext, String moduleName) ;
}
