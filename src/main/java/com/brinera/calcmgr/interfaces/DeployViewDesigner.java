package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.DeployObjectBean;

/**
 * Several methods take adjacent int parameters whose order differs between calls. getDeployObject
 * ends with type then appID, and getDeployObjectReferences takes type before name with appID last.
 * A swapped pair still compiles. Only updatePlanType declares a checked exception. The two remove
 * overloads with (id, name) and (id, type) differ only by the second parameter's type.
 */
public interface DeployViewDesigner {
	/**
	 * Method to retrieve all deployed Object defination from database
	 * @param userContext code of user who execute this code
	 * @return DeployObjectBean[]
	 */
    public DeployObjectBean[] getAllDeployObjects(IUserContext userContext) ;
	/**
	 * Method to return List of deployed Object from repository by id, name, type and PlanType
	 * @param userContext code of user who execute this code
	 * @param Int identifier of specified object
	 * @param String name of object
	 * @param Int type of specified object
	 * @param String name of plan type
	 * @return list of DeployObjectBean
	 */
    public DeployObjectBean[] getDeployObjects(IUserContext userContext, int id, String name, int type, String planType) ;
	/**
	 * Method to return deployed object from repository by using specified parameter
	 * @param userContext code of user who execute this code
	 * @param Int identifier of specified object
	 * @param String name of object
	 * @param String name of plan type
	 * @param Integer type of specified object
	 * @param Int application identifier
	 * @return DeployObjectBean
	 */
    public DeployObjectBean getDeployObject(IUserContext userContext, int id, String name, String planType, int type, int appID) ;
	/**
	 * Method to return list of deployed object from repository
	 * @param userContext code of user who execute this code
	 * @param Int identifier of specified object
	 * @param Int type of specified object
	 * @param String name of object
	 * @param String name of specified plan type
	 * @param Int application identifier
	 * @return list of DeployObjectBean
	 */
    public DeployObjectBean[] getDeployObjectReferences(IUserContext userContext, int id, int type, String name, String planType, int appID);
	/**
	 * Method to retrieve status of DeployableObject already exists in Deployed table
	 * @param userContext code of user who execute this code
	 * @param DeployableObjectBean which is Deployed Object
	 * @return boolean
	 */
    public boolean exists(IUserContext userContext, DeployObjectBean obj) ;
	/**
	 * Method to Deploy Object to deployed table
	 * @param userContext code of user who execute this code
	 * @param DeployableObjectBean which is to be Deployed
	 */
    public void add(IUserContext userContext, DeployObjectBean obj, boolean success) ;
	/**
	 * Method to add a list of deployed objects
	 * @param userContext code of user who execute this code
	 * @param User List of DeployableObjectBean which is to be Deployed
	 */
    public void add(IUserContext userContext, DeployObjectBean[] objects) ;
	/**
	 * Method to add Object Array to Deployed table
	 * @param userContext code of user who execute this code
	 * @param List of Object to be Deployed
	 */
    public void addObjects(IUserContext userContext, Object[] objs) ;
	/**
	 * Method to remove Deployed Object from DeployedTable
	 * @param userContext code of user who execute this code
	 * @param DeployableObjectBean which is Deployed Object
	 * @return boolean
	 */
    public boolean remove(IUserContext userContext, DeployObjectBean obj) ;
	/**
	 * Method to remove list of Deployed Object from deployed table
	 * @param userContext code of user who execute this code
	 * @param List of Deployed objects
	 */
    public void remove(IUserContext userContext, DeployObjectBean[] objs) ;
	/**
	 * Method to remove Deployed Object by name and Id from deployed table
	 * @param userContext code of user who execute this code
	 * @param integer id of specified object
	 * @param string name of specified object
	 */
    public void remove(IUserContext userContext, int id, String name) ;
	/**
	 * Method to remove Deployed Objects by id and type
	 * @param userContext code of user who execute this code
	 * @param integer id of specified object
	 * @param integer type of specified object
	 * @return boolean
	 */
    public boolean remove(IUserContext userContext, int id, int type) ;
	/**
	 * Method to retrieve list of deploy object by ID and Type from deployed table
	 * @param userContext code of user who execute this code
	 * @param integer identifier of specified object.
	 * @param integer type of specified object.
	 */
    public DeployObjectBean[] getLocationsForObject(IUserContext userContext, int id, int type) ;
	/**
	 * Method is used to update the name of specified object
	 * @param userContext code of user who execute this code
	 * @param identifier of specified object
	 * @param type of object
	 * @param Name of specified object
	 */
    public void updateName(IUserContext userContext, int id, int type, String newName) ;
	/**
	 * Method is used to update the plan type of specified object
	 * @param userContext code of user who execute this code
	 * @param identifier of specified object
	 * @param Name of specified object
	 * @param name of current plan type
	 * @param name of target plan type
	 */
    public void updatePlanType(IUserContext userContext, int id, String name, String currentPlanType, String newPlanType) throws Exception ;
}
