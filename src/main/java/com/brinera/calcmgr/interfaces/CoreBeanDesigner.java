package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.excp.ObjectNotExistsException;

import java.sql.Timestamp;
import java.util.List;

/**
 * Repository operations shared by the object-type designers. Every method takes the IUserContext
 * of the caller. An object is found either by its integer ID or by the four keys name, type,
 * application name and plan type, as in the paired overloads below.
 */
public interface CoreBeanDesigner {

	/**
	 * Method to retrieve all objects summary from database
	 * @param userContext code of user who execute this code
	 * @param sortData used to sort and filter
	 * @param result list to keep all beans
	 * @return List
	 */

	public List<CoreBean> getAllBeans(IUserContext userContext, Comparable<Object> sortData,List<CoreBean> result, boolean includeShared) ;

	/**
	 * Lookup by ID. The overload further down finds the same bean by name, type, application name
	 * and plan type.
	 */
	public CoreBean getBeanForBrowsing(IUserContext userContext, int beanId);

	/**
	 * Method to retrieve Bean from database
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return CoreBean
	 */
	public CoreBean getBeanForReadOnly(IUserContext userContext, int beanId);

    /**
     * Name-based counterpart of the ID lookup above. The two String keys appName and planType sit
     * next to each other, so swapping them compiles silently.
     */
    public CoreBean getBeanForBrowsing(IUserContext userContext, String name, int type, String appName, String planType);

	/**
	 * Method to retrieve Bean from database
	 * @param userContext code of user who execute this code
	 * @return CoreBean
	 */
	public CoreBean getBeanForReadOnly(IUserContext userContext, String name, int type, String appName, String planType);

	/**
	 * Method to check whether object exists in repository or not
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return boolean
	 */
	public boolean existBean(IUserContext userContext, int beanId, boolean checkAdmin) throws ObjectNotExistsException;

	/**
	 * Name-based counterpart of existBean(userContext, beanId, checkAdmin). It declares the same
	 * ObjectNotExistsException.
	 */
	public boolean existBean(IUserContext userContext, String name, int type, String appName, String planType, boolean checkAdmin) throws ObjectNotExistsException;

	/**
	 * Method to get IReference instance, including CoreBean Integer ID, type and Name
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return IReference
	 */
	public IReference getBeanReference(IUserContext userContext, int beanId) ;

	/**
	 * Method to retrieve Bean from database for editing
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return CoreBean
	 */
	public CoreBean getBeanForEditing(IUserContext userContext, int beanId);

	/**
	 * Method to Lock current beanObject Exists in database
	 * @param userContext code of user who execute this code
	 * @param String name of user which lock the object
	 * @param Integer ID of object existing in database
	 * @return void
	 */
	public void lockBean(IUserContext userContext, String userName,int beanId) ;

	/**
	 * Check whether this object is being edited
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return void
	 */
	public void isBeingEdited(IUserContext userContext, int beanId) throws Exception;


	/**
	 * Check whether Object is being used
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return void
	 */
	public void isBeingUsed(IUserContext userContext, int beanId) throws Exception;

    /**
	 * Check whether object is shared or not
	 * @param objectId in integer
	 * @return boolean
	 */
	public boolean isShared(IUserContext userContext, int id, int objtype) throws Exception;


	/**
	 * Method to cancel implicit Lock for bean to be edited
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 */
	public void cancelBeanEditing(IUserContext userContext, int beanId);

	/**
	 * Method to find all object uses this object
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return CoreBean[]
	 */
	public CoreBean[] findUsages(IUserContext userContext, int beanId, int objtype, boolean checkAdmin) ;

	/**
	 * Method to find all the Entity uses this object
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return IReference[]
	 */
	public IReference[] findReferences(IUserContext userContext, int beanId, int type) ;


	/**
	 * Method to save Bean Entity in Database
	 * @param userContext code of user who execute this code
	 * @param appService application service
	 * @param Entity to save in database
	 * @return CoreBean
	 */
	public CoreBean saveBean(IUserContext userContext, IApplicationService appService, CoreBean bean) ;

	/**
	 * Method to delete an Object from Database with all of its definition
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	  */
	public void deleteBean(IUserContext userContext, int beanId);

	/**
	 * Method to update a bean
	 * @param userContext code of user who execute this code
	 * @param Bean isBean to be updated
	 * @return CoreBean
	 */
	public CoreBean updateBean(IUserContext userContext, CoreBean bean) throws Exception;

	/**
	 * Takes both the bean ID and a bean, plus the target application name and plan type. The
	 * target keys follow the same order as in the lookups above.
	 */
	public CoreBean moveBean(IUserContext userContext, IApplicationService appService, int beanId, String appName, String planType, CoreBean bean) throws Exception;

	/**
	 * The new owner is passed as a String, unlike the integer keys used elsewhere in this
	 * interface.
	 */
	public void changeOwner(IUserContext userContext, int beanId, String owner);

	/**
	 * Lookup by bean ID only. It declares no checked exception.
	 */
	public String getDisplayLabel(IUserContext userContext, int beanId);


	/**
	 * Method to check access to an object
	 * @param userContext code of user who execute this code
	 * @param Integer ID existing in database
	 * @return boolean
	 */
	public boolean hasAccess(IUserContext userContext, int beanId);

	/**
	 * Method to check access to a bean
	 * @param userContext code of user who execute this code

	 * @return boolean
	 */
	public boolean hasAccess(IUserContext userContext, CoreBean bean);

	/**
	 * Method to check modify access to an object
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return boolean
	 */
	public boolean hasModifyAccess(IUserContext userContext, int beanId)  throws Exception ;


	/**
	 * Method to check modify access to a bean
	 * @param userContext code of user who execute this code

	 * @return boolean
	 */
	public boolean hasModifyAccess(IUserContext userContext, CoreBean bean) throws Exception;
	/**
	 * Method to check delete access to an object
	 * @param userContext code of user who execute this code
	 * @param Integer ID of object existing in database
	 * @return boolean
	 */
	public boolean hasDeleteAccess(IUserContext userContext, int beanId)  throws Exception ;

	/**
	 * Method to check delete access to a bean
	 * @param userContext code of user who execute this code
	 * @return boolean
	 */
	public boolean hasDeleteAccess(IUserContext userContext, CoreBean bean) throws Exception;

	/**
	 * Method to check create access
	 * @param userContext code of user who execute this code
	 * @param Integer ID of global Folder
	 * @return boolean
	 */
	public boolean hasCreateAccess(IUserContext userContext, int globalFolderId) throws Exception ;

	/**
	 * Method to check create access for a bean
	 * @param userContext code of user who execute this code
	 * @return boolean
	 */
	public boolean hasCreateAccess(IUserContext userContext, CoreBean bean)  throws Exception;


	/**
	 * Method to check view access
	 * @param userContext code of user who execute this code
	 * @param Integer ID of global Folder
	 * @return boolean
	 */
	public boolean hasViewAccess(IUserContext userContext, int globalFolderId) ;
	/**
	 * Method to check view access for a bean
	 * @param userContext code of user who execute this code
	 * @return boolean
	 */
	public boolean hasViewAccess(IUserContext userContext, CoreBean bean) ;

	/**
	 * Check Whether Same object exists in target application and PlanType
	 * @return boolean
	 */
	public boolean objectExistsInApplication(IUserContext userContext, int objectType, String objectName, String appName, String planType) ;

	/**
	 * Method to update the status of the bean
	 * @param userContext code of user who execute this code
	 */
	public void updateBeanStatus(IUserContext userContext, int beanId, int status, int vStatus) ;

	/**
	 * update deploy status for the bean
	 * @param userContext
	 * @param beanId
	 * @param status
	 */
	public void updateDeployStatus(IUserContext userContext, int beanId, int status);

	/**
	 * update validation  status for the bean
	 * @param userContext
	 * @param beanId
	 * @param status
	 */
	public void updateValidateStatus(IUserContext userContext, int beanId, int status);

	/**
	 * Method to get the name of an object from its id
	 * @param userContext code of user who execute this code

	 * @return String
	 */
	public String getNameFromId(IUserContext userContext, int id);

	/**
	 * Method to get the calc type of an object
	 * @param userContext code of user who execute this code

	 * @return String
	 */
	public String getCaclType(IUserContext userContext, int id);

	/**
	 * Method to get Location information
	 * @param userContext code of user who execute this code

	 * @return name of location
	 */
	public String getLocation(IUserContext userContext, int id);

	/**
	 * Method to get Creator name from database of specified id object
	 * @param userContext code of user who execute this code
	 * @return String
	 */
	public String getOwner(IUserContext userContext, int id);

	/**
	 * Return last modified Time
	 * @param userContext code of user who execute this code
	 * @return Timestamp
	 */
	public Timestamp getLastModifiedTime(IUserContext userContext, int id);

	/**
	 * Method to return integer identity of object
	 * @param userContext code of user who execute this code
	 * @return integer identity number for object
	 */
	public int getIdFromName(IUserContext userContext, int type, String name, String appName, String planType, Object location);

	/**
	 * Method to Check whether Object name already exists in database or not
	 * @param userContext code of user who execute this code
	 */
	public void checkNameConflict(IUserContext userContext, CoreBean bean) throws Exception ;

	/**
	 * Method to check a change from shared to unshared
	 * @param userContext code of user who execute this code
	 * @return void
	 */
	public void checkSharedToUnshared(IUserContext userContext, int id, CoreBean bean) throws Exception ;


	/**
	 * Method to force deletion of an Object from Database
	 * @param userContext code of user who execute this code
	 * @param Integer ID of existing object in database
	  */
	public void forceDelete(IUserContext userContext, int beanId);


}
