package com.brinera.calcmgr.beans;

/**
 * Interface to resolve object Ids
 */
public interface IDResolver
{

	/**
	* get new object ID for a component.
	*
	* @param objectType type of object to id  
	* @param parentId the parent object id
	* @return the new id.
	*/
	public abstract int getNewID(int objectType, int parentId) throws Exception;

	/**
	* get new object ID for an object identified by name.
	*
	* @param objectType type of object
	* @param name new object name.
	* @param parentName the name of the parent object
	* @param owner the owner of the object
	* @param defaultIndex default index to use
	* @return the new id.
	*/
	public abstract int getNewID(int objectType, String name, String parentName,String owner, int defaultIndex) throws Exception;

	/**
	 * Returns a name for the object of the given type and id. Like the other methods it may throw
	 * any checked exception, which callers have to handle.
	 */
	public abstract String getNewName(int objectType, int objectID) throws Exception;
	
	  /**
     * get new object ID for a variable.
     *
     * @param objectType type of object
     * @param name new object name.
     * @param parentName the name of the parent object
     * @param owner the owner of the object
     * @param parentId id of the parent object
     * @return the new id.
     */
	public abstract int getNewVariableID(int objectType, String name,String parentName, String owner, String parentId) throws Exception;
}
