/*
 * Exposes an HFM server's applications, dimensions and members, and deploys to it, for the calc
 * manager provider layer. The server URL comes from the constructor, or from the registry when
 * that is null, and an empty URL makes nearly every method return an empty result without
 * contacting the server. Each metadata call builds a new MetadataProvider from the current url and
 * token, so no connection state is kept between calls. Most lookups catch any Throwable, log its
 * stack trace and return an empty array, null or the caller's input instead of throwing.
 */
package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.DefaultProvider;
import com.brinera.calcmgr.provider.ProviderFactory;
import com.brinera.calcmgr.provider.ProviderKey;

import java.util.ArrayList;
import java.util.Map;

public class HFMProvider extends DefaultProvider implements IProvider {

	public HFMProvider(String token, String user, String URL) {
		super(token, user, URL);
		// The superclass constructor has already stored the URL argument, so the registry's HFM
		// server URL is used only when none was passed.
		if (url == null) {
			url = RegistryManager.getInstance().getHFMServerUrl();
		}
	}

	@Override
	public boolean isType(int provider) {
		// Only provider type 1 matches; every other value returns false.
		return (provider == 1);
	}

	@Override
	public IApplication[] getApplications(Product product) throws Exception {
		
		// An empty URL skips the server call and falls through to the empty array at the end.
		if (!Util.isEmpty(url)) {
			GenericLogger.getLogger().entering(true);
			try {
				IApplication[] applications = this.getMetaProvider().getApplications(url);
				// Outside the calc manager context the full server list is returned unfiltered.
				if(!product.isCalcMgrContext()){
					return applications;
				}
				
				if ( !Util.isEmpty(applications) ){
					// The list is borrowed from a shared cache and returned in the finally block,
					// so it must be copied to an array before release and never kept.
					ArrayList<IApplication> list = ArrayListCache.getArrayList();
					
					try {
						for (IApplication app : applications) {
							if (app.isClassic()) {
								list.add(app);
							}
						}
						// For example, if three applications come back and only one is classic,
						// the result has length 1; if none are classic, the result is an empty
						// array.
						applications = list.toArray(new IApplication[list.size()]);
					} finally {
						ArrayListCache.releaseList(list);
					}
					return applications;
				}
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				GenericLogger.getLogger().exiting(true);
			}

		}
		// Also reached when the server returns no applications in calc manager context, or when
		// any error was caught and logged.
		return IApplication.EMPTY_ARRAY;
	}

	public void updateApplicationProperties(IApplication application)
			throws Exception {
	}

	public IDatabase[] getDatabases(IApplication app) throws Exception {
		throw new NoSuchMethodException();
	}

	public IDimension[] getDimensions(IApplication application) throws Exception {
		if (!Util.isEmpty(url)) {
			GenericLogger.entering();
			try {
				// A failure is logged and turns into an empty dimension array rather than an
				// exception.
				return this.getMetaProvider().getDimensions(application);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				GenericLogger.exiting();
			}
		}
		return IDimension.EMPTY_ARRAY;
	}

	public IDimension[] getDimensions(IDatabase plantypes) throws Exception {
		throw new NoSuchMethodException();
	}

	public IMember[] getMembers(IDimension dimension) throws Exception {
		if (!Util.isEmpty(url)) {
			GenericLogger.entering();
			try {
				// Null member name and id ask for the dimension's members without a parent member;
				// the dimension ID is sent as its decimal string.
				return this.getMetaProvider().getMembers(
						dimension.getApplication(), dimension.getName(), String
								.valueOf(dimension.getDimensionID()), null,
						null);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				GenericLogger.exiting();
			}

		}
		return IMember.EMPTY_ARRAY;
	}

	public IMember[] getMembers(IMember member) throws Exception {
		if (!Util.isEmpty(url)) {
			GenericLogger.entering();
			try {
				IDimension dimension = member.getDimension();
				// Passes the member's name and id so the lookup is scoped to that member within
				// its dimension.
				return this.getMetaProvider().getMembers(dimension.getApplication(),
						dimension.getName(), String.valueOf(dimension.getDimensionID()),
						member.getName(), member.getId());
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				GenericLogger.exiting();
			}
		}
		return IMember.EMPTY_ARRAY;
	}

	public IMember[] getDescendants(IDimension dimension, int maxCount) throws Exception {
		GenericLogger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					String dimID = String.valueOf(dimension.getDimensionID());
					// An empty member ID asks for descendants of the whole dimension.
					IMember[] members = this.getMetaProvider().getDescendants(dimension.getApplication(), dimID, "");
					// A negative maxCount means no limit; for example, 10 members with maxCount 3
					// returns the first 3, and maxCount 0 returns an empty array.
					if(maxCount >= 0 && members.length > maxCount){
						IMember[] members1 = new IMember[maxCount];
						System.arraycopy(members, 0, members1, 0, maxCount);
						return members1;
					}
					return members;
				} catch (Throwable t) {
					GenericLogger.logStackTrace(t);
				}
			}
			return IMember.EMPTY_ARRAY;
		} finally {
			GenericLogger.exiting();
		}

	}

	@Override
	public IMember[] getDescendants(IDimension dimension, String member,String memberID, int maxCount)
			throws Exception {
		GenericLogger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					String dimID = String.valueOf(dimension.getDimensionID());
					// Only memberID is sent to the server; the member name parameter is not used
					// in the lookup.
					IMember[] members = this.getMetaProvider().getDescendants(dimension.getApplication(), dimID, memberID);
					if(maxCount >= 0 && members.length > maxCount){
						IMember[] members1 = new IMember[maxCount];
						System.arraycopy(members, 0, members1, 0, maxCount);
						return members1;
					}
					return members;
				} catch (Throwable t) {
					GenericLogger.logStackTrace(t);
				}
			}
			return IMember.EMPTY_ARRAY;
		} finally {
			GenericLogger.exiting();
		}
	}

	public boolean validateMember(IApplication application, String dimension, String member) throws Exception {
		if (!Util.isEmpty(url)) {
			GenericLogger.entering();
			try {
				// Wraps the single dimension and member into one-element arrays so the batch
				// validateMembers call can be reused.
				String[] members = { member };
				String[] dimensions = { dimension };
				members = this.getMetaProvider().validateMembers(application, dimensions,
						members);
				// The member counts as valid when the returned array is empty or its first slot is
				// null; an empty URL or a caught error returns false.
				return (Util.isEmpty(members) || members[0] == null);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				GenericLogger.exiting();
			}
		}
		return false;
	}

	public boolean validateMember(IDatabase planType, String dimension,
			String member) throws Exception {
		throw new NoSuchMethodException();
	}

	public String[] validateMembers(IApplication application,
			String[] dimensions, String[] members) throws Exception {
		if (!Util.isEmpty(url)) {
			try {
				return this.getMetaProvider().validateMembers(application, dimensions,
						members);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		// With an empty URL or after a logged failure, the caller's own members array is returned
		// unchanged.
		return members;

	}

	public String[] validateMembers(IDatabase planType, String[] dimensions,
			String[] members) throws Exception {
		throw new NoSuchMethodException();
	}

	public Object deploy(Map<Object, Object> parameters) throws Exception {
		GenericLogger.entering();
		try {
			IApplication application = (IApplication) parameters.get("application");
			// The xml entry must be present, since toString is called on it before the URL check.
			String xml = parameters.get("xml").toString();
			if (Util.isEmpty(url)) {
				return "";
			}
			// The deployer is released in the finally block even when deploy throws, and any
			// exception from deploying reaches the caller.
			HFMDeployer deployer = new HFMDeployer(url, token);
			try {
				// The cluster name is read through the application's HFM interface and sent along
				// with the application name.
				String cluster = application.getInterface(IHFMApplication.class).getClusterName();
				return deployer.deploy(application.getName(), cluster, xml);
			} finally {
				deployer.release();
			}
		} finally {
			GenericLogger.exiting();
		}
	}

	public void release() throws Exception {

	}

	public IMember getMember(IApplication application, String dimension, String member) throws Exception {
		if (!Util.isEmpty(url)) {
			try {
				return this.getMetaProvider().getMember(application, dimension, member);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		// Null means either no URL or a lookup failure that was logged.
		return null;
	}

	public IMember getMember(IDatabase planType, String dimension, String member)
			throws Exception {
		throw new NoSuchMethodException();
	}

	public String[] getDimensionsForMembers(
			IApplication application, String[] members) throws Exception {
		return Util.EMPTY_STRINGS;
	}

	public String[] getDimensionsForMembers(IDatabase planType, String[] members) throws Exception {
		throw new NoSuchMethodException();

	}
	
	public String getDimensionForMember(IApplication application, String member)
		throws Exception {
		return "";
}

	public String getDimensionForMember(IDatabase planType, String member) throws Exception {
		throw new NoSuchMethodException();
	}
	
	@Override
	public JobService createJob(String label) throws Exception {
		return null;
	}
	
	@Override
	public int hashCode() {
		// Every HFMProvider shares hash code 1, consistent with equals below treating any two
		// instances as equal.
		return 1;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof HFMProvider;
	}
	
	@Override
	public boolean isApplicationSource(int applicationSourceType){
		// True when the argument has any bit of 0x22 set; for example, 2 gives 2 & 0x22 = 2 and
		// returns true, while 1 gives 0 and returns false.
		if (( applicationSourceType & 0x22 ) != 0 ){
			return true;
		}
		return false;
	}
	
	private MetadataProvider getMetaProvider(){
		// A new instance is created on every call, so it always reflects the current url and
		// token.
		return new MetadataProvider(url, token);	
	}
	
	@Override
	public void unregister() {
		ProviderFactory.unregister(user, this);
	}
	
	@Override
	public ProviderKey getKey() {
		// Two providers for the same user and URL produce the same key regardless of token.
		return new ProviderKey(user, HFMProvider.class.getName(), url);
	}

	@Override
	public boolean supportsNonUniqueMembers(
			IApplication application) {
		return false;
	}

	@Override
	public boolean supportsNonUniqueMembers(IDatabase database) {
		return false;
	}
	
	public  String loadEPMIRegions(IApplication application, String xml) throws Exception{
		// A null xml is treated like an empty URL and returns an empty string without a server
		// call.
		if(!Util.isEmpty(url) && xml != null){
			return this.getMetaProvider().loadEPMIRegions(application, xml);
		}
		return "";
	}
	
	public  String extractEPMIRegions(IApplication application, String xml) throws Exception{
		if(!Util.isEmpty(url)){
			// Unlike the load method, xml is passed on without a null check, and exceptions from
			// the server call reach the caller.
			return this.getMetaProvider().extractEPMIRegions(application, xml);
		}
		return "";
	}
	
	public  String launchHFMTask(IApplication application, String action, String xml) throws Exception{
		if(!Util.isEmpty(url)){
			return this.getMetaProvider().launchHFMTask(application, action, xml);
		}
		return "";
	}
	
	public IMember[] findMembers(IApplication application, String dimensionID, String seachProp, String searchValue){
		if(!Util.isEmpty(url)){
			try {
				return this.getMetaProvider().findMembers(application, dimensionID, seachProp, searchValue);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		return IMember.EMPTY_ARRAY;	
	}
	
	public String[][] enumProperties(IApplication application, String dimensionID){
		if(!Util.isEmpty(url)){
			try {
				return this.getMetaProvider().enumProperties(application, dimensionID);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		// Null rather than an empty array signals no URL or a logged failure.
		return (String[][]) null;		
	}
	
	public IMember[] getMemberList(IApplication application, String dimensionName, int dimensionID, int id, String text, String memberType, int depth){
		if(!Util.isEmpty(url)){
			try {
				return this.getMetaProvider().getMemberList(application, dimensionName, dimensionID, id, text, memberType, depth);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		return IMember.EMPTY_ARRAY;	
	}
}
