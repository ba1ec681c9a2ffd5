package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;

/**
 * Applications are looked up per product ID, by name or by ID. Plan types are looked up by product
 * ID, application name and plan type name. getAllApplications takes no product ID.
 */
public interface IApplicationService {

    /**
     * 
     * @param productId int
     * @param name String
     * @return IApplication 
     */
    public IApplication getApplication(int productId, String name) throws Exception;
    
    
    /**
     * 
     * @param productId
     * @param applicationId
     * @throws Exception
     */
    public IApplication getApplicationById(int productId, int applicationId) throws Exception;
    
    /**
     * 
     * @param productId int
     * @param appName String
     * @param planType String
     * @return IDatabase
     */
    public IDatabase getPlanType(int productId, String appName, String planType) throws Exception;

    /**
     * 
     * @throws Exception
     */
    public IApplication[] getAllApplications() throws Exception;
}
