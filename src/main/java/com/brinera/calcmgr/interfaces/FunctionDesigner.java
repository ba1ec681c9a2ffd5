package com.brinera.calcmgr.interfaces;

/**
 * All three methods address function XML by product ID, application name and plan type.
 * deleteFunctionXML reports its outcome as an int status.
 */
public interface FunctionDesigner {
	/**
	 * Retrieve associated function xml
	 * @param userContext code of user who execute this code
	 * @return String functionXML
	 */
	public String getFunctionXML(IUserContext userContext, int productId, String appName, String planType) throws Exception ;

	/**
	 * Add custom function xml
	 * @param userContext code of user who execute this code
	 * @param functionsXml function xml to add
	 */
	public void addFunctionXML(IUserContext userContext, int productId, String appName, String planType, String functionsXml) throws Exception ;

	/**
	 * Delete function xml
	 * @param userContext code of user who execute this code
	 * @return int status of deleting function xml from database
	 */
	public int deleteFunctionXML(IUserContext userContext, int productId, String appName, String planType) throws Exception ;
}
