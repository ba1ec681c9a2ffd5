package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;

/**
 * The object type is a String in getDeployObjectReferences and removeDeployObjects(userContext,
 * id, type), but an int in getDeployObjectsInView, getDeployedObjectsInView and getDeployObjects.
 * The int order also varies: the in-view methods take appId, then type, then name, then planType,
 * while getDeployObjects takes id, name, type, planType. setVaidateStatus takes two int parameters
 * in a row, objectType and status, that a swap would not catch. Every method here declares
 * Exception.
 */
public interface DeployInterface {
	/**
	 * Method is used to return a reference of All Objects
	 * @param userContext code of user who execute this code
	 * @param Integer identifier of specified object
	 * @param string name of object
	 * @param string type of object
	 * @return array of IReference
	 */
	public IReference[] getDeployObjectReferences(IUserContext userContext, int id, String name, String type) throws Exception ;
	/**
	 * Method is used to add deployed Object
	 * @param userContext code of user who execute this code
	 * @param array of DeployableObjectBean
	 */
    public void addDeployObject(IUserContext userContext, DeployObjectBean[] objects) throws Exception ;
	/**
	 * Method is used to remove deployed object
	 * @param userContext code of user who execute this code
	 * @param DeployObjectBean to remove
	 */
    public void removeDeployObject(IUserContext userContext, DeployObjectBean deployObject) throws Exception ;
	/**
	 * Method is used to remove deployed objects by deploy object array
	 * @param userContext code of user who execute this code
	 * @param array of DeployableObjectBean
	 */
    public void removeDeployObjects(IUserContext userContext, DeployObjectBean[] objects) throws Exception ;
	/**
	 * Method is used to remove deployed objects by object id and type
	 * @param userContext code of user who execute this code
	 * @param integer id of object
	 * @param string type of object
	 */
    public void removeDeployObjects(IUserContext userContext, int id, String type) throws Exception ;

	/**
	 * Method return list of object by type, id, name and plan type which is
	 * added in deploy view
	 * @param userContext code of user who execute this code
	 * @param integer identifier of application where object contain
	 * @param integer type of specified object
	 * @param string name of object which are retrive
	 * @param string name of planType
	 * @return array of DeployableObjectBean
	 */
    public DeployObjectBean[] getDeployObjectsInView(IUserContext userContext, int appId, int type, String name, String planType) throws Exception ;
	/**
	 * Method return list of object by application id and object name from deployed view
	 * @param userContext code of user who execute this code
	 * @param integer identifier of application
	 * @param integer type of specified object
	 * @param string name of object which are retrive
	 * @param string name of planType
	 * @return array of DeployableObjectBean
	 */
    public DeployObjectBean[] getDeployedObjectsInView(IUserContext userContext, int appID, int type, String name, String planType) throws Exception ;
	/**
	 * Method is used to return list of object by type, planType, id and name
	 * @param userContext code of user who execute this code
	 * @param integer identifier of specified object
	 * @param string name of specified object
	 * @param integer type of object
	 * @param string name of plan type
	 * @return list of DeployObjectBean
	 */
    public DeployObjectBean[] getDeployObjects(IUserContext userContext, int id, String name, int type, String planType) throws Exception ;
	/**
	 * Method use to set deployment status of specified object in repository
	 * @param userContext code of user who execute this code
	 * @param application service
	 * @param identifier of specified object
	 * @param name of specified object
	 * @param type of specified object
	 * @param list of object which are deployed
	 * @param status of deployed object is success or not
	 */
    public void setDeployStatus(IUserContext userContext, IApplicationService appService, int id, String name, int objectType, Object[] objects, boolean status) throws Exception ;
	/**
	 * Method is used to set validate status of specified object in repository
	 * @param userContext code of user who execute this code
	 * @param identifier of specified object
	 * @param name of specified object
	 * @param plan type
	 * @param type of specified object
	 * @param given status
	 * @param boolean validation status
	 */
    public void setVaidateStatus(IUserContext userContext, int id, String name, String planType, int objectType, int status, boolean validate) throws Exception ;
    /**
	 * Method is used to initialize null HFM variables table.
	 * @param userContext code of user who execute this code
	 * @param application service
	 * @param output path
	 */
    public void initializeHFMVariables(IUserContext userContext, IApplicationService appService, String outputPath) throws Exception ;
    /**
	 * Method to initialize the reference application
	 */
    public void initializeReferenceApp(IUserContext userContext, IApplicationService appService, IApplication application, IDatabase database) throws Exception ;
}
