package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.metadata.CMDimensions;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.Currency;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.DefaultProvider;
import com.brinera.calcmgr.provider.ProviderFactory;
import com.brinera.calcmgr.provider.ProviderKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Provider implementation for planning
 * 
 */
public class PlanningProvider extends DefaultProvider implements
		IProvider {
	static final CalcMgrLogger logger = CalcMgrLogger
			.getLogger(PlanningProvider.class);

	public static final String XML_KEY = "xml";

	public static final String ALLERRORS_KEY = "allerrors";

	public static final String URL_KEY = "url";

	public static final String TOKEN_KEY = "token";

	public static final String ACTION_KEY = "action";

	/**
	 * When no url is passed, the planning server url from RegistryManager is used instead; every
	 * remote method later checks this url and skips the server while it is still empty.
	 */
	public PlanningProvider(String token, String user, String url) {
		super(token, user, url);

		if (this.url == null) {
			this.url = RegistryManager.getInstance().getPlanningServerUrl();
		}
	}

	public boolean isType(int type) {
		return (type == 2);
	}

	/**
	 * Every PlanningProvider shares hash 2 and equals any other PlanningProvider, so equality
	 * ignores user, token and url, whereas getKey includes user and url.
	 */
	public int hashCode() {
		return (2);
	}

	public boolean equals(Object obj) {
		return obj instanceof PlanningProvider;
	}

	/**
	 * Sends the negation of the product's calc manager context flag. On failure it also adds the
	 * url and the error text to MessageManager, where the other lookups only log.
	 */
	public IApplication[] getApplications(Product product) throws Exception {
		logger.entering(false);
		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getApplications(
							!product.isCalcMgrContext());
				} catch (Throwable t) {
					MessageManager.addMessage(url + ":" + "\n" + t.getMessage());
					logger.logStackTrace(t);
				}
			}

			return IApplication.EMPTY_ARRAY;
		} finally {
			logger.exiting(false);
		}
	}

	public void updateApplicationProperties(IApplication application)
			throws Exception {
	}

	public IDatabase[] getDatabases(IApplication application) throws Exception {
		logger.entering();

		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider()
							.getPlanTypes(application.getName());
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IDatabase.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IDimension[] getDimensions(IApplication application)
			throws Exception {
		logger.entering();

		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getDimensions(
							application.getName());
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IDimension.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IDimension[] getDimensions(IDatabase planType) throws Exception {
		logger.entering();

		try {
			if (!Util.isEmpty(url)) {
				try {
					// Plan-type dimensions whose dimension class is in the planning excluded list
					// are flagged excluded, not removed from the array.
					return setExcluded(getMetaProvider().getDimensions(
							planType.getApplicationName(), planType.getName()),
							CMDimensions.getPlanningExludedDimensions());
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IDimension.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IMember[] getMembers(IDimension dimension) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IDatabase planType = dimension.getPlanType();
					return fixMembersForAttribute(dimension, getMetaProvider()
							.getMembers(planType.getApplicationName(),
									planType.getName(),
									"" + dimension.getDimensionID(), false));
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IMember.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Renames members in place and returns the same array. For a text attribute dimension it
	 * strips a leading "<dimension>_"; for other attribute types it adds that prefix when it is
	 * missing. With dimension Size and members Size_Large and Small, a text type yields Large and
	 * Small, and any other type yields Size_Large and Size_Small. A null or non-attribute
	 * dimension, or no members, leaves the input unchanged.
	 */
	private IMember[] fixMembersForAttribute(IDimension dimension,
			IMember[] members) {
		if (dimension == null || Util.isEmpty(members)
				|| !dimension.isAttributeDimension()) {
			return members;
		}

		// attribute dimension type 2 is text
		boolean isText = dimension.getAttributeDimensionType() == 2;
		String dimPrefix = dimension.getName() + "_";

		for (IMember member : members) {
			String attrMemName = member.getName();
			if (attrMemName.startsWith(dimPrefix)) {
				if (isText) {
					member.setName(attrMemName.substring(dimPrefix.length()));
				}
			} else {
				if (!isText) {
					member.setName(dimPrefix + attrMemName);
				}
			}
		}

		return members;
	}

	/**
	 * Applies the same renaming rule to a single member, as used by getMember once the member has
	 * its dimension.
	 */
	private IMember fixMembersForAttribute(IDimension dimension, IMember member) {
		if (dimension == null || member == null
				|| !dimension.isAttributeDimension()) {
			return member;
		}

		// attribute dimension type 2 is text
		boolean isText = dimension.getAttributeDimensionType() == 2;
		String dimPrefix = dimension.getName() + "_";

		String attrMemName = member.getName();
		if (attrMemName.startsWith(dimPrefix)) {
			if (isText) {
				member.setName(attrMemName.substring(dimPrefix.length()));
			}
		} else {
			if (!isText) {
				member.setName(dimPrefix + attrMemName);
			}
		}

		return member;
	}

	/**
	 * Same as the dimension overload, but the member's id is sent as well; the dimension and plan
	 * type are taken from the member itself.
	 */
	public IMember[] getMembers(IMember member) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IDimension dimension = member.getDimension();
					IDatabase planType = dimension.getPlanType();
					return fixMembersForAttribute(dimension, getMetaProvider()
							.getMembers(planType.getApplicationName(),
									planType.getName(),
									"" + dimension.getDimensionID(),
									member.getId(), false));
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IMember.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IMember[] getDescendants(IDimension dimension, int maxCount)
			throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					// The dimension id fills both the dimension slot and the slot that takes
					// memberID in the other getDescendants overload.
					String dimID = "" + dimension.getDimensionID();
					IDatabase planType = dimension.getPlanType();
					IMember[] members;
					members = fixMembersForAttribute(dimension,
							getMetaProvider().getMembers(
									planType.getApplicationName(),
									planType.getName(), dimID, dimID, true));

					// truncate to maxCount when a non-negative limit is given
					if (maxCount >= 0 && members.length > maxCount) {
						// With maxCount 3 and five members, the first three are kept. A negative
						// maxCount means no limit, and maxCount 0 yields an empty array.
						IMember[] members1 = new IMember[maxCount];
						System.arraycopy(members, 0, members1, 0, maxCount);
						return members1;
					}

					return members;
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return IMember.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IMember[] getDescendants(IDimension dimension, String member,
			String memberID, int maxCount) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IDatabase planType = dimension.getPlanType();
					IMember[] members = fixMembersForAttribute(
							dimension,
							getMetaProvider().getMembers(
									planType.getApplicationName(),
									planType.getName(),
									"" + dimension.getDimensionID(), memberID,
									true));
					// truncate to maxCount when a non-negative limit is given
					if (maxCount >= 0 && members.length > maxCount) {
						IMember[] members1 = new IMember[maxCount];
						System.arraycopy(members, 0, members1, 0, maxCount);
						return members1;
					}

					return members;
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}
			return IMember.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public boolean validateMember(IApplication application, String dimension,
			String member) throws Exception {
		return false;
	}

	/**
	 * Sends a one-element array and reduces the server's matches through getInvalidMembers, so the
	 * name counts as valid when nothing is reported invalid. A null reply, an empty url or any
	 * failure returns false.
	 */
	public boolean validateMember(IDatabase planType, String dimension,
			String member) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					String[] mbrs = new String[] { member };
					IMember[] members = getMetaProvider().validateMembers(
							planType.getApplicationName(), planType.getName(),
							mbrs);
					if (members == null)
						return false;
					mbrs = getInvalidMembers(planType, members, mbrs);

					return Util.isEmpty(mbrs) || mbrs[0] == null;
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return false;
		} finally {
			logger.exiting();
		}
	}

	public String[] validateMembers(IApplication application,
			String[] dimensions, String[] members) throws Exception {
		return Util.EMPTY_STRINGS;
	}

	/**
	 * Returns the names the server does not match. If the server returns null, the url is empty or
	 * the call fails, the whole input array is returned as invalid.
	 */
	public String[] validateMembers(IDatabase planType, String[] dimensions,
			String[] members) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IMember[] mbrs = getMetaProvider().validateMembers(
							planType.getApplicationName(), planType.getName(),
							members);
					if (mbrs == null)
						return members;

					return getInvalidMembers(planType, mbrs, members);
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return members;
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Unlike the lookups, this neither checks url nor catches errors. It expects an IApplication
	 * under "application" and a value under XML_KEY, lets server failures propagate, and returns
	 * an empty string on success.
	 */
	public Object deploy(Map<Object, Object> parameters) throws Exception {
		logger.entering();
		try {
			final IApplication application = (IApplication) parameters
					.get("application");
			final String xml = parameters.get(XML_KEY).toString();
			getMetaProvider().deploy(application.getName(), xml, null);
			return "";
		} finally {
			logger.exiting();
		}
	}

	public String[] getAliasTables(String application) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getAliasTables(application);
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return Util.EMPTY_STRINGS;
		} finally {
			logger.exiting();
		}
	}

	public String getApplicationLocale(String application) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getApplicationLocale(application);
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}
			// Without a url, or after a failure, the locale extension of the default resource
			// locale is returned.
			return ResourceUtils.getLocaleExtension(ResourceUtils.getDefault());
		} finally {
			logger.exiting();
		}
	}

	public Currency[] getCurrencies(String application) throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getCurrencies(application);
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}
			return Currency.EMPTY_ARRAY;
		} finally {
			logger.exiting();
		}
	}

	public IMember getMember(IApplication application, String dimension,
			String member) throws Exception {
		return null;
	}

	/**
	 * The server lookup uses only the member name. When the returned member's dimension id is
	 * found in the plan type, the member is parented to that dimension and renamed by the
	 * attribute rule; otherwise it is returned as received.
	 */
	public IMember getMember(IDatabase planType, String dimension, String member)
			throws Exception {

		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IMember mbr = getMetaProvider().getMember(
							planType.getApplicationName(), planType.getName(),
							member);
					if (mbr != null) {
						IDimension dim = planType
								.findDimension(mbr.getDimensionId());
						if (dim != null) {
							mbr.setParent(dim);
							fixMembersForAttribute(dim, mbr);
						}
					}
					return mbr;
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return null;
		} finally {
			logger.exiting();
		}
	}

	public String[] getDimensionsForMembers(IApplication application,
			String[] members) throws Exception {
		return Util.EMPTY_STRINGS;
	}

	public String[] getDimensionsForMembers(IDatabase planType,
			String[] members) throws Exception {
		logger.entering();
		try {
			// dims lines up index by index with members.
			String[] dims = new String[members.length];
			if (!Util.isEmpty(url)) {
				try {
					IMember[] mbrs = getMetaProvider().getMembers(
							planType.getApplicationName(), planType.getName(),
							members);
					if (mbrs == null) {
						return dims;
					}

					// Each server result fills the slot of the same index, and a dimension missing
					// from the plan type gives an empty string. Slots past the end of mbrs stay
					// null, and a null reply returns an all-null array.
					for (int i = 0; i < mbrs.length; i++) {
						IDimension dim = planType.findDimension(mbrs[i]
								.getDimensionId());
						if (dim != null) {
							dims[i] = dim.toString();
						} else {
							dims[i] = "";
						}
					}

					return dims;
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			// Without a url, or after a failure, every slot becomes an empty string.
			for (int i = 0; i < members.length; i++) {
				dims[i] = "";
			}

			return dims;
		} finally {
			logger.exiting();
		}
	}

	public String getDimensionForMember(IApplication application, String member)
			throws Exception {
		return "";
	}

	/**
	 * Returns an empty string when the member or its dimension is not found.
	 */
	public String getDimensionForMember(IDatabase planType, String member)
			throws Exception {
		logger.entering();
		try {
			if (!Util.isEmpty(url)) {
				try {
					IMember mbr = getMetaProvider().getMember(
							planType.getApplicationName(), planType.getName(),
							member);
					if (mbr == null)
						return "";

					IDimension dim = planType
							.findDimension(mbr.getDimensionId());
					if (dim != null) {
						return dim.toString();
					}
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}
			return "";
		} finally {
			logger.exiting();
		}
	}

	public JobService createJob(String token) throws Exception {
		return null;
	}

	public boolean isApplicationSource(int applicationSourceType) {
		// True when either bit in mask 0x21 (values 1 and 32) is set in the source type.
		if ((applicationSourceType & 0x21) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Builds a new MetadataProvider from the current url and token on every call, so nothing is
	 * held between calls.
	 */
	protected MetadataProvider getMetaProvider() {
		return new MetadataProvider(url, token);
	}

	/**
	 * Builds a map from the ignored classes with Util.createMap and marks each dimension whose
	 * class is found in it. The same array is returned, changed in place, and the map is cleared
	 * in finally.
	 */
	private IDimension[] setExcluded(IDimension[] dimensions,
			String[] ignoreClasses) {
		if (Util.isEmpty(ignoreClasses) || Util.isEmpty(dimensions)) {
			return dimensions;
		}

		Map<String, String> map = Util.createMap(ignoreClasses,
				new CHashMap<String, String>());
		try {
			for (IDimension dimension : dimensions) {
				if (map.get(dimension.getDimensionClass()) != null) {
					dimension.setExcluded(true);
				}
			}
			return dimensions;
		} finally {
			map.clear();
		}
	}

	public boolean supportsNonUniqueMembers(IApplication application) {
		return false;
	}

	public boolean supportsNonUniqueMembers(IDatabase planType) {
		return false;
	}

	public void unregister() {
		ProviderFactory.unregister(user, this);
	}

	public void release() throws Exception {
	}

	public ProviderKey getKey() {
		return new ProviderKey(user, PlanningProvider.class.getName(), url);
	}

	public String getCDFCDMXml(IApplication application) {
		logger.entering(true);
		try {
			if (!Util.isEmpty(url)) {
				try {
					return getMetaProvider().getCDFCDMXml(
							application.getName());
				} catch (Throwable t) {
					logger.logStackTrace(t);
				}
			}

			return null;
		} finally {
			logger.exiting(true);
		}
	}

	/**
	 * Returns an empty map when url is empty. Server failures propagate to the caller, unlike in
	 * the lookups.
	 */
	public Map<String, String> getRunTimeStatsForPlanningBSODatabase(
			String applicationName, String databaseName) throws Exception {
		logger.entering(true);
		Map<String, String> runTimeStats = Collections.emptyMap();
		try {
			if (!Util.isEmpty(url)) {
				runTimeStats = getMetaProvider()
						.getRunTimeStatsForPlanningBSODatabase(applicationName,
								databaseName);
			}
		} finally {
			logger.exiting(true);
		}
		return runTimeStats;
	}

	/**
	 * Does nothing when url is empty, and any server failure propagates.
	 */
	public void sendDimensionChangesStartToPlanning(String applicationName,
			String databaseName) throws Exception {
		logger.entering(true);
		try {
			if (!Util.isEmpty(url)) {
				getMetaProvider().sendDimensionChangesStartToPlanning(
						applicationName, databaseName);
			}
		} finally {
			logger.exiting(true);
		}
	}

	public void sendDimensionChangesToPlanning(String applicationName,
			String databaseName, String xml) throws Exception {
		logger.entering(true);
		try {
			if (!Util.isEmpty(url)) {
				getMetaProvider().sendDimensionChangesToPlanning(
						applicationName, databaseName, xml);
			}
		} finally {
			logger.exiting(true);
		}
	}

	/**
	 * Failures are logged through GenericLogger and give an empty array.
	 */
	public IMember[] findMembers(IApplication application, String planType,
			String dimensionID, String seachProp, String searchValue) {
		if (!Util.isEmpty(url)) {
			try {
				return getMetaProvider().findMembers(application, planType,
						dimensionID, seachProp, searchValue);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}

		return IMember.EMPTY_ARRAY;
	}

	/**
	 * Returns null both when there is no url and on failure.
	 */
	public String[][] enumProperties(IApplication application,
			String dimensionID) {
		if (!Util.isEmpty(url)) {
			try {
				return getMetaProvider().enumProperties(application,
						dimensionID);
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}

		return (String[][]) null;
	}

	/**
	 * Returns the requested names that match no returned member, in request order. A name with no
	 * exact match still counts as valid if the map holds an entry under a returned member's parent
	 * name plus "_" plus the name, or under its dimension's name plus "_" plus the name. For
	 * example, requesting Large when the server returns Size_Large in dimension Size finds
	 * Size_Large, so Large is valid.
	 */
	public static String[] getInvalidMembers(IOutlineSource outline,
			IMember[] mbrs, String[] members) {
		Map<String, IMember> map = CMMember.createMap(mbrs);

		// In finally the map goes back to CHashMapCache and the list to ArrayListCache, so neither
		// may be kept past this method; the result is a new array built by toArray.
		ArrayList<String> list = ArrayListCache.getArrayList();
		try {
			l1: for (String member : members) {
				if (map.get(member) == null) {
					if (outline != null) {
						for (IMember mbr : mbrs) {
							String parentName = mbr.getParentName();
							if (parentName != null) {
								if (map.get(parentName + "_" + member) != null) {
									continue l1;
								}
							}

							try {
								// A failed dimension lookup is logged and skipped, so one member
								// cannot stop the whole check.
								IDimension dim = outline.findDimension(mbr
										.getDimensionId());
								if (dim != null) {
									if (map.get(dim.getName() + "_" + member) != null) {
										continue l1;
									}
								}
							} catch (Throwable t) {
								GenericLogger.logStackTrace(t);
							}
						}
					}

					list.add(member);
				}
			}

			// When nothing is invalid, Util.EMPTY_STRINGS is returned instead of a new array.
			if (list.size() == 0)
				return Util.EMPTY_STRINGS;
			return list.toArray(new String[list.size()]);
		} finally {
			CHashMapCache.releaseMap(map);
			ArrayListCache.releaseList(list);
		}
	}
}
