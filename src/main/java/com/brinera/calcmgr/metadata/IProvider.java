package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.provider.ProviderKey;

import java.util.Map;

/**
 * Defines the general interface for a provider of metadata.  This generally
 * means the provider is a server that has a defined outline and can also run
 * a calculation script.
 * 
 */
public interface IProvider extends MetadataService
{
	/**
	 * Deploy (push the calculation to the server) calculation script or business rules
	 * to the server.  The deploy method performs the round trip 
	 * to the server to run calculation. Additional parameters can be passed in through the properties object.
	 * The properties are used to pass in additional information needed to deploy and run calculation.
	 *
	 * @param properties Properties to pass into calculation.
	 */
	public Object deploy(Map<Object, Object> properties) throws Exception;
	
		
	/**
	 * Return true if provider is equal to type attribute.
	 * 
	 * @param type Test type attribute.
	 */
	public boolean isType(int type);
	
	/**
	 * Release the used resources.
	 * @throws Exception
	 */
	@Override
	public void release() throws Exception;

	/**
	 * Create a job object that is returned through web services.  The
	 * job object is generally used to get status of long running operations.
	 * 
	 * @param jobID ID of job.
	 */
	public JobService createJob(String jobID) throws Exception;
	
	/**
	 * Return true if this provider matches the given application source.
	 * 
	 * @param enumId Unique id for the application data source.
	 */
	public boolean isApplicationSource(int enumId);
	
	/**
	 * Unregister provider.
	 */
	public void unregister();
		
	/** Preferred URL for this provider */
	public String getURL();

	/** Get security token */
	public String getToken();

	/** Get provider key */
	public ProviderKey getKey();
	
	/**
	 * Update application unique properties from the application source.
	 * 
	 * @param application Application to update.
	 * 
	 * @throws Exception
	 */
	public void updateApplicationProperties(IApplication application) throws Exception;

}
