package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.DeployObjectBean;

/**
 * Unlike DeployViewDesigner, the trailing int of getDeployObjectReferences and getDeployObject is
 * a deploy status, not an application ID. The parameter order otherwise matches, so the two are
 * easy to confuse. remove is the only method without a checked exception.
 */
public interface DeployedViewDesigner {

    /**
     * Method to retrieve deployed object references by using specified parameter
     * @param userContext code of user who execute this code
     * @param identifier id of object
     * @param type of specified object
     * @param name of specified object
     * @param name of plan type
     * @param deploy status of object
     * @return DeployObjectBean[]
     */
    public DeployObjectBean[] getDeployObjectReferences(IUserContext userContext, int id, int type, String name,String planType, int status) throws Exception;
	/**
	 * Method to retrieve a deployed object
	 * @param userContext code of user who execute this code
	 * @param identifier of object
	 * @param name of object
	 * @param plan type
	 * @param type of object
	 * @param deploy status
	 * @return DeployObjectBean
	 */
    public DeployObjectBean getDeployObject(IUserContext userContext, int id, String name, String planType, int type, int status) throws Exception ;
	/**
	 * Method is used to set deployment status of specified object in repository
	 * @param userContext code of user who execute this code
	 * @param object of IApplicationService interface
	 * @param identifier of specified object
	 * @param name of specified object
	 * @param type of specified object
	 * @param list of deployed objects
	 */
    public void setDeployedStatus(IUserContext userContext, IApplicationService appService, int id, String name, int objectType, Object[] deployObjects) throws Exception ;
	/**
	 * Method is used to delete status of specified object in repository
	 * @param userContext code of user who execute this code
	 * @param integer identifier of specified object
	 * @param string name of specified object
	 * @param plan type of object
	 */
    public void deleteStatus(IUserContext userContext, int id, String name, String planType) throws Exception ;
	/**
	 * Method is used to add deploy status of specified object in repository
	 * @param userContext code of user who execute this code
	 * @param object of application services interface
	 * @param identifier of specified object
	 * @param name of specified object
	 * @param type of specified object
	 * @param list of deployed objects
	 */
    public void addDeployedStatus(IUserContext userContext, IApplicationService appService, int id, String name, int objectType, Object[] deployObjects) throws Exception ;
	/**
	 * Method to remove deployed objects by id and type
	 * @param userContext code of user who execute this code
	 * @param identifier of specified object
	 * @param type of specified object
	 * @return boolean
	 */
    public boolean remove (IUserContext userContext, int id, int type) ;
	/**
	 * Method is used to update plan type
	 * @param userContext code of user who execute this code
	 * @param identifier of specified object
	 * @param name of specified object
	 * @param current plan type
	 * @param new plan type
	 */
    public void updatePlanType (IUserContext userContext, int id, String name, String currentPlanType, String newPlanType) throws Exception;
}
