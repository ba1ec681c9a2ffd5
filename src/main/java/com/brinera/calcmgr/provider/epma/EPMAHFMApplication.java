/*
 * HFM application type whose settings live in the inherited key-value store under IHFMApplication
 * keys. These include the user-defined function list, cluster name, OBP flag, logging and timer
 * switches, and block conversion option. Remote operations such as user-defined lists, EPMI region
 * extract and load, and HFM tasks first check deployment and a non-empty deployed URL. They then
 * build a MetadataProvider from that URL and the provider's token and delegate to it. Member
 * search and property listing go through the EPMAProvider and log failures instead of throwing.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ApplicationNotDeployedException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.hfm.DefaultHFMApplication;
import com.brinera.calcmgr.provider.hfm.MetadataProvider;

public class EPMAHFMApplication extends DefaultHFMApplication
{
	static final long serialVersionUID = -5211990771311239396L;

	public EPMAHFMApplication()
	{
		super(null, 18);
	}

	public EPMAHFMApplication(Product product)
	{
		super(product, 18);
	}

	public EPMAHFMApplication(Product prov, IApplication application)
	{
		super(prov, application);
	}

	public FunctionStore getUserDefinedList() throws Exception
	{
		// A cached list is returned directly. On a miss it is fetched and cached only when
		// non-null, so a null result is fetched again on the next call. When the application is
		// undeployed or has no URL, this method returns null rather than throwing as the region
		// and task methods do.
		FunctionStore fs = (FunctionStore) get(IHFMApplication.LIST_KEY);
		if (fs != null) return fs;

		if (!isDeployed()) return null;

		String url = getDeployedUrl();
		if (Util.isEmpty(url)) return null;

		MetadataProvider prov = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
		fs = prov.getUserDefinedLists(this);
		if (fs != null) put(IHFMApplication.LIST_KEY, fs);
		return fs;
	}

	public void setUserDefinedList(FunctionStore store)
	{
		put(IHFMApplication.LIST_KEY, store);
	}

	public String extractEPMIRegions(String arguments) throws Exception
	{
		// ApplicationNotDeployedException carries the application name and is thrown both when the
		// application is undeployed and when its deployed URL is empty.
		if (!isDeployed()) throw new ApplicationNotDeployedException(getName());

		String url = getDeployedUrl();
		if (Util.isEmpty(url)) throw new ApplicationNotDeployedException(getName());

		MetadataProvider prov = new MetadataProvider(url, getProvider().getToken());
		return prov.extractEPMIRegions(this, arguments);
	}

	public String loadEPMIRegions(String arguments) throws Exception
	{
		if (!isDeployed()) throw new ApplicationNotDeployedException(getName());

		String url = getDeployedUrl();
		if (Util.isEmpty(url)) throw new ApplicationNotDeployedException(getName());

		MetadataProvider prov = new MetadataProvider(url, getProvider().getToken());
		return prov.loadEPMIRegions(this, arguments);
	}
	
	
	public String launchHFMTask(String taskdir, String arguments) throws Exception
	{
		if (!isDeployed()) throw new ApplicationNotDeployedException(getName());

		String url = getDeployedUrl();
		if (Util.isEmpty(url)) throw new ApplicationNotDeployedException(getName());

		MetadataProvider prov = new MetadataProvider(url, getProvider().getToken());
		return prov.launchHFMTask(this, taskdir, arguments);
	}
	
	

	public String getClusterName()
	{
	  // A missing or empty stored name yields "", never null.
	  String cluster = (String) get(IHFMApplication.CLUSTERNAME_KEY);
	  if (!Util.isEmpty(cluster)) return cluster;

	  return "";
	}

	
	public void setClusterName(String clusterName)
	{
		super.put(IHFMApplication.CLUSTERNAME_KEY, clusterName);
	}


	public boolean isOBPEnabled()
	{
		// True for a stored Boolean true or a String equal to "true" ignoring case. Anything else,
		// including an absent value, is false.
		Object o = get(IHFMApplication.OBP_KEY);
		
		if(o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
			
		if(o instanceof String && "true".equalsIgnoreCase(o.toString())) {
			return true;
		}
				
		return false;
	}

	public void setOBPEnabled(boolean enable)
	{
		super.put(IHFMApplication.OBP_KEY, (enable ? Boolean.TRUE : Boolean.FALSE));
	}


	public void deploy(Object arg) throws Exception
	{
		// The inherited deploy runs only when the application already reports itself deployed and
		// has a non-empty deployed URL.
		if (!isDeployed()) throw new ApplicationNotDeployedException(getName());
		
		String url = getDeployedUrl();
		if (Util.isEmpty(url)) throw new ApplicationNotDeployedException(getName());
		
		super.deploy(arg);
	}


	public boolean getEnableLogging()
	{
		return super.getBoolean(IHFMApplication.LOGGING_KEY, false);
	}
	
	public void setEnableLogging(boolean enable)
	{
		super.put(IHFMApplication.LOGGING_KEY, (enable ? Boolean.TRUE : Boolean.FALSE));
	}
	
	public boolean getEnableTimer()
	{
		return super.getBoolean(IHFMApplication.TIMER_KEY, false);
	}
		
	public void setEnableTimer(boolean enable)
	{
		super.put(IHFMApplication.TIMER_KEY, (enable ? Boolean.TRUE : Boolean.FALSE));
	}
	
	public int getBlockConversionOption()
	{
	  // Falls back to 2 when no option is stored.
	  return super.getInteger(IHFMApplication.BLOCK_CONVERSION_OPTION_KEY, 2);
	}
	
	public void setBlockConversionOption(int option)
	{
	  super.put(IHFMApplication.BLOCK_CONVERSION_OPTION_KEY, new Integer(option));
	}	
	
	public <T> T getInterface(Class<T> intf) throws IllegalArgumentException
	{
		// Only IHFMApplication is answered, by returning this object; any other class raises
		// IllegalArgumentException.
		if (IHFMApplication.class.equals(intf)) return (T)this;
		
		throw new IllegalArgumentException();
	}

	
	public IMember[] findMembers(IDimension dimension, String searchProp, String searchValue) {
		IMember[] mems = IMember.EMPTY_ARRAY;
		try {
			// The provider must be an EPMAProvider, and the dimension ID is passed as a string. A
			// failed cast or any other Throwable is logged, and the empty array is returned.
			EPMAProvider provider = (EPMAProvider) getProvider();
			mems = provider.findMembers(this, String.valueOf(dimension.getDimensionID()), searchProp, searchValue);
		}catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		
		return mems;
	}
	
	
	public String[][] enumProperties(IDimension dimension) {
		// Unlike findMembers, a failure here leaves the result null rather than empty.
		String[][] props = null;
		try {
			EPMAProvider provider = (EPMAProvider) getProvider();
			props = provider.enumProperties(this, String.valueOf(dimension.getDimensionID()));
		}catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		
		return props;
	}
	
	
	public IMember[] getMemberList(IDimension dimension, int filtertype, String filter, String parentNode, int level) throws Exception {
		// Returns an empty array without contacting the server when the application is undeployed
		// or has no deployed URL.
		if(!isDeployed() || Util.isEmpty(getDeployedUrl())) return IMember.EMPTY_ARRAY;
		
		return super.getMemberList(dimension, filtertype, filter, parentNode, level);
	}
	
}
