/*
 * Adapts the Essbase Java API to the IProvider metadata interface. It lists applications, cubes,
 * dimensions and members, validates member names, and reads substitution variables and custom
 * functions. It also deploys and downloads calc scripts and runs calculations, custom calcs,
 * allocations and MaxL statements. It keeps two kinds of connection: a shared ess/dom/olapSvr
 * chain that connect() builds lazily and isConnected() reuses, and per application/cube
 * JAPISession objects cached in japiSessions, each with its own sign-on. Cube-level methods mostly
 * follow one pattern: get a session, borrow its cube, open a member selection under a fresh key,
 * run a query, turn IEssMember results into CMMember or CMDimension beans, then close the
 * selection and release the cube in finally. Many lookups check ProviderCache before querying and
 * store their result back, and many catch Throwable, log it and return an empty array, null or
 * false instead of throwing.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.datasource.EssOlapApplication;
import com.essbase.api.datasource.EssOlapFileObject;
import com.essbase.api.datasource.EssOlapUser;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapFileObject;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.datasource.IEssOlapUser;
import com.essbase.api.datasource.IEssPerformAllocation;
import com.essbase.api.datasource.IEssPerformCustomCalc;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;
import com.essbase.api.session.IEssCustomMessageHandler;
import com.essbase.api.session.IEssbase;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.BOMFleReader;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PrintBeanJSON;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.core.Roles;
import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.CMDatabase;
import com.brinera.calcmgr.metadata.CMDimension;
import com.brinera.calcmgr.metadata.CMDimensions;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.metadata.UDA;
import com.brinera.calcmgr.provider.DefaultProvider;
import com.brinera.calcmgr.provider.ProviderFactory;
import com.brinera.calcmgr.provider.ProviderKey;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user, token and url fields used throughout come from DefaultProvider through the
 * constructor; getKey combines user, this class name, url and the product context name into the
 * ProviderKey.
 */
public class EssbaseProvider extends DefaultProvider implements IProvider {
	protected static final CalcMgrLogger logger = CalcMgrLogger
			.getLogger(EssbaseProvider.class);
	public static final String EMBEDDED = "Embedded";
	public static final String APPLICATION_KEY = "application";
	public static final String DATABASE_KEY = "plantype";
	public static final String SCRIPT_KEY = "script";
	public static final String NAME_KEY = "name";
	public static final String VARIABLES_KEY = "vars";
	public static final String ACTION_KEY = "action";
	public static final String CALC_SCRIPT_NAME = "calcScriptName";

	public static final String IAPPLICATION_KEY = "IApplication";
	public static final String IDATABASE_KEY = "IDatabase";
	public static final String IDIMENSION_KEY = "IDimension";
	public static final String MBRNAME_KEY = "memberName";
	public static final String DIMNAME_KEY = "dimensionName";
	public static final String LEVEL_KEY = "levelName";
	public static final String PARENT_MBRNAME_KEY = "parentMemberName";
	public static final String FUNCTIONEXPR_KEY = "functionExpression";
	public static final String MEMBER_KEY = "mdxMember";
	public static final String VALUE_KEY = "value";

	public static final String POV = "pov";
	public static final String SCRIPT = "script";
	public static final String TARGET = "target";
	public static final String DEBIT_MEMBER = "debitMember";
	public static final String CREDIT_MEMBER = "creditMember";
	public static final String OFFSET = "offset";
	public static final String SOURCE_REGION = "sourceRegion";
	public static final String VALIDATION = "validation";

	public static final String AMOUNT = "amount";
	public static final String AMT_CTXT = "amtContext";
	public static final String AMT_TM_SPAN = "amtTimeSpan";
	public static final String TGT_TM_SPAN = "targetTimeSpan";
	public static final String TGT_TM_SPAN_OPT = "targetTimeSpanOption";
	public static final String RANGE = "range";
	public static final String EXCLUDE_RANGE = "excludeRange";
	public static final String BASIS = "basis";
	public static final String BASIS_TIME_SPAN = "basisTimeSpan";
	public static final String BASIS_TM_OPT = "basisTimeSpanOption";
	public static final String ALLOC_METHOD = "allocationMethod";
	public static final String SPREAD_SKIP_OPT = "spreadSkipOptions";
	public static final String ZERO_AMT_OPTS = "zeroAmountOption";
	public static final String ZERO_BASIC_OPTS = " zeroBasisOption";
	public static final String NEG_BASIC_OPTS = "negativeBasisOption";
	public static final String ROUND_METHOD = "roundMethod";
	public static final String ROUND_DIGITS = "roundDigits";
	public static final String ROUND_TO_LOC = "roundToLocation";

	public static final String USERTOKEN = "token";
	public static final String USERID = "userid";
	
	/**
	 * Passed as the session name by getMaxlSession, while both executeMaxl overloads open their
	 * MaxL sessions with the server name instead.
	 */
	public static final String MAXL_SESSION_ID = "EASLITE_MAXL_SESSION";
	
	/**
	 * Compared against the front-end type read from each application in createApplications; a
	 * match adds FRONT_END_KEY to the application bean.
	 */
	protected static final int PLANNING_FRON_END_TYPE = 1;
	/**
	 * Message levels run upward from 0 to 8; the four- and five-argument calculate overloads pass
	 * 3 to the message handler.
	 */
	public static final int NET_MSG_NONE = 0;
	public static final int NET_MSG_DEBUG = 1;
	public static final int NET_MSG_INFO = 2;
	public static final int NET_MSG_WARNING = 3;
	public static final int NET_MSG_ERROR = 4;
	public static final int NET_MSG_SILENT = 5;
	public static final int NET_MSG_INTERNAL = 6;
	public static final int NET_MSG_SERIOUS = 7;
	public static final int NET_MSG_FATAL = 8;
	public static final int ESSBASE_DUPLICATE_MEMBER_ERR_CODE = 1200618;
	
	public static final String YTD= "YTD";
	public static final String QTD= "QTD";
	public static final String JAVA_TEMP_DIR="java.io.tmpdir"; 

	public static final String NO_APPLICATIONS = "No Applications";
	public static final String ATTRIBUTE_CALCULATIONS = "Attribute Calculations";
	public static final String DEFAULT_ALIAS = "Default";
	
	private static final String LOCALHOST = "localhost";
	
	/**
	 * Maps the string form of an Essbase dimension tag to the dimension class name stored on
	 * CMDimension; getMappedDimensionClass returns tags that are not keys here unchanged.
	 */
	protected static final CHashMap<String,String> dimTypeMap = new CHashMap<String,String>();
	/**
	 * Pieces of the MDX query built in evaluateFunctionMemberCount. For dimension "[Entity]" and
	 * expression "Descendants([East])" they join to "WITH member [Entity].[MbrCount] as
	 * 'count(Descendants([East]))' , solve_order = 127 Select {[Entity].[MbrCount]} on columns ".
	 */
	private static final String WITH_MEMBER = "WITH member ";
	private static final String MBR_COUNT = ".[MbrCount] as 'count(";
	private static final String SOLVE_ORDER_SELECT = ")' , solve_order = 127 Select {";
	private static final String ON_COLUMNS = ".[MbrCount]} on columns ";
	static final String MDX_QUERY_NAME = "Count of members";
	private static final String MEMBER_SELECTION_TEXT="member selection";
	
	/**
	 * Field-selection strings given as the first executeQuery argument; they decide which member
	 * properties the selection returns. The full list feeds createMember, which reads alias,
	 * generation, parent and formula; the shorter ones serve queries that only compare names,
	 * unique names or member numbers.
	 */
	private static final String fldSelectionMbrAll = "<OutputType Binary "
			+ " <SelectMbrInfo (MemberName, MemberAliasName, DimensionName, DimensionNumber, MemberGeneration, UniqueName, ChildrenCount, Comment, ParentMemberName, MemberFormula, MemberNumber) ";
	private static final String fldSelectionMbrNameUNameNum = "<OutputType Binary "
			+ " <SelectMbrInfo (MemberName, UniqueName, MemberNumber) ";
	private static final String fldSelectionMbrNameUName = "<OutputType Binary "
			+ " <SelectMbrInfo (MemberName, UniqueName) ";
	private static final String fldSelectionMbrName = "<OutputType Binary "
			+ " <SelectMbrInfo (MemberName) ";
	private static final String fldSelectionValidate = "<OutputType Binary "
			+ " <SelectMbrInfo (MemberName, MemberAliasName, DimensionName, ChildrenCount, ShareOption) ";

	/**
	 * Member-selection function names that getMemberSelectionString wraps around a quoted member
	 * name, and optionally a dimension name.
	 */
	private static final String mbrSelectionAncestor = "@ancestor";
	private static final String mbrSelectionDescendant = "@descendant";
	private static final String mbrSelectionChildren = "@child";
	private static final String mbrSelectionMember = "@member";
	private static final String mbrSelectionMatch = "@match";
	/**
	 * Used by getIntersectMemberSelectionString and memberFunctionString to build combined
	 * selection expressions.
	 */
	private static final String LIST_FUNC = "@LIST";
	private static final String STR_AND = " AND ";
	private static final String MEMBER_FUNC = "@MEMBER";
	/**
	 * Static, so every provider in the class loader shares it. Null means registerDebugCDF has not
	 * yet run; true or false records its outcome, after which registerDebugCDF returns that value
	 * without contacting the server. createApplications enables debugging only when it is true.
	 */
	private static Boolean cdfRegistered=null;
	

	/**
	 * The shared connection chain. connect() creates only the missing parts, so clearing olapSvr
	 * alone keeps ess and dom and builds a new server object. release() clears all three.
	 */
	protected IEssbase ess = null;
	/**
	 * Counter that openMemberSelection increments before each open, so successive selections are
	 * named "1", "2", "3" and so on.
	 */
	protected long mbrSelCount = 0;

	protected IEssOlapServer olapSvr = null;
	protected IEssDomain dom = null;
	/**
	 * Starts as "localhost"; Initialize replaces it with the url when one is given, otherwise with
	 * the local host name. connect() and every JAPISession pass it to getOlapServer.
	 */
	protected String server = LOCALHOST;
	protected String clusterName = "";
	/**
	 * Only ever set to true, by getSecurityMode; once set, getUserRole returns the administrator
	 * role for every application and user.
	 */
	protected boolean isAdminForServer = false;
	/**
	 * Set by setCalcMgrContext. It makes createApplications filter applications through
	 * prodContext, and registerDebugCDF does nothing unless it is set.
	 */
	protected boolean isCalcMgrContext=false;
	protected IProductSessionContext prodContext = null;

	/**
	 * One JAPISession per application/cube pair, filled on demand by getSession. release() sets it
	 * to null, and connect() creates a new map when it finds it null.
	 */
	ConcurrentHashMap<JAPISession.JAPISessionKey, JAPISession> japiSessions = new ConcurrentHashMap<JAPISession.JAPISessionKey, JAPISession>();

	static {
		dimTypeMap.put(IEssDimension.EEssDimensionTag.CTIME.toString(),		"Time");
		dimTypeMap.put(IEssDimension.EEssDimensionTag.CCATEGORY.toString(),	"Accounts");
		dimTypeMap.put(IEssDimension.EEssDimensionTag.CTYPE.toString(),		"TimeDate");
		dimTypeMap.put(IEssDimension.EEssDimensionTag.CPARTITION.toString(),"CurrencyPartition");
		dimTypeMap.put(IEssDimension.EEssDimensionTag.CNAME.toString(),		"Country");		
		dimTypeMap.put(IEssDimension.EEssDimensionTag.ATTRIBUTE.toString(), "Attribute");
	}

	/**
	 * No server connection is opened here; Initialize only resolves the server name, and the first
	 * isConnected() call connects.
	 */
	public EssbaseProvider(String token, String user, String url) {
		super(token, user, url);
		Initialize();
	}
	
	/**
	 * Answers true only for the type code 3.
	 */
	public boolean isType(int type) {
		return type == 3;
	}

	public String getURL() {
		return this.url;
	}

	public String getToken() {
		return this.token;
	}

	/**
	 * Any failure is logged and server keeps its "localhost" default.
	 */
	protected void Initialize() {
		logger.entering();
		try {
			server = getLocalServerName();
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Prefers the url, then the local host name, and falls back to "localhost" when the host name
	 * lookup throws.
	 */
	protected String getLocalServerName() {
		try {
			if (url != null)
				return url;
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
		}
		return LOCALHOST;
	}

	public void setClusterName(String cluster) {
		this.clusterName = cluster;
	}

	public String getCluster() {
		return clusterName;
	}

	/**
	 * All EssbaseProvider instances have the same hash code and compare equal to one another, so a
	 * hash-based set or map holds at most one of them as a key.
	 */
	public int hashCode() {
		return 3;
	}

	public boolean equals(Object obj) {
		return obj instanceof EssbaseProvider;
	}

	/**
	 * isConnected() may open the shared connection. getSecurityMode runs first so isAdminForServer
	 * is set before anything else queries roles. Any failure, and the not-connected case, yields
	 * an empty array, with the error text passed to MessageManager.
	 */
	public IApplication[] getApplications(Product product) throws Exception {
		logger.entering();
		try {
			if (this.isConnected()) {
				getSecurityMode(product);
				return createApplications(getApplications(),isCalcMgrContext);
			}
		} catch (Throwable t) {
			MessageManager.addMessage(t.getMessage());
			GenericLogger.logStackTrace(t);
		} finally {
			logger.exiting();
		}
		return IApplication.EMPTY_ARRAY;
	}

	/**
	 * Sets isAdminForServer by one of two routes. When RegistryManager reports
	 * isFusionEnviornment, it checks whether the product context holds a fixed role identifier.
	 * Otherwise it reads the user's access mask from the server and tests whether its low 16 bits
	 * are all set: 0x1FFFF & 0xFFFF is 0xFFFF, so that user is an administrator, while 0x00FF is
	 * not. The returned 2 is ignored by the caller.
	 */
	private short getSecurityMode(Product product) throws Exception {
		if (RegistryManager.getInstance().isFusionEnviornment()) {
			if (product!=null && product.getContext()!=null && product.getContext().hasRole("native://DN=cn=ESB:0001,ou=ESB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE")) {
			  isAdminForServer=true;
			}
		} else {
			IEssOlapUser olapUser = olapSvr.getOlapUser(user);
			long access = olapUser.getAccess();
			CalcManagerTraceMessages.trace(logger, 293,new Object[] { user, String.valueOf(access), url });//$NON-NLS-1$
			if ((access & 0xFFFF) == 0xFFFF) {
				isAdminForServer = true;
			}
		}
		return 2;
	}

	/**
	 * Only the session-expired codes trigger a retry, and only one; a second failure propagates to
	 * the caller.
	 */
	private IEssIterator getApplications() throws Exception {
		logger.entering();
		try {
			return olapSvr.getApplications();
		} catch (EssException e) {
			if (isSessionExpired(e)) { // refresh the connection and retry
				// Clearing only olapSvr makes connect() build a new server object on the existing
				// domain sign-on.
				olapSvr = null;
				connect();
				return olapSvr.getApplications();
			} else
				throw e;
		} finally {
			logger.exiting();
		}
	}

	/**
	 * A null application is ignored before any logging or connection work.
	 */
	public void updateApplicationProperties(IApplication application)
			throws Exception {
		if (application == null)
			return;
		logger.entering();
		try {
			if (this.isConnected()) {
				IEssOlapApplication essApp = getEssApplication(application
						.getName());
				// The loaded flag is true only when the application load status is 2.
				application.setLoaded(essApp.getAppLoadStatus().intValue() == 2);
			}
		} catch (Throwable t) {
			GenericLogger.println(application.getName());
			GenericLogger.logStackTrace(t);
		} finally {
			logger.exiting();
		}
	}

	/**
	 * The assignment inside the return lets the finally block see the result. On failure, or when
	 * getCubes returns null twice, databases stays null and trace message 41 is written instead of
	 * the debug dump.
	 */
	public IDatabase[] getDatabases(IApplication application) throws Exception {
		if (application == null)
			return IDatabase.EMPTY_ARRAY;
		logger.entering();
		IDatabase[] databases = null;
		try {
			if (this.isConnected()) {
				IEssOlapApplication essApp = getEssApplication(application
						.getName());
				IEssIterator cubes = essApp.getCubes();
				// Asks a second time when the first call returns null; if both return null the
				// method returns an empty array.
				if (cubes == null) {
					cubes = essApp.getCubes();
				}
				if (cubes != null) {
					return databases = createDatabases(cubes, application);
				}
			}
		} catch (Throwable t) {
			GenericLogger.println(application.getName());
			GenericLogger.logStackTrace(t);
		} finally {
			if (!Util.isEmpty(databases)) {
				if (logger.isDebugEnabled()) {
					PrintBeanJSON.debugBean(logger, databases, "getName", true);
				}
			} else {
				CalcManagerTraceMessages.trace(
						41,
						new Object[] { application.getName(), this.url });
			}
			logger.exiting();
		}
		return IDatabase.EMPTY_ARRAY;
	}

	/**
	 * Returns an empty array without contacting the server.
	 */
	public IDimension[] getDimensions(IApplication application)
			throws Exception {
		// not implemented
		return IDimension.EMPTY_ARRAY;
	}

	/**
	 * The cube borrowed from the session is handed back in finally even when the conversion
	 * throws, so the session does not keep it checked out.
	 */
	public IDimension[] getDimensions(IDatabase database) throws Exception {
		logger.entering();
		JAPISession session = null;
		IEssCube cube = null;
		try {
			if (database == null)
				return IDimension.EMPTY_ARRAY;
			if (this.isConnected()) {
				session = getSession(database);
				cube = session.getCube();
				return createDimensions(cube,cube.getDimensions());
			}
		} catch (Throwable t) {
			if(null != database)
				GenericLogger.println(database.getName());
			GenericLogger.logStackTrace(t);
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IDimension.EMPTY_ARRAY;
	}

	public IMember[] getMembers(IDimension dimension) throws Exception {
		return getChildrenMembers(dimension, null);
	}

	/**
	 * memberId is not used; descendants are located through memberName only.
	 */
	public IMember[] getDescendants(IDimension dimensionId, int maxcnt)
			throws Exception {
		return getDescendantMembers(dimensionId, null, maxcnt);
	}

	public IMember[] getDescendants(IDimension dimensionId,
			String memberName, String memberId, int maxcnt)
				throws Exception {
			return getDescendantMembers(dimensionId, memberName, maxcnt);
	}
	
	/**
	 * A null parentMember means the dimension root, found under the dimension's own name. The
	 * parent's member number is passed to createMembers, which sets that id as the parent of each
	 * returned member. maxcnt caps the result: with 200 descendants and maxcnt 50 only the first
	 * 50 come back, and a negative maxcnt returns all 200.
	 */
	protected IMember[] getDescendantMembers(IDimension dimension,
			String parentMember, int maxcnt) throws Exception {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		IEssIterator mbrs = null;
		JAPISession session=null;
		try {
			if (this.isConnected()) {
				IDatabase database = dimension.getPlanType();
				boolean hasNonUniqueNames = database
						.supportsNonUniqueMembers();
				String dimName = dimension.getName();
				session = getSession(dimension);
				cube = session.getCube();
				if(parentMember == null) {
					parentMember = dimName;
				}
				int parentID = cube.getMember(parentMember).getMemberNumber();
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(
						mbrSelectionDescendant, parentMember);
				mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
				mbrs = mbrSel.getMembers();
				if (mbrs != null) {
					return createMembers(database, mbrs, cube,
							dimension,parentID,hasNonUniqueNames,maxcnt);
				}
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			if (logger.isDebugEnabled()) {
				PrintBeanJSON.debugBean(logger, dimension,
						"getName,getDimensionID,getDimensionClass", true);
			}
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IMember.EMPTY_ARRAY;
	}

	/**
	 * Same flow as getDescendantMembers but with the children function and no cap (-1), so the
	 * result has one entry per child of parentMember, or of the dimension root when parentMember
	 * is null.
	 */
	protected IMember[] getChildrenMembers(IDimension dimension,
			String parentMember) throws Exception {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		JAPISession session = null;
		try {
			if (this.isConnected()) {
				IDatabase database = dimension.getPlanType();
				boolean hasNonUniqueNames = database
						.supportsNonUniqueMembers();
				String dimName = dimension.getName();
				session = getSession(dimension);
				cube = session.getCube();
				IEssIterator mbrs = null;
				if(parentMember == null) {
					parentMember = dimName;
				}
				int parentID = cube.getMember(parentMember).getMemberNumber();
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(
						mbrSelectionChildren, parentMember);
				mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
				mbrs = mbrSel.getMembers();
				if (mbrs != null) {
					return createMembers(database, mbrs, cube,
							dimension,parentID,hasNonUniqueNames,-1);
				}
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			if (logger.isDebugEnabled()) {
				PrintBeanJSON.debugBean(GenericLogger.getLogger(), dimension,
						"getName,getDimensionID,getDimensionClass", true);
			}
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IMember.EMPTY_ARRAY;
	}

	/**
	 * use @Match function
	 * 
	 * @param dbName
	 * @param dim
	 * @param cond
	 * @param member
	 * @return
	 * @throws Exception
	 */
	public IMember[] getMembersLike(IDatabase dbName ,IDimension dim,
			String cond, String member) throws Exception {
		// Builds "@match(dim,member)" with both names quoted, so member is the pattern and dim
		// restricts the search. cond appears only in the failure log. Passing -1 as parentID makes
		// createMembers run an ancestor query per member to fill in parent ids, and an empty match
		// returns an empty array.
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		JAPISession session = null;
		try {
			if (this.isConnected()) {
				boolean bNonUnq = dbName
						.supportsNonUniqueMembers();
				String dimName = dim.getName();
				session = getSession(dbName);
				cube = session.getCube();
				IEssIterator mbrs = null;
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(
						mbrSelectionMatch, member, dimName);
				mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
				mbrs = mbrSel.getMembers();
				if (mbrs != null && mbrs.getCount() > 0) {
					return createMembers(dbName, mbrs, cube,
							dim,-1,bNonUnq,-1);
				}
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { dbName.getApplication().getName(), dbName.getName(), dim.getName(),
					cond, member }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IMember.EMPTY_ARRAY;
	}

	/**
	 * return a count of the members in the given function expression
	 * 
	 * @return int
	 * @throws Exception
	 */
	public int evaluateFunctionMemberCount(String dbName, String appName,
			String dimension, String expr) throws Exception {
		// Returns 1 when the query fails or the count cell is missing; otherwise the first cell's
		// value is converted to a Double and truncated to int. Only results from a query that
		// produced at least one cell are written to ProviderCache, and a cached count is returned
		// before the query runs.
		logger.entering();
		IEssCubeView cv = null;
		int val = 1;
		JAPISession session = null;
		try {
			session = getSession(dbName, appName);
			cv = session.getCubeView();
			ProviderCache cache = ProviderCache.getCache();
			if(cache!=null) {
				Integer i = cache.evaluateFunctionMemberCount(dbName,appName, dimension,expr); 
				if(i!=null)
					return i; 
			}
			boolean bDataLess = false;
			boolean bNeedCellAttributes = false;
			boolean bHideData = true;
			// The buffer comes from a shared pool, so the query string is produced with toString()
			// before the buffer goes back.
			StringBuilder b=StringBufferCache.getBuffer(); 
			String mdxquery = b.append(WITH_MEMBER)
					.append(dimension).append(MBR_COUNT).append(expr)
					.append(SOLVE_ORDER_SELECT).append(dimension).append(ON_COLUMNS).toString();
			StringBufferCache.releaseBuffer(b);
			IEssOpMdxQuery op = cv.createIEssOpMdxQuery();
			op.setQuery(bDataLess, bHideData, mdxquery,
					bNeedCellAttributes,
					IEssOpMdxQuery.EEssMemberIdentifierType.NAME);
			// The query runs in plain MDX mode with names as identifiers, and the data-less flag
			// false combined with hide-data true.
			op.setXMLAMode(false);
			cv.performOperation(op);
			IEssMdDataSet mddata = cv.getMdDataSet();
			if (mddata.getCellCount() > 0) {
				if (!mddata.isMissingCell(0)) {
					val = (new Double(mddata.getCellValue(0)))
						.intValue();					
				}
				if(cache!=null) {
					cache.setEvaluateFunctionMemberCount(dbName,appName, dimension,expr,val);
				}
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] {
					dbName, appName, dimension, expr }));
			GenericLogger.logStackTrace(t);
		} finally {
			if(session != null)
				session.releaseCubeView(cv);
			logger.exiting();
		}
		return val;
	}
	
	
	public int evaluateLimits(IDatabase db, String dim,
			String cond, String member) throws Exception {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		JAPISession session = null;
		int count = 0;
		try {
			session = getSession(db);
			cube = session.getCube();
			IEssIterator mbrs = null;
			mbrSel = openMemberSelection(cube);
			String mbrSelection = getIntersectMemberSelectionString(cond, member);
			mbrSel.executeQuery(fldSelectionMbrName, mbrSelection);
			mbrs = mbrSel.getMembers();
			if (mbrs != null) {
				count = mbrs.getCount();
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { db.getName(), dim, cond, member }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return count;
	}
	
	/**
	 * cond is executed as the whole selection expression; member is only logged. The result is
	 * null after a failure and Util.EMPTY_STRINGS when the query returns no iterator.
	 */
	public String[] getMbrs(IDatabase db, String cond, String member) throws Exception {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		String[] retval = null;
		JAPISession session = null;
		int count = 0;
		try {
			session = getSession(db);
			cube = session.getCube();
			IEssIterator mbrs = null;
			mbrSel = openMemberSelection(cube);
			mbrSel.executeQuery(fldSelectionMbrName, cond);
			mbrs = mbrSel.getMembers();
			if (mbrs != null) {
				count = mbrs.getCount();
				retval = new String[count];
				for (int i = 0;i < count;i++) {
					IEssMember mbr = ((IEssMember)mbrs.getAt(i));
					retval[i] = mbr.getName();
				}
			} else {
				retval = Util.EMPTY_STRINGS;
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { db.getName(), "no dim", cond, member }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return retval;
	}
	
	/**
	 * True only when parent is among memberName's ancestors and getMember reports zero children
	 * for memberName. Ancestors are compared by unique name when the database allows non-unique
	 * names, otherwise by plain name, both case-sensitive. Both answers are stored in
	 * ProviderCache, but a failure returns false without caching.
	 */
	public boolean isLevel0Descendant(IDatabase db,IDimension dim, String memberName, String parent) 
		throws Exception {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		IEssCube cube = null;
		JAPISession session = null;
		try {
			try {
				boolean bNonUnq = db.supportsNonUniqueMembers();
				String dimName = dim.getName();
				boolean isDescendant = false;
				session = getSession(db);
				cube = session.getCube();
				IEssIterator mbrs = null;
				ProviderCache cache = ProviderCache.getCache();
				if(cache!=null) {
					Boolean b = cache.isLevel0Descendant(db,dim, memberName, parent); 
					if(b!=null)
						return b.booleanValue(); 
				}
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(mbrSelectionAncestor, memberName);
				mbrSel.executeQuery(fldSelectionMbrNameUName, mbrSelection);
				mbrs = mbrSel.getMembers();
				if (mbrs != null) {
					int count = mbrs.getCount();
					IEssMember essMember=null;
					String ancestorMemName=null;
					for(int i=0;i < count;i++) {
							essMember= (IEssMember)mbrs.getAt(i);
							if(bNonUnq)
								ancestorMemName = essMember.getUniqueName();
							else
								ancestorMemName = essMember.getName();							
							if(ancestorMemName.equals(parent)) {
								isDescendant = true;
								break;
							}
					}
				}
				if(isDescendant) {			
					// getMember borrows a cube from the same cached session while this method
					// still holds one, so the session must be able to hand out a cube more than
					// once.
					IMember member = getMember(db,dimName,memberName);
					if(member!=null && member.getChildrenCount()==0 ) {
						if(cache!=null) {
							cache.setIsLevel0Descendant(db,dim, memberName, parent,true); 
						}
						return true;
					}
				}			
				if(cache!=null) {
					cache.setIsLevel0Descendant(db,dim, memberName, parent,false); 
				}
				return false; 
			} catch (Throwable t) {
				GenericLogger.println(Arrays.toString(new Object[] { db.getApplication().getName(),
						db.getName(), dim.getName(), memberName, parent }));
				GenericLogger.logStackTrace(t);
			}
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return false;
	}

	/**
	 * Lists the children of member, addressing it by unique name when the database allows
	 * non-unique names. Each child gets the member's numeric id as its parent id, its descendant
	 * count is set from its children count, and the first child's id is then rewritten by
	 * updateRootMemberId.
	 */
	public IMember[] getMembers(IMember member) throws Exception {
		logger.entering();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session=null;
		try {
			if (this.isConnected()) {
				IDimension dim = member.getDimension();
				IDatabase database = dim.getPlanType();
				boolean hasNonUniqueNames = dim.getPlanType()
						.supportsNonUniqueMembers();
				String memberName = (hasNonUniqueNames == true) ? member
						.getUniqueName() : member.getName();
				session = getSession(member);
				cube = session.getCube();
				IEssIterator mbrs = null;
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(
						mbrSelectionChildren, memberName);
				mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
				// This local count shadows the field of the same name; only the query result size
				// is used here.
				int mbrSelCount = mbrSel.getCountMembers();
				if(mbrSelCount > 0) {
					mbrs = mbrSel.getMembers();
				}
				if (mbrSelCount > 0) {
					IMember[] retMems = createMembers(database, 
							mbrs, cube,dim,(int)member.getNumericId(),hasNonUniqueNames, -1 );
					updateDescendantCount(retMems, cube);
					updateRootMemberId(retMems);
					return retMems;
				}
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			if (logger.isDebugEnabled()) {
				PrintBeanJSON.debugBean(GenericLogger.getLogger(), member,
						"getName,getUniqueName,getId,getParentId,getParentName,getDimensionId,getDimensionName,getChildrenCount", true);
			}
		} finally {
			close(mbrSel);
			if(session !=null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IMember.EMPTY_ARRAY;
	}
	
	/**
	 * Assumes a non-empty array. After updateDescendantCount has run, a first member with 4
	 * children gets the id "5".
	 */
	private void updateRootMemberId(IMember[] retMems) {
		// the first member's id is derived from its descendant count
		retMems[0].setId(String.valueOf(retMems[0].getDescendantCount() + 1));		
	}

	/**
	 * Always false; members are only validated against a database.
	 */
	public boolean validateMember(IApplication application, String dimension,
			String member) throws Exception {
		return false;
	}

	/**
	 * The dimension argument is not consulted; the member is checked against the whole cube.
	 */
	public boolean validateMember(IDatabase database, String dimension,
			String member) throws Exception {
		logger.entering();
		IEssCube cube = null;
		JAPISession session = null;
		try {
			// if the member is a dimension, then return true
			if (database.findDimension(member) != null)
				return true;
			if (!this.isConnected())
				return false;
			session = getSession(database);
			cube = session.getCube();
			return validateMember(cube,database,member);
		} catch (Throwable t) {			
			GenericLogger.logStackTrace(t);
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return false;
	}
	
	/**
	 * Checks in this order: dimension name, ProviderCache, the cube's current alias table, then,
	 * when still invalid and the database names a unique-name alias table, a second check under
	 * that table. The cached value is overwritten with the second result. The cube's alias table
	 * is put back in finally because the cube is shared through the session.
	 */
	private boolean validateMember(IEssCube cube, IDatabase database, String member)
		throws Exception {
		logger.entering();
		try {
			// if the member is a dimension, then return true
			if (database.findDimension(member) != null)
				return true;
			ProviderCache cache = ProviderCache.getCache();
			if (cache != null) {
				Boolean valid = cache.validateMember(database, member);
				if (valid != null)
					return valid;
			}
			boolean valid = cube.isValidMember(member);
			if (cache != null) {
				cache.setValidateMember(database, member, valid);
			}
			if (!valid) {
				if (!Util.isEmpty(database.getUniqueNameAliasTable())) {
					String curAliasTbl = cube.getAliasTableName();
					cube.setAliasTableName(database.getUniqueNameAliasTable());
					try {
						valid =  cube.isValidMember(member);
						if (cache != null) {
							cache.setValidateMember(database, member, valid);
						}
						return valid;
					} finally {
						cube.setAliasTableName(curAliasTbl);
					}
				}
			}
			return valid;
		} finally {
			logger.exiting();
		}
	}
	
	public String[] validateMembers(IApplication application,
			String[] dimensions, String[] members) throws Exception {
		return Util.EMPTY_STRINGS;
	}

	/**
	 * Returns the members that fail validation. A member whose check throws EssException counts as
	 * invalid, and when the provider cannot connect or a wider failure occurs every input member
	 * is returned. dimensions is not used.
	 */
	public String[] validateMembers(IDatabase database, String[] dimensions,
			String[] members) throws Exception {
		logger.entering();
		IEssCube cube = null;
		JAPISession session = null;
		try {
			if (!this.isConnected())
				return members;
			session = getSession(database);
			cube = session.getCube();
			// The list is pooled; toArray copies it before the finally block releases it.
			ArrayList<String> mbrs = ArrayListCache.getArrayList();
			try {
				for(String member:members) {
					try{
						if(!validateMember(cube,database,member)) {
							mbrs.add(member);
						}
				
					}catch(EssException e) {
						mbrs.add(member);
					}
				}
				return mbrs.toArray(new String[mbrs.size()]);
			} finally {
				ArrayListCache.releaseList(mbrs);
			}
		} catch (Throwable t) {			
			GenericLogger.logStackTrace(t);
			return members;
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
	}

	/**
	 * Always null; members are only looked up per database.
	 */
	public IMember getMember(IApplication application, String dimension,
			String member) throws Exception {
		return null;
	}
	
	/**
	 * Builds the path from the outline top down to memName together with the siblings at each
	 * level. The ancestor query's last entry is the top and the next-to-last is the next step
	 * down; getMembersTopBottom then adds children level by level, expanding only the child on the
	 * path. With parentID -1, createMembers derives parent ids from the collected list itself.
	 */
	public IMember[] getISiblingsAncestors(IDatabase database,IDimension dimension,
			String memName)throws Exception {
		logger.entering();
		IMember[] retMems = null;
		IEssMember nextParent = null,topParent=null;
		List<IEssMember> origList=ArrayListCache.getArrayList();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session = null;
		try {
			try {
				if(this.isConnected()) {
					session = this.getSession(database);
					cube = session.getCube();
					String dimName = dimension.getName();
					IEssIterator mbrs = null;
					mbrSel = openMemberSelection(cube);
					String mbrSelection = getMemberSelectionString(mbrSelectionAncestor, memName);
					mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
					mbrs = mbrSel.getMembers();
					if (mbrs != null) {
						int ancesCount = mbrs.getCount();
						if(ancesCount> 0)
							topParent = (IEssMember)mbrs.getAt(ancesCount - 1);
						if(ancesCount> 1)
							nextParent = (IEssMember)mbrs.getAt(ancesCount - 2);
						// The top is added before the walk, which only adds children, so it
						// becomes the first member and the one updateRootMemberId renumbers.
						origList.add(topParent);
						getMembersTopBottom(cube,ancesCount - 1,topParent,nextParent,mbrs,null,dimension,dimName,origList);				
						if(origList.size() > 0) {					
							retMems = createMembers(database,cube,origList,dimension,-1);
							updateDescendantCount(retMems, cube);
							updateRootMemberId(retMems);
						} else {
							retMems = IMember.EMPTY_ARRAY;
						}
						return retMems;
					}
				}
						
			} catch (Throwable t) {
				GenericLogger.println(Arrays.toString(new Object[] { database.getApplication().getName(),
						database.getName(), dimension.getName(), memName }));
				GenericLogger.logStackTrace(t);
			}
		} finally {
			close(mbrSel);
			// The pooled list is released only after createMembers has copied its members into
			// beans.
			ArrayListCache.releaseList(origList);
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return IMember.EMPTY_ARRAY;
	}
	
	/*
	 * Sets the descendant count of each member to its children count
	 */
	private void updateDescendantCount(IMember[] iMems, IEssCube cube) {
		// Sets each member's descendant count equal to its children count, so a member with 3
		// children gets 3 and a leaf gets 0; no deeper count is computed.
		logger.entering();
		IMember cmMem = null;
		IEssMemberSelection mbrSel = null;
		try {
			mbrSel = openMemberSelection(cube);
			for (int i = 0; i < iMems.length; i++) {
				cmMem = iMems[i];
				if (cmMem.getChildrenCount() != 0) {
					cmMem.setDescendantCount(cmMem.getChildrenCount());
				} else {
					cmMem.setDescendantCount(0);
				}
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			if (logger.isDebugEnabled()) {
				PrintBeanJSON.debugBean(logger, cmMem,
						"getName,getDimensionID,getDimensionClass", true);
			}
		} finally {
			close(mbrSel);
			logger.exiting();
		}
	}

	
	/**
	 * Recursive walk for getISiblingsAncestors. At each level it adds every child of parent to
	 * origList and recurses into the child whose name matches requiredChild, taking the next
	 * requiredChild from ances at currIndex - 2. With ances [A1, A2, A3], the first call (2, A3,
	 * A2) adds A3's children, recurses into A2 with A1 as the target, then into A1 with no target,
	 * which adds A1's children and stops. Failures are logged and leave the list as built so far.
	 */
	protected void getMembersTopBottom(IEssCube cube,int currIndex,IEssMember parent,
			IEssMember requiredChild,IEssIterator ances,IEssIterator members,
				IDimension iDim,String dimName,List<IEssMember> origList) {
		logger.entering();
		String parentName=null;
		IEssMember childMember=null;
		IEssMemberSelection mbrSel = null;
		try {
			if(this.isConnected()) {
				parentName = parent.getUniqueName();
				int count=0;
				IEssIterator mbrs = null;
				mbrSel = openMemberSelection(cube);
				String mbrSelection = getMemberSelectionString(mbrSelectionChildren,
						parentName);
				mbrSel.executeQuery(fldSelectionMbrNameUName, mbrSelection);
				mbrs = mbrSel.getMembers();
				if( mbrs != null) {
					count = mbrs.getCount();
				}
			
				if (null != mbrs) {
					for(int j=0;j<count;j++) {
						childMember = (IEssMember)mbrs.getAt(j);
						origList.add(childMember);
						// Matching is by plain name, not unique name.
						if(requiredChild != null && (childMember.getName().equals(requiredChild.getName()))) {
							// At index 1 there is no deeper ancestor to aim for, so the last
							// recursion passes null and only lists that child's children.
							if(currIndex == 1) {
								getMembersTopBottom(cube,currIndex - 1 ,childMember,null,ances,
										mbrs,iDim,dimName,origList);
							} else {
								getMembersTopBottom(cube,currIndex - 1 ,childMember,
										(IEssMember)ances.getAt(currIndex - 2),ances,
										mbrs,iDim,dimName,origList);
							}
						}
					}
				}
			}
			
		}catch(Throwable t) {
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			logger.exiting();
		}
	}
	
	/**
	 * Validates the given member and returns its status (Valid, Invalid or
	 * Duplicate) mapped to the IMember object.
	 * 
	 * @param database
	 * @param dimName
	 * @param memName
	 * @return Map of status to member
	 * @throws Exception
	 */
	public Map<String, IMember> validateAndGetMember(IDatabase database,
			String dimName, String memName) throws Exception {
		// A null memName means the dimension root. A cached status/member pair is returned in a
		// fresh single-entry map. Otherwise the lookup returns a map with exactly one key,
		// "Duplicate", "Valid" or "Invalid"; only "Valid" carries a member. The result is null
		// when the provider is not connected or the lookup throws.
		logger.entering();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session = null;
		IEssIterator mbrs = null;
		try {
			if (this.isConnected()) {
				session = getSession(database);
				cube = session.getCube();
				if (memName == null) {
					memName = dimName;
				}
				ProviderCache cache = ProviderCache.getCache();
				if (cache != null) {
					Object[] o = cache.validateAndGetMember(database, dimName,
							memName);
					if (o != null) {
						Map<String, IMember> ret= new HashMap<String, IMember>(1); 
						ret.put((String)o[0],(IMember)o[1]);
						return ret;
					}
				}				
				mbrSel = openMemberSelection(cube);
				// When the name equals the dimension name (ignoring case) the root is queried
				// directly without an alias table; other names are first searched with the cube's
				// current alias table.
				if (dimName != null && dimName.equalsIgnoreCase(memName)) {
					mbrSel.executeQuery(dimName, 11, 1, dimName, memName, null);
					mbrs = mbrSel.getMembers();
				} else {
					mbrSel.executeQuery(dimName, 12, 4, dimName, memName,
							cube.getAliasTableName());
					mbrs = mbrSel.getMembers();
					// nothing found with the alias table, retry with a new selection
					if (isEmpty(mbrs)) {
						// The first selection is closed before the variable is reused, and the
						// retry is opened under the fixed name MEMBER_SELECTION_TEXT and runs
						// without an alias table.
						close(mbrSel);
						mbrSel = cube.openMemberSelection(MEMBER_SELECTION_TEXT);
						mbrSel.executeQuery(dimName, 11, 4, dimName, memName, null);
						mbrs = mbrSel.getMembers();
					}
				}
				IEssMember mbr = null;
				IEssMember finalMem = null;
				IMember retMem=null;
				int mbrCount = 0;
				int aliasCount = 0;
				if (mbrs != null) {
					int count = mbrs.getCount();
					// With several hits, a member whose own name equals memName counts as an exact
					// match and the last one is kept. Others count as alias matches, and the first
					// one is kept only if no exact match has been seen. A single hit is taken
					// as-is, whatever its share option.
					if (count > 1) {
						for (int j = 0; j < count; j++) {
							mbr = (IEssMember) mbrs.getAt(j);
							// only members with share option 0 are counted
							if (mbr.getShareOption().intValue() == 0) {
								if (mbr.getName().equalsIgnoreCase(memName)) {
									finalMem = mbr;
									mbrCount++;
								} else {
									if (finalMem == null) {
										finalMem = mbr;
									}
									aliasCount++;
								}
							}
						}
					} else if (count == 1) {
						finalMem = (IEssMember) mbrs.getAt(0);
					}
				}
				String status=null;
				Map<String, IMember> ret = new HashMap<String, IMember>(1);
				// For hits East (exact) and East Region (alias), mbrCount 1 and aliasCount 1 give
				// "Valid" with East. Two exact hits, or no exact hit and two alias hits, give
				// "Duplicate" with a null member.
				if (mbrCount > 1 || (mbrCount == 0 && aliasCount > 1)) { 
					status = "Duplicate";
				} else if (finalMem != null) {
					status = "Valid";
					retMem = createMember(database,finalMem,cube,true);				
				} else {
					status = "Invalid";
				} 
				ret.put(status, retMem);					
				// Every outcome, including "Duplicate" and "Invalid", is cached under the
				// requested dimension and name.
				if (cache != null) {
					cache.setValidateAndGetMember(database, dimName, memName,status,
							retMem);
				}			
				return ret;
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { database.getName(), dimName,
					memName }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null) {
				session.releaseCube(cube);
			}
			logger.exiting();
		}
		return null;
	}
	
	/**
	 * Returns only the rows marked "Invalid"; "Duplicate" rows are left out. On any failure every
	 * input member is returned.
	 */
	public String[] validateMembers(IDatabase database,	String dimension, String[] members) throws Exception {
		logger.entering();
		List<String> invMembers=ArrayListCache.getArrayList();
		try {
			Object[][] validatedMems = 	validateAndGetMembers(database,dimension,members);		
			for(Object[] memProps:validatedMems) {
				if(memProps[1].equals("Invalid")) {				
					invMembers.add((String)memProps[0]);
				}
			}
			return invMembers.toArray(new String[invMembers.size()]);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			return members;
		} finally {			
			ArrayListCache.releaseList(invMembers);
			logger.exiting();
		}
	}
	
	/**
	 * Each row is {name, status, IMember}. The fast path sends one selection containing every
	 * requested name. Each hit in dimName becomes a "Valid" row keyed by its unique name, and
	 * input names with no hit become "Invalid" rows keyed by the input name. If the selection
	 * throws EssException, each name goes through validateAndGetMember instead and keeps its input
	 * name. Failure or no connection returns an empty 2-D array.
	 */
	public Object[][] validateAndGetMembers(IDatabase database, String dimName, 
			String[] mems) throws Exception {
		logger.entering();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session = null;
		IEssIterator mbrs = null;
		List<Object[]> membersValidated=ArrayListCache.getArrayList();
		CHashMap<String,String> validMems = CHashMapCache.getMap(); 
		CMMember cmMem=null;
		try {
			if (this.isConnected()) {
				session = getSession(database);
				cube = session.getCube();
				boolean duplicatesExist = false;		
				try {
					mbrSel = openMemberSelection(cube);
					mbrSel.executeQuery(fldSelectionValidate, 
							memberFunctionString(mems));
				} catch(EssException e) {
					// duplicates or a failed selection: the members are validated one by one
					duplicatesExist=true;
				}
				// mbrSel stays non-null after a failed executeQuery, so duplicatesExist is what
				// routes that case to the per-member loop.
				if(null != mbrSel && !duplicatesExist) {
					mbrs = mbrSel.getMembers();
					ProviderCache cache = ProviderCache.getCache();
					int count = 0;
					if (mbrs != null) {
						count = mbrs.getCount();
						IEssMember essMember=null;
						for(int i=0;i<count;i++) {
							essMember = (IEssMember)mbrs.getAt(i);
							// Hits from other dimensions are skipped, and those inputs then fall
							// through to "Invalid".
							if(essMember.getDimensionName().equalsIgnoreCase(dimName)) {
								cmMem = createMember(database, essMember,cube,false);
								membersValidated.add(new Object[]{essMember.getUniqueName(), "Valid", cmMem});
								String mbrName = essMember.getName();
								String unqName = essMember.getUniqueName();
								// With a single input name, any hit in the dimension marks that
								// name as valid without comparing names; with several, the first
								// input equal to the hit's name or unique name, ignoring case, is
								// marked.
								if(mems.length>1) {
									for(String inpMember:mems) {
										if(mbrName.equalsIgnoreCase(inpMember) ||
												unqName.equalsIgnoreCase(inpMember) ){
											validMems.put(inpMember, null);
											break;
										}									
									}
								} else {
									validMems.put(mems[0], null);
								}
								if (cache != null) {
									cache.setValidateAndGetMember(database, dimName, essMember.getName(),
											"Valid", cmMem);
								}
							}
						}				
					}
					// Membership in validMems is checked with the input's exact spelling, as it
					// was stored above.
					for(String mem:mems) {
						if(!validMems.containsKey(mem)) {
							membersValidated.add(new Object[]{mem, "Invalid", null});
							if (cache != null) {
								cache.setValidateAndGetMember(database, dimName, mem, "Invalid", null);
							}
						}
					}
				} else {
					 Map<String, IMember> retMems = null;
					 String status=null;
					for(String mem:mems) {
						retMems = this.validateAndGetMember(database, dimName, mem);
						status = retMems.keySet().iterator().next();
						membersValidated.add(new Object[]{mem, status, retMems.get(status)});
					}
				}			
				return membersValidated.toArray(new Object[membersValidated.size()][]);
			}
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { database.getName(), dimName,
					null }));
			GenericLogger.logStackTrace(t);
		} finally {
			CHashMapCache.releaseMap(validMems);
			ArrayListCache.releaseList(membersValidated);
			close(mbrSel);
			if(session != null) {
				session.releaseCube(cube);
			}
			logger.exiting();
		}
		return new Object[0][0];
	}
	
	private String memberFunctionString(String[] members) {
		StringBuilder memSelString = StringBufferCache.getBuffer();
		try {
			for(String mem:members) {
				memSelString.append(MEMBER_FUNC).append("(").append(Util.dQuoteString(mem)).append(")");					
			}
			return memSelString.toString();
		} finally {
			StringBufferCache.releaseBuffer(memSelString);
		}		
	}
	/**
	 * Returns the IMember object for the given member.
	 * 
	 * @param database
	 * @param aliasTable
	 * @param dimension
	 * @param member
	 * @return IMember
	 * @throws Exception
	 */

	public IMember getMember(IDatabase database, String aliasTable, String dimension,
			String member) throws Exception {
		// Resolution does not depend on aliasTable; it follows the same steps as the
		// three-argument overload. A null member means the dimension root, the first match wins,
		// its descendant count is set to its children count, and null covers no match, no
		// connection and failure.
		logger.entering();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session = null;
		try {
			if (!this.isConnected())
				return null;
			session = getSession(database);
			cube = session.getCube();
			mbrSel = openMemberSelection(cube);
			if (member == null) {
				member = dimension;
			}
			String mbrSelection = getMemberSelectionString(mbrSelectionMember,
					member);
			mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
			IEssIterator iter = mbrSel.getMembers();
			if (isEmpty(iter)) {
				return null;
			}
			IMember mbr = createMember(database, (IEssMember) iter.getAt(0),cube,true);
			updateDescendantCount(new IMember[] { mbr }, cube);
			return mbr;
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { database.getName(),
					(dimension == null ? "" : dimension), member }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return null;
	}
	
	
	/**
	 * Used by isLevel0Descendant to read a member's children count. A null member is replaced by
	 * the dimension name so the root is returned.
	 */
	public IMember getMember(IDatabase database, String dimension,
			String member) throws Exception {
		logger.entering();
		IEssCube cube = null;
		IEssMemberSelection mbrSel = null;
		JAPISession session = null;
		try {
			if (!this.isConnected())
				return null;
			session = getSession(database);
			cube = session.getCube();
			mbrSel = openMemberSelection(cube);
			if (member == null) {
				member = dimension;
			}
			String mbrSelection = getMemberSelectionString(mbrSelectionMember,
					member);
			mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
			IEssIterator iter = mbrSel.getMembers();
			if (isEmpty(iter)) {
				return null;
			}
			IMember mbr = createMember(database, (IEssMember) iter.getAt(0),cube,true);
			updateDescendantCount(new IMember[] { mbr }, cube);
			return mbr;
		} catch (Throwable t) {
			GenericLogger.println(Arrays.toString(new Object[] { database.getName(),
					dimension, member }));
			GenericLogger.logStackTrace(t);
		} finally {
			close(mbrSel);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return null;
	}
	
	public String[] getDimensionsForMembers(IApplication application, String[] members)
			throws Exception {
		return Util.EMPTY_STRINGS;
	}
	
	/**
	 * Returns an array parallel to members, with "" wherever a member is unknown or its lookup
	 * throws. null means the provider could not connect or the whole lookup failed.
	 */
	public String[] getDimensionsForMembers(IDatabase database, String[] members)
			throws Exception {
		logger.entering();
		IEssCube cube = null;
		JAPISession session = null;
		try {
			if (!this.isConnected())
				return null;
			session = getSession(database);
			cube = session.getCube();
			String[] dimensions = new String[members.length];
			for (int i = 0; i < members.length; i++) {
				try {
					IEssMember mbr = cube.getMember(members[i]);
					if(mbr==null)
						dimensions[i] = "";
					else
						dimensions[i] = mbr.getDimensionName();
				} catch (Throwable t) {
					dimensions[i] = "";
				}
			}
			return dimensions;
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}		

		return null;
	}

	public String getDimensionForMember(IApplication application,
			String member) throws Exception {
		return "";
	}

	/**
	 * Returns "" for no connection, an unknown member or any failure; an EssException with native
	 * code 1013104 skips the stack-trace log.
	 */
	public String getDimensionForMember(IDatabase database, String member) throws Exception {
		logger.entering();
		IEssCube cube = null;
		JAPISession session = null;
		try {
			if (!this.isConnected()) {
				return "";
			}
			session = getSession(database);
			cube = session.getCube();
			IEssMember mbr = cube.getMember(member);
			if(mbr==null)
				return "";
			return mbr.getDimensionName();
		} catch (Throwable t) {
			if (t instanceof EssException) {
				EssException e = (EssException) t;
				if (e.getNativeCode() != 1013104) {
					GenericLogger.logStackTrace(t);
				}
				return "";
			}
			GenericLogger.logStackTrace(t);
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return "";
	}

	/**
	 * application is required. With a plan type, substitution variables are created on that cube;
	 * without one, on the application. When a script is supplied it is uploaded as file object
	 * type 2 under name, after locking any existing object of that name. Errors are not caught and
	 * reach the caller, and the result is always null.
	 */
	public Object deploy(Map<Object, Object> parameters) throws Exception {
		logger.entering();
		JAPISession session=null;
		IEssCube cube = null;
		IEssOlapApplication app = null;
		try {
			String application = parameters.get(APPLICATION_KEY).toString();
			String database = parameters.get(DATABASE_KEY) != null ? parameters
					.get(DATABASE_KEY).toString() : null;
			String script = parameters.get(SCRIPT_KEY) != null ? parameters
					.get(SCRIPT_KEY).toString() : null;
			String name = parameters.get(NAME_KEY) != null ? parameters.get(
					NAME_KEY).toString() : null;
			VariableBean[] vars = (VariableBean[]) parameters.get(VARIABLES_KEY);
			session = getSession(application, database);
			if (!Util.isEmpty(database)) {
				cube = session.getCube();
			} else {
				app = session.getEssApplication();
			}
			// This changes a JVM-wide system property, pointing system.dataDir at the temporary
			// directory before any file object calls.
			System.setProperty("system.dataDir", System.getProperty(JAVA_TEMP_DIR));
			if (!Util.isEmpty(vars)) {
				for (VariableBean var : vars) {
						if (cube != null)
							cube.createSubstitutionVariable(var.getName(), var.getValue().toString());
						else if (app != null)
							app.createSubstitutionVariable(var.getName(), var.getValue().toString());
					}

			}
			if (script != null) {
				IEssOlapFileObject obj = null;
				try {
					// Failures to find or lock an existing object are ignored so a new script can
					// still be uploaded.
					obj = cube.getOlapFileObject(2, name);
					if(obj != null) {
						cube.lockOlapFileObject(2, name);
					}
				} catch(EssException e) {
					
				}
				// FileUtils.writeFile is handed the DEBUG_DIR key with the script text before
				// upload.
				FileUtils.writeFile(
						"DEBUG_DIR", "deploy_output", script, ".csc"); 
				// The script is uploaded as UTF-8 bytes with a byte-order mark, and true is passed
				// as the last argument.
				cube.copyOlapFileObjectToServer(
						2, name,
						FileUtils.getUTF8BomBytes(script), true);
			}
		} finally {
			if(session != null && cube != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return null;
	}

	/**
	 * Returns the names of the cube's type 2 file objects, or null when there are none. The list
	 * comes from ArrayListCache and is not released here: a caller that keeps it owns it, as
	 * loadCalcScripts does below.
	 */
	public List<String> getCalcScriptsList(String application, String database)
			throws Exception {
		logger.entering();
		JAPISession session=null;
		IEssCube cube = null;
		List<String> rulesList = null;
		try {
			session = getSession(application, database);
			cube = session.getCube();
			IEssIterator essCalcScripts = cube
					.getOlapFileObjects(2);
			if (essCalcScripts != null && essCalcScripts.getCount() > 0) {
				rulesList = ArrayListCache.getArrayList();
				for (int i = 0; i < essCalcScripts.getCount(); i++) {
					EssOlapFileObject essFileObj = (EssOlapFileObject) essCalcScripts
							.getAt(i);
					rulesList.add(essFileObj.getName());
				}
			}
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return rulesList;
	}

	/**
	 * Fills and returns the given scripts map with name-to-text entries. When rulesList is null
	 * every calc script on the cube is loaded, and the list fetched for that is released at the
	 * end because this method created it. Each script is downloaded to a file named after it under
	 * system.dataDir, read with BOMFleReader, and the file is deleted even when reading fails.
	 */
	public Map<String, String> loadCalcScripts(String application,
			String database, List<String> rulesList,
			Map<String, String> scripts) throws Exception {
		logger.entering();
		boolean cleanupList = false;
		JAPISession session=null;
		IEssCube cube = null;
		try {
			session = getSession(application, database);
			cube = session.getCube();
			if (rulesList == null) {
				rulesList = getCalcScriptsList(application, database);
				cleanupList=true;
			}
			if (!Util.isEmpty(rulesList)) {
				System.setProperty("system.dataDir", System.getProperty(JAVA_TEMP_DIR));
				for (String rule : rulesList) {
					String fileLocation = new File(System.getProperty("system.dataDir"),
							rule).getPath();
					cube.copyOlapFileObjectFromServer(
							2,
							rule, fileLocation, false);
					try {
						String calc = new BOMFleReader(fileLocation).readFile();
						scripts.put(rule, calc);
					} finally {
						FileUtils.deleteFile(fileLocation);
					}
				}
			}
		} finally {
			if(cleanupList)
				ArrayListCache.releaseList(rulesList);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return scripts;
	}

	public JobService createJob(String job) throws Exception {
		return null;
	}

	/**
	 * True when jobSrcType shares any bit with 0x64 or 0xA4, which are 100 and 164 in decimal, the
	 * source types createApplications assigns. 100, 164 and 4 give true; 1 gives false because 1 &
	 * 0x64 and 1 & 0xA4 are both 0.
	 */
	public boolean isApplicationSource(int jobSrcType) {
		if((jobSrcType & 0x64) != 0 ||
				(jobSrcType & 0xA4)!=0)
			return true;
		return false;
	}

	public boolean supportsNonUniqueMembers(IApplication application) {
		return false;
	}

	/**
	 * Reads the outline's non-unique-name flag. When the provider cannot connect or the read
	 * fails, the answer is true. The outline is closed before the cube is released.
	 */
	public boolean supportsNonUniqueMembers(IDatabase database) {
		logger.entering();
		IEssCube cube = null;
		IEssCubeOutline otl = null;
		JAPISession session= null;
		try {
			if (!this.isConnected())
				return true;
			session = getSession(database);
			cube = session.getCube();
			otl =cube.openOutline();
			return otl.isNonUniqueMemberNameEnabled();
		} catch (Throwable t) {			
			GenericLogger.logStackTrace(t);
		} finally {
			close(otl);
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
		return true;
	}

	public void unregister() {
		ProviderFactory.unregister(this.user,this);		
	}

	/**
	 * Cached sessions are closed first, then the shared server connection, then the sign-on. Each
	 * step swallows its own failure so later steps still run, and the nulled fields let a later
	 * connect() rebuild everything.
	 */
	public void release(){
		logger.entering();
		try {
			clearJAPISessions();
			if (olapSvr != null) {
				try {
					if (olapSvr.isConnected())
						olapSvr.disconnect();
				} catch (Throwable t) {
				}
			}
			try {
				if (ess != null) {
					ess.signOff();
				}
			} catch (Throwable t) {
			}
			olapSvr = null;
			dom = null;
			ess = null;
			japiSessions = null;
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		} finally {
			logger.exiting();
		}
	}

	/**
	 * API for getting essbase applications as IApplication objects
	 * @param olapApps
	 * @param calcMgrContext
	 * @return IApplication[]
	 * @throws EssException
	 */
	protected IApplication[] createApplications(IEssIterator olapApps, boolean calcMgrContext)
			throws EssException {
		// Turns each application into an EssbaseApplication. In calc-manager mode, applications
		// that are not EssOlapApplication, or that prodContext excludes, are skipped. The source
		// type is 100 when the data storage type is 1 and 164 otherwise. Debugging is enabled only
		// when the application supports it and the debug functions were registered. An empty
		// result writes trace message 43 in finally.
		logger.entering();
		IEssOlapApplication essApp = null;
		EssbaseApplication application = null;
		IApplication[] applications = null;
		List<IApplication> appList = ArrayListCache.getArrayList();
		try {
			if (olapApps == null) {
				logger.logDebugMsg(NO_APPLICATIONS);
				return IApplication.EMPTY_ARRAY;
			}
			int count = olapApps.getCount();
			String appName=null;
			boolean isASO=false;
			String appType;
			String description, cluster;
			int frontEndType = -1;
			for (int i = 0; i < count; i++) {
				essApp = (IEssOlapApplication) olapApps.getAt(i);
				appName = essApp.getName();
				frontEndType = -1;
				isASO = essApp.getDataStorageType().intValue() == 1;
				description = essApp.getDescription();
				if(calcMgrContext) {
					if(!(essApp instanceof EssOlapApplication)){
						if (logger.isDebugEnabled()) {
							CalcManagerTraceMessages.trace(
									42,
									essApp.getName());
						}
						continue;
					}
					// In calc-manager mode the front-end type is read only outside the environment
					// RegistryManager reports through isFusionEnviornment; elsewhere it stays -1
					// when passed to the exclusion check.
					if (!RegistryManager.getInstance().isFusionEnviornment()) {
						EssOlapApplication oApp =(EssOlapApplication)essApp;	
						frontEndType = oApp.getApplicationFrontEndAppType();
					}
					if (prodContext != null
							&& prodContext.exlcudeApplication(appName, frontEndType, isASO,
									description, clusterName))
						continue;
					}
				else {
					// Outside calc-manager mode no application is filtered out.
					if(essApp instanceof EssOlapApplication) {
						EssOlapApplication oApp =(EssOlapApplication)essApp;	
						frontEndType = oApp.getApplicationFrontEndAppType(); 
					}
				}
				application = new EssbaseApplication();
				application.setName(appName);
				application.setDeployed(true);
				application.setDeployedUrl(url);
				application
						.setSourceType(isASO ? 100
								: 164);
				cluster = clusterName;
				application.setClusterName(cluster);
				application.setEssbaseServer(server);
				if (frontEndType==PLANNING_FRON_END_TYPE) {
					application.put(EssbaseApplication.FRONT_END_KEY,
							Boolean.TRUE);
				}
				application.setLoaded(essApp.getAppLoadStatus().intValue() == 2);				
				appType=essApp.getType();
				if(appType!=null){
					application.put(CMApplication.TYPE_KEY,	appType);
				}
				if (prodContext != null)
					prodContext.setSourceProduct(application, description,
							cluster);
				if (application.supportsDebug()) {
					if (cdfRegistered!=null && cdfRegistered) {
						application.setDebugEnabled(true);
					} else {
						application.setDebugEnabled(false);
					}
				} else {
					application.setDebugEnabled(false);
				}
				appList.add(application);
			}
			// toArray copies the pooled list, so releasing it in finally does not affect the
			// returned array.
			applications = appList.toArray(new EssbaseApplication[appList
					.size()]);
			return applications;
		} finally {
			ArrayListCache.releaseList(appList);
			if (!Util.isEmpty(applications)) {
				if (logger.isDebugEnabled()) {
					PrintBeanJSON.debugBean(logger, applications, "getName",
							true);
				}
			} else {
				CalcManagerTraceMessages.trace(
						43,
						url);
			}
			logger.exiting();
		}
	}

	/**
	 * get users of the application.
	 * 
	 * @param application
	 * @param dbName
	 * @return String[] list of users
	 */
	public String[] getUsers(String application, String dbName) {
		// Returns user names with anything after the last '@' removed, so "user1@Native" becomes
		// "user1"; a name starting with '@' is kept whole. An empty array is returned when the
		// application is missing, the provider cannot connect or the server call throws.
		logger.entering();
		ArrayList<String> userList = ArrayListCache.getArrayList();
		try {
			if (this.isConnected()) {
				IEssOlapApplication app = getEssApplication(application);
				if (app != null) {
					EssOlapUser info;
					IEssIterator users = olapSvr.getOlapUsers(application,
							dbName, "CSS", true);
					for (int i = 0; i < users.getCount(); i++) {
						info = (EssOlapUser) users.getAt(i);
						String user = info.getName();
						int index = user.lastIndexOf('@');
						if (index > 0)
							user = user.substring(0, index);
						userList.add(user);
					}
					return userList.toArray(new String[userList.size()]);
				}
			}
		} catch (EssException e) {
			GenericLogger.logStackTrace(e);
		} finally {
			ArrayListCache.releaseList(userList);
			logger.exiting();
		}
		return Util.EMPTY_STRINGS;
	}

	/**
	 * Find access type of the user.
	 * 
	 * @param application
	 * @param dbName
	 * @param userName
	 * @return Role of the user (Administrator, Designer or no access), based on
	 *               the application access and the access to its cubes
	 */
	public Integer getUserRole(String application, String dbName,
			String userName) {
		// Checks in order: the server-admin flag, application access value 2, then each cube's
		// access. Value 5 gives administrator only when the application has exactly one cube, and
		// values 3, 4 or 5 on the first such cube give designer. With two cubes and access 5 on
		// the first, the result is designer. Anything else, including errors, is no access.
		logger.entering();
		Integer role=Roles.NO_ACCESS_ROLE;
		try {
			if (this.isAdminForServer) {
				return Roles.ESSBASE_ADMINISTRATOR_ROLE;
			}
			if (this.isConnected()) {
				IEssOlapApplication app = getEssApplication(application);
				if (app != null) {
					IEssOlapApplication.EEssOlapApplicationAccess appAccess = app
							.getUserOrGroupAccess(userName);
					if (appAccess.intValue() == 2) {
						return role = Roles.ESSBASE_ADMINISTRATOR_ROLE;
					}
					IEssIterator cubes = app.getCubes();
					int count = cubes.getCount();
					for (int i = 0; i < count; i++) {
						IEssCube cube = (IEssCube) cubes.getAt(i);
						IEssCube.EEssCubeAccess cubeAccess = cube
								.getUserOrGroupAccess(userName);
						int accessValue = cubeAccess.intValue();
						if (accessValue == 5
								&& count == 1) {
							return role = Roles.ESSBASE_ADMINISTRATOR_ROLE;
						}
						if (accessValue == 4
								|| accessValue == 3
								|| accessValue == 5) {
							return role = Roles.ESSBASE_DESIGNER_ROLE;
						}
					}
				}
			}
		} catch (EssException e) {
			GenericLogger.logStackTrace(e);
		}finally {
			// The trace reports the local role variable, which only the returns inside the
			// application branch update.
			CalcManagerTraceMessages.trace(logger,
					63, new Object[] {
							userName, application, role });
			logger.exiting();
		}
		return Roles.NO_ACCESS_ROLE;
	}

	/**
	 * API for getting essbase cubes as IDatabase objects
	 * 
	 * @param cubes
	 * @param application
	 * @return IDatabase[]
	 * @throws EssException
	 */
	protected IDatabase[] createDatabases(IEssIterator cubes,IApplication application) throws EssException {
		// Builds one CMDatabase per cube. The storage source type is 2 for cubes of an ASO
		// application and 1 otherwise. The loaded flag is set when the cube load status is 2. The
		// unique-name alias table is recorded only when the application supports member ids and
		// the cube has a table of that name, compared without case.
		if (cubes == null)
			return IDatabase.EMPTY_ARRAY;
		logger.entering();
		IDatabase database = null;
		try {
			IDatabase[] databases = new CMDatabase[cubes.getCount()];
			IEssCube cube = null;
			boolean isASO=application.isASO();
			database = null;
			String unqAliasTblName = application.supportsMemberID()?application.getUniqueNameAliasTable():null;
			for (int i = 0; i < databases.length; i++) {
				cube = (IEssCube) cubes.getAt(i);
				databases[i] = database = new CMDatabase();
				
				database.setName(cube.getName());
				database.setSourceType(isASO ? 2
						: 1);
				database.setLoaded(cube.getCubeLoadStatus().intValue()==2);
				
				if(unqAliasTblName != null) {
					String[] alisTblNames = null;
					try {
						alisTblNames = cube.getAliasTableNames();
						if(!Util.isEmpty(alisTblNames)) {
							for(String alisTblalisTblName:alisTblNames) { 
								if(unqAliasTblName.equalsIgnoreCase(alisTblalisTblName)) {
									database.setUniqueNameAliasTable(unqAliasTblName);
									break;
								}
							}
						}
					} finally {
						try {
							// clearActive runs after every alias-table read, and its own failure
							// is ignored so the remaining cubes are still processed.
							cube.clearActive();
						} catch(Throwable t) {
							//loop continues 
						}
					}
				}
			}
			return databases;
		} finally {	
			logger.exiting();
		}
	}

	/**
	 * Same single retry as the private getApplications: on a session-expired code the server
	 * object is rebuilt and the lookup repeated once.
	 */
	protected IEssOlapApplication getEssApplication(String application)
			throws EssException {
		try {
			return olapSvr.getApplication(application);
		} catch (EssException e) {
			if (isSessionExpired(e)) { // refresh the connection and retry
				olapSvr = null;
				connect();
				return olapSvr.getApplication(application);
			} else
				throw e;
		}
	}
	
	/**
	 * Returns the name of one level-0 member of dimension, or null when the dimension has none;
	 * errors propagate to the caller.
	 */
	public String getAnyLeafMember(String application, String database, String dimension)
			throws Exception {
		logger.entering();
		JAPISession session = null;
		IEssCube cube = null;
		try {
			session = getSession(application, database);
			cube = session.getCube();
			return getAnyLeafMember(cube,dimension);
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
	}
	
	private String getAnyLeafMember(IEssCube cube, String dimension)
			throws EssException {
		logger.entering();
		IEssMemberSelection mbrSel = null;
		try {
			mbrSel = openMemberSelection(cube);
			String mbrSelection ="@levmbrs(" + Util.dQuoteString(dimension) +",0)"; 
			// Only the first returned member is used, and 1 is passed as the third argument.
			mbrSel.executeQuery("<OutputType Binary <SelectMbrInfo (MemberName,MemberLevel,Consolidation,MemberFormula)", mbrSelection, 1);
			IEssIterator iter = mbrSel.getMembers();
			if (isEmpty(iter)) {
				return null;
			}
			IEssMember member=(IEssMember) iter.getAt(0);
			return member.getName();		
		} finally {
			close(mbrSel);
			logger.exiting();
		}
	}

	/**
	 * Gets Cube Dimensions and converts the essbase dimensions to IDimension objects. 
	 * It also checks the attribute dimensions to set the associated dimension list
	 * @param cube
	 * @param essDims
	 * @return CMDimensions[], an empty array if there are no dimensions
	 */
	protected IDimension[] createDimensions(IEssCube cube, IEssIterator essDims)throws EssException {
		// Each dimension gets name, number, class, storage and density. The storage comes from a
		// separate query for the dimension's root member, and density is 1 for storage type 0, 2
		// for type 1, and left unset otherwise. Dimensions named "Attribute Calculations" or of
		// class "Attribute" are excluded. Attribute data types map 2 to 1, 3 to 2, 1 to 3 and 4 to
		// 4. Associated attributes, UDAs and the configured excluded classes are applied
		// afterwards to the whole array.
		logger.entering();
		try {
			if (essDims == null)
				return IDimension.EMPTY_ARRAY;
			CMDimension[] dimensions = new CMDimension[essDims
					.getCount()];
			IEssDimension essDim;
			CMDimension cmDim;
			for (int i = 0; i < dimensions.length; i++) {
				essDim = (IEssDimension) essDims.getAt(i);
				cmDim = new CMDimension();				
				cmDim.setName(essDim.getName());
				cmDim.setDimensionID(essDim.getDimensionNumber());
				cmDim.setDimensionClass(getMappedDimensionClass(essDim.getTag()
						.toString()));
				String storageOption = getStorage(cube, essDim.getName());
				if(storageOption!=null) {
					cmDim.setStorage(storageOption);
				}
				int storage = essDim.getStorageType().intValue();
				if(storage==0) {
					cmDim.setDensity(1);
				}  else if(storage == 1) {
					cmDim.setDensity(2);
				}
					if (cmDim.getName().equalsIgnoreCase(
						EssbaseProvider.ATTRIBUTE_CALCULATIONS)
					|| "Attribute"
							.equals(cmDim.getDimensionClass())) {
						cmDim.setExcluded(true);				
				}
				if(cmDim.isAttributeDimension()) {
					IEssDimension.EEssAttributeDataType dataType = essDim.getAttributeDimensionDataType();
					if(dataType.intValue() == 2) {
						cmDim.setAttributeDimensionType(1);
					} else if(dataType.intValue() == 3) {
						cmDim.setAttributeDimensionType(2);
					} else if(dataType.intValue() == 1) {
						cmDim.setAttributeDimensionType(3);
					} else if(dataType.intValue() == 4) {
						cmDim.setAttributeDimensionType(4);
					}
				}
				dimensions[i] = cmDim;
			}
			getAssociatedAttributes(cube,dimensions);
			return setExcluded(dimensions,CMDimensions.getEssbaseExludedDimensions());
		} finally {
			logger.exiting();
		}
	}
	
	/**
	 * Tags found in dimTypeMap are translated and all others, including empty ones, come back
	 * unchanged.
	 */
	protected String getMappedDimensionClass(String tagName)
	{
		if(!Util.isEmpty(tagName)){
			String dimClass = dimTypeMap.get(tagName);
			if(dimClass !=null)
				return dimClass;
		}
		return tagName;
	}
	
	/**
	 * maxCount below zero means all members, otherwise the smaller of maxCount and the iterator
	 * size; 10 with 25 members gives 10. When parentID is -1, each member that has a parent name
	 * gets its parent id from a separate ancestor query on its unique name, taking the number of
	 * the first result. Storage is set from the share option for every member.
	 */
	protected IMember[] createMembers(IDatabase database,IEssIterator iterator, 
			IEssCube cube,IDimension iDim,int parentID,boolean nonUnique, int maxCount)
	throws EssException {
	logger.entering();
	try {
		IMember[] members = null;
		IEssMember essMember = null;
		if (maxCount < 0)
			maxCount = iterator.getCount();
		else
			maxCount = Math.min(maxCount, iterator.getCount());
		members = new CMMember[maxCount];
		for (int i = 0; i < members.length; i++) {
			essMember = (IEssMember) iterator.getAt(i);
			IMember member = members[i] = createMember(database, essMember,cube, false);			
			if(parentID != -1)
				member.setParentId(parentID);
			else {
				String otlParentMemberName = member.getParentName();
				if(!Util.isEmpty(otlParentMemberName)) {
					IEssMemberSelection mbrSel1 = null;
					try {
						mbrSel1 = openMemberSelection(cube);
						String mbrSelection = getMemberSelectionString(mbrSelectionAncestor, member.getUniqueName());
						mbrSel1.executeQuery(fldSelectionMbrNameUNameNum, mbrSelection);
						IEssIterator mbrs = mbrSel1.getMembers();
						if(mbrs != null && mbrSel1.getCountMembers() > 0) {
							IEssMember parentMember = (IEssMember)mbrs.getAt(0);
							member.setParentId(parentMember.getMemberNumber());
						}
					} finally {
						close(mbrSel1);
					}
				}
			}
			String storage = getStorageString(essMember.getShareOption());
			if(storage!=null) {
				member.setStorage(storage);
			}
		}
		return members;
	} finally {
		logger.exiting();
	}
}

	/**
	 * Returns null for an empty list, so callers check the size first. null entries are skipped.
	 * When parentID is -1, parent ids are looked up by parent name among the listed members, so a
	 * member whose parent is not in the list gets -1.
	 */
	protected IMember[] createMembers(IDatabase database,IEssCube cube, 
			List<IEssMember> mems, IDimension iDim, int parentID) 
	throws EssException {
		logger.entering();
		ArrayList<CMMember> memberList=ArrayListCache.getArrayList();
		IEssMember memSelMember = null;
		String otlParentMemberName=null;
		IEssMemberSelection mbrSel = null;
		CMMember mbr = null;
		try {
			int count =0;
			if((count = mems.size()) == 0) {
				return null;
			}
			Iterator<IEssMember> iter = mems.iterator();
			mbrSel = openMemberSelection(cube);
			for(int i=0 ; i < count;i++) {
				memSelMember = iter.next();
				otlParentMemberName=null;
				if (memSelMember != null) {
					mbr = createMember(database,memSelMember, cube,false);
					if(parentID != -1) {
						mbr.setParentId(parentID);
					}else {
						otlParentMemberName =  memSelMember.getParentMemberName();
						mbr.setParentId(getId(mems,otlParentMemberName));
					}
					memberList.add(mbr);
				}
			}
			return memberList.toArray(new IMember[memberList.size()]); 
		} finally {
			close(mbrSel);
			ArrayListCache.releaseList(memberList);
			logger.exiting();
		}		
	}
	
	/**
	 * Linear search by exact name, returning the member number of the first match or -1; each call
	 * scans the whole list.
	 */
	private int getId(List<IEssMember> mems,String memberName) throws EssException {
		Iterator<IEssMember> iter = mems.iterator();
		int count=mems.size();
		IEssMember member = null;
		for(int i=0; i < count; i++) {
			member = iter.next();
			if(memberName.equals(member.getName())) {
				return member.getMemberNumber();
			}
		}
		return -1;
	}

	/**
	 * Selects rows from the full variable list whose name equals one of varNames, ignoring case. A
	 * name given twice yields its rows twice, and any failure returns null.
	 */
	public String[][] getVariables(String appName, String dbName, String[] varNames) {
		logger.entering();
		List<String[]> matchingVars = ArrayListCache.getArrayList();
		try {
			String[][] allVars = getVariables(appName, dbName, true);
			for (String var : varNames) {
				for (String[] essVar : allVars) {
					if (essVar[0].equalsIgnoreCase(var)) {
						matchingVars.add(essVar);
					}
				}
			}
			return matchingVars.toArray(new String[matchingVars.size()][]);
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			return null;
		} finally {
			ArrayListCache.releaseList(matchingVars);
			logger.exiting();
		}
	}
	
	
	/**
	 * Merges variables so the narrowest scope wins for each name: first the cube's own variables
	 * (rows whose entries [2] and [3] equal appName and dbName), then application variables not
	 * already present, then server-wide variables not already present. With allVars false only the
	 * cube variables are returned. An EssException returns null.
	 */
	public String[][] getVariables(String appName, String dbName, boolean allVars) {
		logger.entering();
		String[][] vars = null;
		String[][] subsVars = null;
		CHashList<String,String[]> varList = new CHashList<String,String[]>();
		try {
			IEssCube cube=null;
			JAPISession session = null;
			if (appName != null && dbName != null) {
				session = getSession(appName, dbName);
				try {
					cube = session.getCube();
					subsVars = cube.getSubstitutionVariables();
					for (String[] subsVar : subsVars) { // first cube vars
						if (appName.equals(subsVar[2])
								&& dbName.equals(subsVar[3])) {
							varList.add(subsVar[0], subsVar);
						}
					}
					// Returning here still runs the inner finally, so the cube goes back to the
					// session.
					if(!allVars)
						return varList.toArray(new String[varList.size()][]);
				} finally {
					if(session != null)
						session.releaseCube(cube);
				}
			}
			// The application and server steps use the shared olapSvr, not a cached session.
			if (appName != null) { // now add app vars
				subsVars = olapSvr.getApplication(appName)
						.getSubstitutionVariables();
				for (String[] subsVar : subsVars) {
					if (appName.equals(subsVar[2])
							&& !varList.containsKey(subsVar[0])) {
						varList.add(subsVar[0],subsVar);
					}
				}
			}
			subsVars = olapSvr.getSubstitutionVariables(); // now add global
															// vars
			for (String[] subsVar : subsVars) {
				if (!varList.containsKey(subsVar[0])) {
					varList.add(subsVar[0], subsVar);
				}
			}
			return varList.toArray(new String[varList.size()][]);
		} catch (EssException e) {
			GenericLogger.logStackTrace(e);
		} finally {
			varList.clear();
			logger.exiting();
		}
		return vars;
	}

	/**
	 * Cube-scoped variables only.
	 */
	public String[][] getVariables(String appName, String dbName) {
		return getVariables(appName, dbName, false);
	}

	/**
	 * Merges application-level and server-level custom definitions. When the server call fails the
	 * error is logged only for users whose role is administrator, and the result is null.
	 */
	public String[][] getCDM_CDF(IApplication application) {
		logger.entering();
		try {
			if (this.isConnected()) {
				IEssOlapApplication essApp = getEssApplication(application.getName());
				return merge(essApp.getCDM_CDF(), olapSvr.getCDM_CDF());
			}
		} catch (EssException e) {
			Integer role = getUserRole(application.getName(), "", user);
			if (role != null && role.equals(Roles.ESSBASE_ADMINISTRATOR_ROLE)) {
				GenericLogger.logStackTrace(e);
			}
		} finally {
			logger.exiting();
		}
		return null;
	}

	/**
	 * Application entries come first; a server entry is added only when its name is not yet
	 * present, so application definitions win. Entries with empty names and the two debug
	 * functions are left out of both.
	 */
	private static String[][] merge(String[][] appCdfCdm, String[][] serverCdfCdm){
		String cdfName=null;
		CHashList<String,String[]> list = new CHashList<String,String[]>();
		try {
			if (!Util.isEmpty(appCdfCdm)) {
				for (String[] appCdf : appCdfCdm) {
					cdfName =appCdf[0];
					if(!Util.isEmpty(cdfName) && !(cdfName.equalsIgnoreCase("@JDebug")||cdfName.equalsIgnoreCase("@JSendDebug")))
						list.add(cdfName, appCdf);
				}
			}
			if (!Util.isEmpty(serverCdfCdm)) {
				for (String[] serverCdf : serverCdfCdm) {
					cdfName =serverCdf[0];
					if(!Util.isEmpty(cdfName) && !list.containsKey(cdfName) && 					
							!(cdfName.equalsIgnoreCase("@JDebug")||cdfName.equalsIgnoreCase("@JSendDebug"))) 
						list.add(cdfName, serverCdf);
				}
			}
			return list.toArray(new String[list.size()][]);
		} finally {
			list.clear();
		}
	}

	/**
	 * A dimension without a plan type fails with runtime error 2260.
	 */
	protected IDatabase getDatabase(IDimension dimension) {
		IDatabase database = dimension.getPlanType();
		if (database == null) {
			throw new CalcRuntimeException(2260);
		}
		return database;
	}

	/**
	 * Builds only the parts still missing, so after a session-expired retry clears olapSvr it
	 * reuses the existing sign-on. On failure olapSvr is cleared so the next attempt starts a new
	 * server object, and the error text is passed to MessageManager before rethrowing.
	 */
	protected boolean connect() throws EssException {
		logger.entering();
		try {
			if (this.ess == null)
				this.ess = IEssbase.Home.create("11.1.2");	
			if(this.dom == null)
				this.dom = ess.signOn(this.user,this.token, true, null, "Embedded"); 
			if (this.olapSvr == null)
				this.olapSvr = dom.getOlapServer(this.server);
			if (!this.olapSvr.isConnected()) {
				this.olapSvr.connect();
			}
			if(japiSessions==null){
				japiSessions=new ConcurrentHashMap<JAPISession.JAPISessionKey, JAPISession>();	
			}
			return this.olapSvr.isConnected();
		} catch (EssException t) {
			this.olapSvr = null;
			MessageManager.addMessage(t.getMessage());
			throw t; //rethrow so the caller knows the connection failed
		} finally {
			logger.exiting();
		}
	}
	
	/**
	 * Requires ess to exist already. Signs off any current sign-on and replaces dom and olapSvr
	 * with a sign-on for the given credentials; cached sessions are left unchanged.
	 */
	protected void connect(String userName, String password)
			throws EssException {

		if (ess.isSignedOn()) {
			ess.signOff();
		}

		this.dom = ess.signOn(userName, password, false, null, "Embedded");
		this.olapSvr = dom.getOlapServer(this.server);
		if (!this.olapSvr.isConnected()) {
			this.olapSvr.connect();
		}
	}

	/**
	 * Has a side effect: when the shared server is not connected it calls connect(). A connection
	 * error is passed to MessageManager and rethrown rather than reported as false.
	 */
	public boolean isConnected() throws EssException {
		logger.entering();
		try {
			try {
				if (this.olapSvr != null && this.olapSvr.isConnected()) {
					return true;
				}
				connect();
				if (this.olapSvr == null || !this.olapSvr.isConnected())
					return false;
				return true;
			} catch (EssException e) {
				MessageManager.addMessage(e.getMessage());
				throw e;
			}
		} finally {
			logger.exiting();
		}
	}

	/**
	 * For each non-attribute dimension, reads the attribute dimensions associated with its root
	 * member and the dimension's UDAs from an outline opened for this call. A dimension without
	 * associations is skipped quietly. Any other failure ends the loop, keeps the values already
	 * set, and is logged only when the user is an administrator.
	 */
	protected void getAssociatedAttributes(IEssCube cube, CMDimension[] dimensions) {
		logger.entering();
		IEssCubeOutline outline = null;
		IEssDimension essDim = null;
		String dimName = null;
		try {
			try {
				outline = cube.openOutline(true, false, false);
				for (CMDimension dim : dimensions) {
					dimName = dim.getName();
					if (!dim.isAttributeDimension()) {
						try {
							IEssMember mbr = outline.findMember(dimName);
							IEssIterator atts = mbr.getAssociatedAttributes();
							if (!isEmpty(atts)) {
								String[] attrDims = new String[atts.getCount()];
								for (int j=0; j<attrDims.length; j++) {
									attrDims[j] = atts.getAt(j).toString();
								}
								dim.setAssociatedDims(attrDims);
							}
						} catch(EssException e) {
							// no associated attributes for this dimension
						}
						essDim = outline.findDimension(dimName);
						dim.setUDAs(convertUDA(essDim.getUDAs()));
					}
				}
			} finally {
				close(outline);
			}
		} catch (Throwable t) {
			try {
				Integer role = getUserRole(cube.getApplicationName(), cube.getName(), user);
				if (role != null && role.equals(Roles.ESSBASE_ADMINISTRATOR_ROLE)) {
					GenericLogger.logStackTrace(t);
				}
			} catch (Throwable t1) {
				// getUserRole can throw, ignore it
			}
		} finally {
			logger.exiting();
		}
	}
	
	private String getMemberSelectionString(String func, String memName) {
		return getMemberSelectionString(func, memName, null);
	}
	
	private String getMemberSelectionString(String func, String memName, String dimName) {
		StringBuilder b=StringBufferCache.getBuffer();
		try {
			if (Util.isEmpty(dimName))
				return b.append(func).append("(").append(Util.dQuoteString(memName)).append(")").toString();
			return b.append(func).append("(").append(Util.dQuoteString(dimName)).append(",").append(Util.dQuoteString(memName)).append(")").toString();
		} finally {
			StringBufferCache.releaseBuffer(b);
		}
	}
	
	/**
	 * The string is built before the buffer returns to the pool.
	 */
	private String getIntersectMemberSelectionString(String func, String value) {
		StringBuilder b=StringBufferCache.getBuffer();
		String s= b.append(LIST_FUNC).append("(")
				.append(func).append(")")
				.append(STR_AND).append(value).toString();
		StringBufferCache.releaseBuffer(b);
		return s;
	}
	
	/**
	 * Each UDA uses its text as both name and value.
	 */
	protected UDA[] convertUDA(String[] udas) {
		if(Util.isEmpty(udas))
			return UDA.EMPTY_ARRAY;
		UDA[] retUDA = new UDA[udas.length];
		for(int i=0; i < udas.length; i++) {
			retUDA[i] = new UDA(udas[i],udas[i]); //the name is used as the value too
		}
		return retUDA;
	}

	/**
	 * Writes the dimension's properties to standard output.
	 */
	void displayDimensionProperties(IEssDimension dim) throws EssException {
		System.out.println("\nDisplaying dimension properties...\n");
		System.out.println("Name: " + dim.getName());
		System.out.println("Description: " + dim.getDescription());
		System.out.println("Dimension number: " + dim.getDimensionNumber());
		System.out.println("Dimension storage type: " + dim.getStorageType());
		System.out.println("Dimension tag: " + dim.getTag());
		System.out.println("Declared size: " + dim.getDeclaredSize());
		System.out.println("Actual size: " + dim.getActualSize());
		System.out.println("Attribute dimension data type: "
				+ dim.getAttributeDimensionDataType());
	}

	/**
	 * Null-safe and silent; returning null lets a caller write mbrSel = close(mbrSel).
	 */
	IEssMemberSelection close(IEssMemberSelection mbrSel) {
		try {
			if (mbrSel != null) {
				mbrSel.close();
			}
		} catch (Throwable t) {
		}
		return null;
	}
	
	/**
	 * Closes the outline only when it is still open; failures are ignored.
	 */
	IEssCubeOutline close(IEssCubeOutline otl) {
		try {
			if (otl != null&& otl.isOpen()) {
				otl.close();
			}
		} catch (Throwable t) {
		}
		return null;
	}
	
	/**
	 * Each selection is opened under a new counter value, so nested selections on the same cube,
	 * as in createMembers, have distinct names.
	 */
	IEssMemberSelection openMemberSelection(IEssCube cube) throws EssException {
		String key=String.valueOf(++mbrSelCount);
		IEssMemberSelection selection= cube.openMemberSelection(key);
		return selection;
	}
	
	/**
	 * The alias is read from the cube's current alias table. The unique-name alias is set only
	 * when the database names such a table and the alias is non-empty, and a failure there is
	 * ignored. The descendant count starts at 0 for callers to fill in. Storage is copied only
	 * when setStorage is true.
	 */
	protected CMMember createMember(IDatabase database,IEssMember essMember, IEssCube cube,  boolean setStorage)
			throws EssException {
		logger.entering();
		try {
			CMMember cmMember = new CMMember();
			cmMember.setName(essMember.getName());
			cmMember.setId(String.valueOf(essMember.getMemberNumber()));
			cmMember.setAlias(essMember.getAlias(cube.getAliasTableName()));
			cmMember.setDepth(essMember.getGenerationNumber());
			cmMember.setDimensionName(essMember.getDimensionName());
			cmMember.setDimensionId(essMember.getDimensionNumber());
			cmMember.setChildrenCount(essMember.getChildCount());
			cmMember.setUniqueName(essMember.getUniqueName());
			
			String unqAliasTable = database.getUniqueNameAliasTable();
			if(unqAliasTable!=null) {
				try {
					String alias = essMember.getAlias(unqAliasTable);
					if(alias!=null && !alias.isEmpty())
						cmMember.setUniqueNameAlias(alias);
				} catch(Throwable t) {
					//ignore
				}
			}
			cmMember.setDisplayText(essMember.getDescription());
			cmMember.setParentName(essMember.getParentMemberName());
			cmMember.setIsFormula(essMember.getFormula() != null);
			cmMember.setDescendantCount(0);
			cmMember.setProvider(this);
			if (setStorage) {
				setStorageString(cmMember, essMember);
			}
			return cmMember;
		} finally {
			logger.exiting();
		}
	}

	public ProviderKey getKey() {
		return new ProviderKey(
				user, 
				EssbaseProvider.class.getName(), 
				url, 
				(prodContext != null ? prodContext.getName() : null));
	}
	
	
	/**
	 * checks for the error code with existing login session expired
	 * 
	 * @param e
	 * @return
	 */
	private boolean isSessionExpired(EssException e) {
		// Native codes 1051021 and 10061 are the two that make getApplications and
		// getEssApplication reconnect and retry.
		int code = e.getNativeCode();
		return code == 1051021 || code == 10061;
	}

	/**
	 * sets excluded status for dimensions in the passed in list
	 * 
	 * @param dimensions
	 * @param ignoreClasses
	 * @return
	 */
	private IDimension[] setExcluded(IDimension[] dimensions,
			String[] ignoreClasses) {
		// Marks a dimension excluded when its class is in ignoreClasses; a dimension already
		// excluded stays excluded. The same array is returned, unchanged when either input is
		// empty.
		if (Util.isEmpty(ignoreClasses) || Util.isEmpty(dimensions)) {
			return dimensions;
		}
		CHashMap<String,String> map = new CHashMap<String,String>();
		for (String dimensionClass : ignoreClasses) {
			map.put(dimensionClass, dimensionClass);
		}
		try{
			for (IDimension dimension : dimensions) {
				if (map.get(dimension.getDimensionClass()) != null) {
					dimension.setExcluded(true);
				}
			}
		} finally {
			map.clear();
		}	
		return dimensions;
	}
	/**
	 * A member without a dimension fails with runtime error 2258.
	 */
	protected JAPISession getSession(IMember  member)
			throws EssException {
		IDimension dimension = member.getDimension();
		if(dimension == null)
			throw new CalcRuntimeException(2258);
		return getSession(dimension);
	}
	
	protected JAPISession getSession(IDimension dimension)
			throws EssException {
		return getSession(dimension.getApplication().getName(),
				dimension.getPlanType().getName());
	}

	protected JAPISession getSession(IDatabase database)
			throws EssException {
		return getSession(database.getApplication().getName(), database.getName());
	}

	/**
	 * Returns the cached session for the application/cube pair, creating and caching one on first
	 * use. Each call refreshes the session's time stamp.
	 */
	private JAPISession getSession(String application, String cube)
			throws EssException {
		logger.entering();
		try {
			JAPISession.JAPISessionKey key = JAPISession.getKey(application, cube);
			JAPISession sess = japiSessions.get(key);
			if (sess == null) {
				sess = getNewOlapSession(application, cube);
				japiSessions.put(key, sess);
			}
			sess.timeStamp();
			return sess;
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Each session signs on separately with its own IEssbase instance and server connection,
	 * independent of the shared olapSvr chain, and keeps a reference to this provider.
	 */
	public JAPISession getNewOlapSession(String application, String cube)
			throws EssException {
		logger.entering();
		try {
			IEssbase ess = IEssbase.Home.create("11.1.2");
			IEssDomain dom = null;
			IEssOlapServer olapSvr = null;
			dom = ess.signOn(this.user, this.token, true, null, EMBEDDED);
			olapSvr = dom.getOlapServer(this.server);
			olapSvr.connect();
			return new JAPISession(this,ess, dom, olapSvr, application, cube);
		} finally {
			logger.exiting();
		}
	}

	/**
	 * expires the cached japi session of the given application and database
	 * 
	 * @param applicationName
	 * @param databaseName
	 * @throws Exception
	 */
	public void removeSession(String applicationName, String databaseName)
			throws Exception {
		// getSession creates a session first when none is cached, and that session is then marked
		// expired.
		logger.entering();
		try {
			getSession(applicationName, databaseName).expired();
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Each session is removed and disconnected on its own, so one failure does not keep the others
	 * open, and the map is emptied afterwards.
	 */
	private void clearJAPISessions() {
		logger.entering();
		try {
			if (japiSessions != null) {
				for (Iterator<JAPISession> it = this.japiSessions.values().iterator(); it
						.hasNext();) {
					try {
						JAPISession session = it.next();
						if (session != null) {
							session.remove();
							session.disconnect();
						}
					} catch (Throwable t) {
						// ignore
					}
				}
				this.japiSessions.clear();
			}
		} finally {
			logger.exiting();
		}
	}
	
	/**
	 * Uses message level 3.
	 */
	public void calculate(String application,
			String database,
			String calcScript,
			boolean forValidation,
			IStatusMonitor monitor) throws Exception {
		calculate(application,database,calcScript,forValidation,monitor,3);
	}

	public void calculate(String application,
			String database,
			String calcScript,
			boolean forValidation) throws Exception {
		calculate(application,database,calcScript,forValidation,null,3);
	}

	/**
	 * Wraps the monitor and level in a CustomCalcMessageHandler for the duration of the
	 * calculation.
	 */
	public void calculate(String application,
			        String database,
			        String calcScript, 
					boolean forValidation,
					IStatusMonitor monitor,
					int messageLevel) throws Exception {
		IEssCustomMessageHandler msgHandler = new CustomCalcMessageHandler(monitor,messageLevel);
		calculate(application,database,calcScript,forValidation,msgHandler,true);
	}

	/**
	 * The session's previous message handler is saved and put back in finally before the cube is
	 * released. The script text is written through FileUtils.writeFile with the DEBUG_DIR key
	 * before it runs. Errors from the calculation reach the caller.
	 */
	public void calculate(String application,
	        String database,
	        String calcScript, 
			boolean forValidation,
			IEssCustomMessageHandler handler,boolean clearHandler) throws Exception {
		IEssCube cube = null;
		JAPISession session = null;
		IEssCustomMessageHandler curHandler = null;
		logger.entering();
		try {
			session = getSession(application, database);
			cube = session.getCube();
			curHandler = session.setMessageHandler(handler); 
			FileUtils.writeFile(
					"DEBUG_DIR", "calcscript", calcScript,".csc"); 
			cube.calculate(calcScript, forValidation);
		} finally {
			if(session != null) {
				session.setMessageHandler(curHandler);
				session.releaseCube(cube);
			}
			logger.exiting();
		}	
	}

	private boolean isEmpty(IEssIterator mbrs) throws EssException {
		return (mbrs == null || mbrs.getCount() == 0);
	}	

	/**
	 * Looks up memberName, a dimension name when called from createDimensions, and maps its share
	 * option; null means no such member.
	 */
	private String getStorage(IEssCube cube, String memberName)
			throws EssException {
		IEssMemberSelection mbrSel = null;
		logger.entering();
		try {
			mbrSel = openMemberSelection(cube);
			String mbrSelection = getMemberSelectionString(mbrSelectionMember,memberName);
			mbrSel.executeQuery(fldSelectionMbrAll, mbrSelection);
			IEssIterator iter = mbrSel.getMembers();
			if (isEmpty(iter)) {
				return null;
			}
			IEssMember member = (IEssMember) iter.getAt(0);
			return getStorageString(member.getShareOption());
		} finally {
			close(mbrSel);
			logger.exiting();
		}
	}

	public void executeCustomCalc(IDatabase database, String pov,
			String script, String target, String debitMem, String credMem,
			String offset, String srcReg, boolean validate) {
		executeCustomCalc(database, pov, script, target, debitMem, credMem,
				offset, srcReg, validate, null, true);
	}

	/**
	 * A null database returns without doing anything. A handler created here is always cleared
	 * afterwards; a caller's handler is cleared only when clearMsgHandler is true. Every failure
	 * surfaces as ValidationException.
	 */
	public void executeCustomCalc(IDatabase database, String pov,
			String script, String target, String debitMem, String credMem,
			String offset, String srcReg, boolean validate,
			CustomCalcMessageHandler errorHandler,boolean clearMsgHandler) {
		logger.entering();
		IEssCustomMessageHandler curHandler = null;
		JAPISession session=null;
		IEssCube cube=null;		
		try {	
			if (database == null) {
				return;
			}
			session=getSession(database);
			cube = session.getCube();
			IEssPerformCustomCalc customCalc = cube
					.getPerformCustomCalcInstance();
			customCalc.setPOV(pov);
			customCalc.setScript(script);
			customCalc.setTarget(target);
			customCalc.setDebitMember(debitMem);
			customCalc.setCreditMember(credMem);
			customCalc.setOffset(offset);
			customCalc.setSourceRegion(srcReg);
			// Group id 0 is set on every call.
			customCalc.setGroupID(0L);
			String contents = null;
			// The parameters are written to a text file only when the DEBUG_DIR property is
			// configured.
			if(ConfigurationManager.getProperty("DEBUG_DIR") != null) {
				contents = Util.arryToString(new Object[] {pov,script,target,debitMem,credMem,offset,srcReg});
				FileUtils.writeFile(
						"DEBUG_DIR", "Essbase", contents, ".txt");
			}	
			if (logger.isArgumentEnabled()) {
				logger.logFunctionParams(new Object[] { pov, script, target,
						debitMem, credMem, offset, srcReg });
			}
			// hasErrors starts true, so a failure before the handler is consulted reports code 1.
			boolean succ=false,hasErrors=true;
			try {
				if(errorHandler == null) {
					errorHandler = new CustomCalcMessageHandler();
					clearMsgHandler=true;
				}
				curHandler = session.setMessageHandler(errorHandler);
				List<?> errors = ArrayListCache.getArrayList();
				try {
					succ=customCalc.performCustomCalc(validate, errors);
					hasErrors=errorHandler.hasErrors();
					if (!succ && hasErrors) {
						String errorMsg = errorHandler.toString();
						if (!Util.isEmpty(errorMsg))
							throw new ValidationException(errorMsg);
					}
				} finally {
					ArrayListCache.releaseList(errors);
				}
			} catch (Throwable t) {
                // Errors from the calc are rewrapped here, including the ValidationException built
                // from the handler text just above: code 1 when the handler reported errors, 2
                // when it did not.
                throw new ValidationException(t.getMessage(),false,hasErrors ? 1 : 2);
			}
		} catch(ValidationException e) {
			throw e;
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			throw new ValidationException(t.getMessage());
		} finally {
			if(errorHandler != null && clearMsgHandler) {
				errorHandler.clear();
			}
			if (session != null) {
				try {
				   	session.setMessageHandler(curHandler);
				   } catch(Throwable t) {}
				session.releaseCube(cube);
			}
			logger.exiting();
		}
	}

	public void executeAllocation(IDatabase database, String pov, String amount,
			String amountContext,String amountTimeSpan,String target,String targetTimeSpan,
				long targetTimeSpanOption,String offset,String debitMember,
				String creditMember,String range,String excludedRange,String basis,
				String basisTimeSpan, long basisTimeSpanOption, long allocationMethod,
				long spreadSkipOptions,long zeroAmountOptions,long zeroBasisOptions,
				long negativeBasisOptions,long roundMethod,String roundDigits,
				String roundToLocation, boolean validate) {
		executeAllocation(database,pov,amount,
				  amountContext,amountTimeSpan,target,targetTimeSpan,
				targetTimeSpanOption, offset, debitMember, creditMember, 
				range, excludedRange, basis, basisTimeSpan, basisTimeSpanOption, 
				allocationMethod, spreadSkipOptions, zeroAmountOptions, 
				zeroBasisOptions, negativeBasisOptions, roundMethod, roundDigits, 
				roundToLocation, validate,null,true);
	}
	
	/**
	 * A null database or a failed connection returns silently. Numeric options below zero are not
	 * passed to the allocation and keep whatever the allocation instance holds, while string
	 * options are always set. Errors follow the executeCustomCalc scheme: handler text when the
	 * allocation fails with errors, and rewrapped ValidationException codes 1 or 2.
	 */
	public void executeAllocation(IDatabase database, String pov, String amount,
			String amountContext,String amountTimeSpan,String target,String targetTimeSpan,
				long targetTimeSpanOption,String offset,String debitMember,
				String creditMember,String range,String excludedRange,String basis,
				String basisTimeSpan, long basisTimeSpanOption, long allocationMethod,
				long spreadSkipOptions,long zeroAmountOptions,long zeroBasisOptions,
				long negativeBasisOptions,long roundMethod,String roundDigits,
				String roundToLocation, boolean validate,
				CustomCalcMessageHandler errorHandler, boolean clearMsgHandler) {
		logger.entering();
		IEssCustomMessageHandler curHandler = null;
		IEssCube cube=null;
		JAPISession session = null;
		try {
			if (database == null) {
				return;
			}
			if (!isConnected()) {
				return;
			}
			session=getSession(database);
			cube = session.getCube();
			IEssPerformAllocation performAlloc =cube.getPerformAllocationInstance();
			performAlloc.setPOV(pov);
			performAlloc.setAmount(amount);
			performAlloc.setAmountContext(amountContext);
			performAlloc.setAmountTimeSpan(amountTimeSpan);
			performAlloc.setTarget(target);
			performAlloc.setTargetTimeSpan(targetTimeSpan);
			if(targetTimeSpanOption >=0 )				
				performAlloc.setTargetTimeSpanOption(targetTimeSpanOption);
			performAlloc.setOffset(offset);
			performAlloc.setDebitMember(debitMember);
			performAlloc.setCreditMember(creditMember);
			performAlloc.setRange(range);
			performAlloc.setExcludedRange(excludedRange);
			performAlloc.setBasis(basis);
			performAlloc.setBasisTimeSpan(basisTimeSpan);
			if(basisTimeSpanOption >=0 )	
				performAlloc.setBasisTimeSpanOption(basisTimeSpanOption);
			if(allocationMethod >=0 )	
				performAlloc.setAllocationMethod(allocationMethod);
			if(spreadSkipOptions >=0 )	
				performAlloc.setSpreadSkipOption(spreadSkipOptions);
			if(zeroAmountOptions >=0 )	
				performAlloc.setZeroAmountOption(zeroAmountOptions);
			if(zeroBasisOptions >=0 )	
				performAlloc.setZeroBasisOption(zeroBasisOptions);
			if(negativeBasisOptions >=0 )	
				performAlloc.setNegativeBasisOption(negativeBasisOptions);
			if(roundMethod >=0 )	
				performAlloc.setRoundMethod(roundMethod);
			performAlloc.setRoundDigits(roundDigits);
			performAlloc.setRoundToLocation(roundToLocation);
			performAlloc.setGroupID(0L);
			String contents = null;
			// hasErrors starts true, so an exception before the handler is consulted is reported
			// with code 1.
			boolean succ=false,hasErrors=true;
			if(ConfigurationManager.getProperty("DEBUG_DIR") != null) {
				contents = Util.arryToString(
						new Object[] {pov,amount,amountContext,amountTimeSpan,
			  target,targetTimeSpan,String.valueOf(targetTimeSpanOption),offset,
			  debitMember,creditMember,range,excludedRange,basis,basisTimeSpan,
			  String.valueOf(basisTimeSpanOption),
			  String.valueOf(allocationMethod),String.valueOf(spreadSkipOptions),
			  String.valueOf(zeroAmountOptions),String.valueOf(zeroBasisOptions),
			  String.valueOf(negativeBasisOptions),String.valueOf(roundMethod),
			  roundDigits,roundToLocation});
				FileUtils.writeFile(
						"DEBUG_DIR", "Essbase", contents, ".txt");
			}
			if (logger.isArgumentEnabled()) {
				logger.logFunctionParams(new Object[] { pov,amount,amountContext,
						  amountTimeSpan,target,targetTimeSpan,String.valueOf(targetTimeSpanOption),offset,
					 debitMember,creditMember,range,excludedRange,basis,basisTimeSpan,
						 String.valueOf(basisTimeSpanOption),
						 String.valueOf(allocationMethod),String.valueOf(spreadSkipOptions),
						 String.valueOf(zeroAmountOptions),String.valueOf(zeroBasisOptions),
						 String.valueOf(negativeBasisOptions),String.valueOf(roundMethod),
						 roundDigits,roundToLocation});
			}
			try {
				if(errorHandler == null) {
					errorHandler = new CustomCalcMessageHandler();
					clearMsgHandler=true;
				}
				curHandler = session.setMessageHandler(errorHandler);
				List<?> errors = ArrayListCache.getArrayList();
				try {
					succ=performAlloc.performAllocation(validate, errors);
					hasErrors=errorHandler.hasErrors();
					if (!succ && hasErrors) {
						String errorMsg = errorHandler.toString();
						if (!Util.isEmpty(errorMsg))
							throw new ValidationException(errorMsg);
					}
				} finally {
					ArrayListCache.releaseList(errors);
				}
			} catch (Throwable t) {
                throw new ValidationException(t.getMessage(),false,hasErrors ? 1 : 2);
			}
		} catch(ValidationException e) {
			throw e;
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			throw new ValidationException(t.getMessage());
		} finally {
			if(errorHandler != null && clearMsgHandler) {
				errorHandler.clear();
			}
			if (session != null) {
				// a failure while restoring the handler must not keep the cube from being released
				try {
					session.setMessageHandler(curHandler);
				} catch (Throwable t) {
				}
				session.releaseCube(cube);
			}
			logger.exiting();
		}
	}
	
	public void setCalcMgrContext() {
		this.isCalcMgrContext=true;
	}
	
	public boolean isDebugCDFExists() {
		return cdfRegistered!=null && cdfRegistered;
	} 
	
	private void setStorageString(IMember member, IEssMember essMember)
			throws EssException {
		if (essMember == null || member == null) {
			return;
		}
		String storage = getStorageString(essMember.getShareOption());
		if (storage != null) {
			member.setStorage(storage);
		}
	}
	
	/**
	 * 0 maps to "StoreData", 1 to "NeverShare", 2 to "LabelOnly", 4 to "DynamicCalcAndStore" and 5
	 * to "DynamicCalc"; 3 and any other value fall to the default.
	 */
	private String getStorageString(IEssMember.EEssShareOption option)
			throws EssException {
		switch (option.intValue()) {
		case 0:
			return "StoreData";
		case 1:
			return "NeverShare";
		case 2:
			return "LabelOnly";
		case 4:
			return "DynamicCalcAndStore";
		case 5:
			return "DynamicCalc";
		default:
			return "NeverShare"; // other options are mapped as never share
		}
	}
	
	/**
	 * Returns null outside calc-manager mode or without a connection. Otherwise it runs once per
	 * class loader: it deletes earlier definitions, then creates every CalcMgrCDF on the server.
	 * cdfRegistered is set to true before the loop, and the first failure sets it to false and
	 * stops, leaving functions already created in place.
	 */
	public Boolean registerDebugCDF() throws EssException {
		logger.entering();
		String javaSpec,spec,comment,cdfName;
		try {
			if (!this.isCalcMgrContext) {
				return null;
			}
			if(cdfRegistered!=null) {
				return cdfRegistered;
			}
			if (!this.isConnected()) {
				return null;
			}
			deleteOldCDF();
			cdfRegistered=true;
			CalcMgrCDF[] cdfs = CalcMgrCDF.getCDFs();
			for (int k=0;k<cdfs.length;k++){
				cdfName = cdfs[k].getName();
				javaSpec = cdfs[k].getJavaSpec();
				spec = cdfs[k].getCdfSpec();
				comment = cdfs[k].getComment();			
				try {
					this.olapSvr.createCDF(cdfName, javaSpec, 4096, spec,	comment);
				} catch(EssException e ) {
					cdfRegistered=false;					
					break;
				} catch(Throwable t) {
					cdfRegistered=false;
					break;
				}
			}
			return cdfRegistered;
		} finally {
			logger.exiting();
		}
	}
	
	/**
	 * Runs entirely in the script parser with the current locale; no server call is made.
	 */
	public OptimizerWarnings generateOptmizationMessages(ICellFixer resolver, String script) throws Exception {
		logger.entering();
		try {
			  CalcScriptParseHelper helper=new CalcScriptParseHelper();
			  return helper.getOptimizerWarnings(resolver, script,ResourceUtils.getLocale(),true);
		}finally {
			logger.exiting();
		}
	}
	
	/**
	 * Opens and later closes its own MaxL session when none is passed; a passed session stays
	 * open. An EssException is returned as a result with status false and the exception's
	 * localized message instead of being thrown.
	 */
	public CMMaxlResultSet executeMaxl(String maxl, IEssMaxlSession mSession) throws Exception {
		boolean closeSession =false;
		CMMaxlResultSet crs = new CMMaxlResultSet(maxl);
		logger.entering();
		try {
			if (!this.isConnected()) {
				return crs;
			}
			if (mSession == null) {
				mSession = this.olapSvr.openMaxlSession(this.server);
				closeSession = true;
			}
			boolean status = mSession.execute(maxl);
			crs.setStatus(status);
			crs.setResultSet(mSession.getResultSet());
		}catch (EssException e) {
			crs.setStatus(false);
			String msg= e.getLocalizedMessage();
			crs.setMsg(msg);
			return crs;
		} 
		finally {
			if (closeSession) {
				mSession.close();
			}
			logger.exiting();
		}
		return crs;
	}
	
	/**
	 * Runs every statement, trimmed, on one shared MaxL session, which is closed at the end.
	 * Because the single-statement overload turns EssException into a failed result, a failing
	 * statement does not stop the ones after it. No connection gives an empty array.
	 */
	public CMMaxlResultSet[] executeMaxl(String[] stmts, int errorOpt) throws Exception {
		List<CMMaxlResultSet> rs = ArrayListCache.getArrayList();
		IEssMaxlSession	mSession=null;
		CMMaxlResultSet[] result = CMMaxlResultSet.EMPTY_ARRAY;
		logger.entering();
		try {
			if (!this.isConnected()) {
				return result;
			}
			mSession = this.olapSvr.openMaxlSession(this.server);
			for(int i=0; i < stmts.length; i++) {
				CMMaxlResultSet crs = executeMaxl(stmts[i].trim(), mSession);	
				rs.add(crs);
			}
			result = rs.toArray(new CMMaxlResultSet[rs.size()]);
		} finally {
			ArrayListCache.releaseList(rs);
			if(null != mSession) {
				mSession.close();
			}
			logger.exiting();
		}
		return result;
	}
	
	/**
	 * The caller owns the returned session and must close it.
	 */
	public IEssMaxlSession getMaxlSession() throws Exception {
		return this.olapSvr.openMaxlSession(MAXL_SESSION_ID);	
	}
	
    public void setProductContext(IProductSessionContext prodContext) {
        this.prodContext = prodContext;
    }
    
    /**
     * Copies file object type 2048 into a new temporary file and returns its absolute path. The
     * caller is responsible for the file afterwards. If anything fails, the original filename is
     * returned instead, so callers cannot tell the two cases apart by the return type.
     */
    public String getOlapObject(String application, String database, String filename) throws Exception {
		IEssCube cube=null;
		JAPISession session = null;
		logger.entering();
		try {
			session = getSession(application, database);
			cube=session.getCube();
			File clientFile = File.createTempFile("CMexp", ".txt");
			cube.copyOlapFileObjectFromServer(2048, filename, clientFile.getAbsolutePath(),false);
			return clientFile.getAbsolutePath();
		} catch(Throwable t) {
			return filename;
		} finally {
			if(session != null)
				session.releaseCube(cube);
			logger.exiting();
		}
	}
    
    /**
     * Errors from the delete propagate; the cube is still released.
     */
    public void deleteOlapObject(String application, String database, String filename) throws Exception {
        IEssCube cube=null;
        JAPISession session = null;
        logger.entering();
        try {
            session = getSession(application, database);
            cube=session.getCube();
            cube.deleteOlapFileObject(2048, filename);
        } finally {
            if(session != null)
                session.releaseCube(cube);
            logger.exiting();
        }
    }
	
	private void deleteOldCDF() {
		try {
			String name;
			String[][] cdfs = this.olapSvr.getCDM_CDF();
			for (String[] cdf : cdfs) {
				if (cdf[3].equalsIgnoreCase("cdf")) {
					name = cdf[0];
					if (name.startsWith("@CalcMgr") || name.equals("@JDebug") || name.equals("@JSendDebug")) {
						olapSvr.deleteCDF(name);
					}
				}
			}
			IEssIterator iterator = olapSvr.getApplications();
			IEssOlapApplication essApp;
			for (int i=0;i< iterator.getCount();i++) {
				essApp =(IEssOlapApplication)iterator.getAt(i);
				cdfs = essApp.getCDM_CDF();
				for (String[] cdf : cdfs) {
					if (cdf[3].equalsIgnoreCase("cdf")) {
						name = cdf[0];
						if (name.startsWith("@CalcMgr") || name.equals("@JDebug") || name.equals("@JSendDebug")) {
							essApp.deleteCDF(name);
						}
					}
				}
			}
		} catch(Throwable t) {			
		}
	}
}
