/*
 * Adapts a dimension-server web service to the MetadataService interface, turning remote
 * applications, plan types, dimensions and members into the CM metadata objects used elsewhere. A
 * static, one-time Initialize step reads the server URL, which the DIMSERVER_URL setting may
 * override, and registers a single Server in a Cluster. Each instance then opens its own session
 * lazily through getService and keeps the session id, master library and service until release
 * clears them. Public lookups call getService, fetch raw web-service types, optionally dump them
 * as XML when DEBUG_DIR is set, and convert them with the create* helpers. Further property
 * queries fill in aliases, density, order and flags, with plan-type-specific property names taken
 * from the static planTypeMap and indexed by the *_PROP constants.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.awb.web.common.DimensionServiceException;
import com.brinera.awb.web.dimeditor.PlanTypeInfo;
import com.brinera.awb.web.repository.FileRepository;
import com.brinera.awb.webservice.datatypes.Application;
import com.brinera.awb.webservice.datatypes.ApplicationType;
import com.brinera.awb.webservice.datatypes.Dimension;
import com.brinera.awb.webservice.datatypes.DimensionAssociation;
import com.brinera.awb.webservice.datatypes.Library;
import com.brinera.awb.webservice.datatypes.Member;
import com.brinera.awb.webservice.datatypes.PropertyValue;
import com.brinera.awb.webservice.util.ConnectionManager;
import com.brinera.bpm.webservice.util.Cluster;
import com.brinera.bpm.webservice.util.Server;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.CMDatabase;
import com.brinera.calcmgr.metadata.CMDimension;
import com.brinera.calcmgr.metadata.CMDimensions;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.MetadataService;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.metadata.UDA;
import com.brinera.calcmgr.net.HttpClientMessage;
import com.brinera.calcmgr.provider.WSLogon;
import com.brinera.calcmgr.provider.hfm.HFMApplication;
import com.brinera.calcmgr.provider.planning.PlanningApplication;
import com.brinera.calcmgr.xml.ObjectToXML;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DimensionServerService
  implements MetadataService, Serializable
{
  static final long serialVersionUID = 6553370395255648772L;
  protected static CalcMgrLogger logger = CalcMgrLogger.getLogger(DimensionServerService.class.getName());
  private static final String DEBUGFILE_PREFIX = "EPMA_";
  /**
   * The one Server registered with the connection cluster during Initialize; every instance shares
   * it and uses it to build each BaseService and FileRepository.
   */
  private static Server server = null;
  private static Cluster controller = null;
  /**
   * Set only after a non-empty server URL has been registered; while it is false, getService opens
   * no session and Initialize tries again on the next construction.
   */
  private static boolean initialized = false;
  /**
   * Base URL of the dimension server, read from the registry and possibly rewritten by adjustURL;
   * it is also stamped on every created application as its provider URL.
   */
  protected static String dimServerURL;
  /**
   * Token obtained for a configured DIMSERVER_URL; when set, getToken prefers it over the
   * per-instance token.
   */
  protected static String dimServerToken;
  /**
   * Id of this instance's open session; null means no session has been opened yet or release
   * closed it, so the next getService opens a new one.
   */
  private String sessionId;
  private String token;
  private String epmaURL;
  /**
   * Master library fetched right after the session opens; its id scopes enumApplications.
   */
  private Library masterLibrary = null;

  /**
   * Transient, so it is not serialized; getService rebuilds it when it opens a session.
   */
  private transient BaseService service = null;

  /**
   * Created lazily by getDeployedUrl with the session id current at that moment, and dropped by
   * release.
   */
  private transient FileRepository fileRepository = null;
  private static final String USEFORCURRENCY = "UseForCurrency";
  private static final String DIMENSION_ALIAS = "DimensionAlias";
  private static final String SMARTLIST_VALUE_PROP = "ItemValue";
  private static final String DIMENSION_SHORT_NAME = "ShortName";
  private static final String ATTR_DATA_TYPE = "AttributeDataType";
  private static final String DIM_DATA_STORAGE = "DimDataStorage";
  private static final String DENSE = "dense";
  private static final String SPARSE = "sparse";
  private static final String UDA_DIMCLASS = "UDA";
  private static final String ATTRIBUTE_DIMCLASS = "Attribute";
  private static final String SMARTLIST_DIMCLASS = "SmartList";
  private static final String OBP_PROPERTY = "OrgByPeriodApplication";
  private static final String ATTR_DATA_BOOLEAN = "Boolean";
  private static final String ATTR_DATA_TEXT = "Text";
  private static final String ATTR_DATA_NUMERIC = "Numeric";
  private static final String ATTR_DATA_DATE = "Date";
  private static final String DATASTORAGE_PROP = "DataStorage";
  private static final String DIMSERVER = "DimServer";
  private static final String VALIDATED_MEMBERS_JSONKEY = "validatedMembers";
  private static final String INVALID_MEMBERS_JSONKEY = "invalidMembers";
  /**
   * Properties requested for each plan-type dimension. Slots 1 and 2 are blank placeholders that
   * setPlanningDimensionProperties overwrites with the plan type's density and performance-order
   * property names before each request; the array is static, so the names from the most recent
   * call stay in it.
   */
  private static String[] PLANNING_DIM_PROPERTIES =
    { "DimensionAlias", "", "", "DimDataStorage", "AttributeDataType" };

  /**
   * Properties requested for every HFM dimension; setHFMDimensionProperties falls back to the
   * alias alone when this request yields null.
   */
  private static String[] HFM_DIM_PROPERTIES = { "DimensionAlias", "UseForCurrency", "ShortName" };

  /**
   * Maps a plan-type id to its six property names, indexed by the *_PROP constants below; filled
   * once in the static block.
   */
  private static HashMap<String, String[]> planTypeMap = new HashMap<>();

  /**
   * Positions within each planTypeMap array; for example the Plan1 entry holds DimValidForPlan1 at
   * DIM_VALID_PROP (5) and MemberValidForPlan1 at MEMBER_VALID_PROP (1).
   */
  private static int DIM_DENSITY_PROP = 0;
  private static int MEMBER_VALID_PROP = 1;
  private static int DIM_PREFORDER_PROP = 2;
  private static int RATES_DENSITY_PROP = 3;
  private static int RATES_PREFORDER_PROP = 4;
  private static int DIM_VALID_PROP = 5;
  /**
   * Application type names added to the enumeration outside the calc manager context; EssbaseBSO
   * also serves as the lock object in Initialize.
   */
  private static String EssbaseBSO = "Essbase (BSO)";
  private static String EssbaseASO = "Essbase (ASO)";

  static {
    // Every entry lists its names in the order of the index constants: density, member validity,
    // performance order, rates density, rates performance order, dimension validity.
    planTypeMap.put("Plan1", new String[] { "Plan1Density", 
      "MemberValidForPlan1", "Plan1PerfOrder", "RatesPlan1Density", 
      "RatesPlan1PerfOrder", "DimValidForPlan1" });

    planTypeMap.put("Plan2", new String[] { "Plan2Density", 
      "MemberValidForPlan2", "Plan2PerfOrder", "RatesPlan2Density", 
      "RatesPlan2PerfOrder", "DimValidForPlan2" });

    planTypeMap.put("Plan3", new String[] { "Plan3Density", 
      "MemberValidForPlan3", "Plan3PerfOrder", "RatesPlan3Density", 
      "RatesPlan3PerfOrder", "DimValidForPlan3" });

    planTypeMap.put("Workforce", new String[] { "WorkforceDensity", 
      "MemberValidForWorkforce", "WorkforcePerfOrder", "RatesWorkforceDensity", 
      "RatesWorkforcePerfOrder", "DimValidForWorkforce" });

    planTypeMap.put("Capex", new String[] { "CapexDensity", 
      "MemberValidForCapex", "CapexPerfOrder", "RatesCapexDensity", 
      "RatesCapexPerfOrder", "DimValidForCapex" });

    planTypeMap.put("Project", new String[] { "ProjectDensity", 
      "MemberValidForProject", "ProjectPerfOrder", 
      "RatesProjectDensity", "RatesProjectPerfOrder", 
      "DimValidForProject" });
  }

  /**
   * Keeps the caller's token and base URL, then runs the shared static initialization; no session
   * is opened until getService is first called.
   */
  DimensionServerService(String token, String url)
  {
    this.token = token;
    this.epmaURL = url;

    Initialize();
  }

  /**
   * Performs one-time, process-wide setup of the server cluster. Failures are logged and
   * swallowed, so construction never throws from here; an empty registry URL leaves initialized
   * false, so a later construction retries.
   */
  static void Initialize()
  {
    logger.entering();

    // Guards the initialized check and the static assignments, so concurrent constructors register
    // the server only once.
    synchronized (EssbaseBSO) {
      try {
        if (!initialized) {
          dimServerURL = RegistryManager.getInstance().getDimensionServerUrl();

          // With no URL configured nothing is registered; getService later reports this case by
          // adding message 2237.
          if (!Util.isEmpty(dimServerURL)) {
            // adjustURL may replace dimServerURL before the Server is built from it, so it must
            // run first.
            adjustURL();
            controller = new Cluster();
            controller.addServer(server = new Server("DimServer", dimServerURL));
            ConnectionManager.getInstance().initialize(controller);

            // Set last, so an exception in any earlier step leaves initialization to be retried.
            initialized = true;
          }
        }
      }
      catch (Throwable t) {
        logger.logStackTrace(t);
      }
      finally {
        logger.exiting();
      }
    }
  }

  // A configured DIMSERVER_URL overrides the registry URL and may supply its own token.
  private static void adjustURL() {
    // Without this setting the registry URL and the instance token stay in effect.
    String url = ConfigurationManager.getProperty("DIMSERVER_URL");
    if (url == null) {
      return;
    }
    try
    {
      // A failed token lookup is ignored; the URL is still rewritten below.
      String userToken = WSLogon.getToken(url);
      if ((userToken != null) && (!userToken.isEmpty()))
        dimServerToken = userToken;
    }
    catch (Exception e) {
    }
    try {
      // If parsing fails, the catch below leaves dimServerURL at the registry value.
      URL netUrl = new URL(url);

      String protocol = netUrl.getProtocol();
      String host = netUrl.getHost();
      int port = netUrl.getPort() != -1 ? netUrl.getPort() : netUrl.getDefaultPort();
      String path = netUrl.getPath();

      dimServerURL = (protocol + "://" + host + ":" + port + path);
      // Normalizes the URL to end with a slash, as in the example above.
      if (!dimServerURL.endsWith("/")) {
        dimServerURL += "/";
      }
      GenericLogger.println("Using custom dim server url:" + dimServerURL);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns the per-instance BaseService and opens a session on first use. Opening creates the
   * service, exchanges the token for a session id and then fetches the master library, in that
   * order because the library call needs the session. NullPointerException and
   * DimensionServiceException become message 2238 and a null return; callers check for null before
   * using sessionId. Other exceptions propagate.
   */
  private BaseService getService() throws Exception {
    // Timing is logged only on calls that actually open a session.
    boolean logTime = (initialized) && (this.sessionId == null);

    logger.entering(logTime);

    try
    {
      if (initialized) {
        if (this.sessionId == null) {
          this.service = new BaseService(server);

          // Uses getToken, so a DIMSERVER_URL token takes precedence over the constructor token.
          this.sessionId = BaseService.getSessionID(this.service, getToken());

          // Fetched once per session; enumApplications relies on it being set.
          this.masterLibrary = this.service.getMasterLibrary(this.sessionId);

          if (logger.isDebugEnabled()) {
            CalcManagerTraceMessages.trace(logger, 30, new Object[] { this.sessionId });
          }

        }

        // Adds message 2238 when the token exchange yielded no session id; the newly created
        // service is still returned.
        if (this.sessionId == null)
          MessageManager.addMessage(2238);
      }
      else {
        // Not initialized: when no URL is configured, message 2237 is added, and this.service,
        // which is only assigned in the initialized branch, is returned.
        if (Util.isEmpty(dimServerURL)) {
          MessageManager.addMessage(2237);
        }
      }
      return this.service;
    }
    catch (NullPointerException e)
    {
      MessageManager.addMessage(2238);
      logger.logStackTrace(e);

      return null;
    }
    catch (DimensionServiceException e) {
      MessageManager.addMessage(2238);
      logger.logStackTrace(e);

      return null;
    }
    finally
    {
      logger.exiting(logTime);
    }
  }

  public String getToken()
  {
    // A token from DIMSERVER_URL overrides the one given to the constructor for both session
    // creation and deployed-URL lookup.
    return dimServerToken != null ? dimServerToken : this.token;
  }

  /**
   * Closes the open session and clears every session-bound field, so the next getService starts a
   * new session and getDeployedUrl builds a new repository. Does nothing when either the session
   * id or the service is missing.
   */
  public void release()
    throws Exception
  {
    logger.entering();
    try
    {
      if ((this.sessionId != null) && (this.service != null)) {
        if (logger.isDebugEnabled()) {
          CalcManagerTraceMessages.trace(logger, 31, new Object[] { this.sessionId });
        }

        // Fields are cleared only after closeSession returns; if it throws, the session id and
        // service are kept.
        this.service.closeSession(this.sessionId);
        this.sessionId = null;
        this.service = null;
        this.masterLibrary = null;
        this.fileRepository = null;
      }
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Lists the consolidation and planning applications of the master library, deployed or not.
   * Returns the empty array when no service is available.
   */
  public IApplication[] getApplications(Product product)
    throws Exception
  {
    logger.entering(true);
    try {
      String[] prods = null;

      // In the calc manager context only consolidation and planning applications are requested;
      // otherwise the two Essbase types are included too, though createApplications builds objects
      // only for the consolidation and planning classes.
      if (product.isCalcMgrContext()) {
        prods = new String[] { ApplicationType._Consolidation, ApplicationType._Planning };
      }
      else {
        prods = new String[] { ApplicationType._Consolidation, ApplicationType._Planning, EssbaseBSO, EssbaseASO };
      }

      if (getService() != null) {
        Application[] apps = enumApplications(prods);

        // When DEBUG_DIR is set, the raw response is written as XML under a name made of the EPMA_
        // prefix and the caller's name; the other lookups repeat this pattern.
        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), ObjectToXML.toXML(apps, "Applications"));
        }

        // Conversion makes further service calls per application for deployed URLs and properties.
        return createApplications(product, apps);
      }

      return IApplication.EMPTY_ARRAY;
    }
    finally {
      logger.exiting(true);
    }
  }

  /**
   * Needs an open session, because it dereferences masterLibrary, which getService sets when it
   * opens one.
   */
  private Application[] enumApplications(String[] prods) throws Exception
  {
    logger.entering(true);
    try {
      return getService().enumApplications(this.sessionId, this.masterLibrary.getLibraryID(), prods);
    }
    finally
    {
      logger.exiting(true);
    }
  }

  /**
   * Converts raw applications into EPMA HFM or Planning objects and skips the master application
   * and any other class. A null input gives an empty result. Deployed applications also get their
   * deployed URL, and HFM ones the cluster taken from that URL.
   */
  private IApplication[] createApplications(Product product, Application[] apps)
  {
    logger.entering(true);
    if (apps == null) {
      apps = new Application[0];
    }

    // The list comes from a shared pool and goes back to it in the finally block, after toArray
    // has copied its contents.
    ArrayList<IApplication> list = ArrayListCache.getArrayList(); try
    {
      for (int i = 0; i < apps.length; i++) {
        Application app = apps[i];

        // The master application is never returned as a selectable application.
        if (app.isIsMaster()) {
          continue;
        }

        CMApplication application = null;

        if (ApplicationType._Consolidation.equals(app.getApplicationClass())) {
          application = new EPMAHFMApplication();
        }
        else if (ApplicationType._Planning.equals(app.getApplicationClass())) {
          application = new EPMAPlanningApplication();
        }

        if (application != null) {
          application.setName(app.getName());
          application.setId(app.getApplicationID());
          application.setLibId(app.getLibraryID());

          // Each application records both the dimension server URL and the base URL the instance
          // was created with.
          application.setProviderUrl(dimServerURL);
          application.setAppBaseURL(this.epmaURL);

          // A nonzero last deployed transaction id marks the application as deployed; the others
          // are only traced.
          if (app.getLastDeployedTransactionID() != 0) {
            application.setDeployed(true);
            String url = getDeployedUrl(product.getId(), app.getName());
            application.setDeployedUrl(url);

            // The cluster name is parsed from the deployed URL's query string and is an empty
            // string when none is found.
            if (application.isHFM()) {
              setHFMCluster(application, getHFMCluster(url));
            }
          }
          else {
            CalcManagerTraceMessages.trace(292, app.getName());
          }

          // Planning applications get their multi-currency, type, model and initialized flags, and
          // HFM applications the org-by-period flag; each of these makes more property calls per
          // application.
          if (application.isPlanning())
            setPlanningApplicationProperties((EPMAPlanningApplication)application);
          else if (application.isHFM()) {
            application.getInterface(IHFMApplication.class).setOBPEnabled(isApplicationOBP(application));
          }

          list.add(application);
        }
      }
      return list.toArray(new IApplication[list.size()]);
    }
    finally {
      ArrayListCache.releaseList(list);
      logger.exiting(true);
    }
  }

  // Extracts the value of the "cluster" query parameter from the deployed URL.
  private String getHFMCluster(String url)
  {
    // Matches the key without regard to case and returns the text after the next '=' up to the
    // following '&'. For the query server=a&Cluster=C1&x=y, the lowercase copy finds cluster at 9,
    // the substring Cluster=C1&x=y is cut at & to Cluster=C1, and the result is C1. Returns an
    // empty string when the URL, query, key or '=' is missing.
    if (!Util.isEmpty(url)) {
      String cluster = HttpClientMessage.getQueryString(url);
      if (!Util.isEmpty(cluster)) {
        String cl = cluster.toLowerCase();
        int index = cl.indexOf("cluster");

        if (index >= 0) {
          cluster = cluster.substring(index).trim();
          index = cluster.indexOf("&");
          if (index >= 0) {
            cluster = cluster.substring(0, index).trim();
          }

          index = cluster.indexOf("=");
          if (index >= 0) {
            cluster = cluster.substring(index + 1).trim();
            return cluster;
          }
        }
      }
    }

    return "";
  }

  private void setHFMCluster(IApplication application, String cluster)
  {
    // The application must expose IHFMApplication; this is only called for HFM applications.
    application.getInterface(IHFMApplication.class).setClusterName(cluster);
  }

  /**
   * Fetches the application's plan types and converts them with createPlanTypes; returns the empty
   * array for a null application or when no service is available.
   */
  public IDatabase[] getDatabases(IApplication app) throws Exception
  {
    PlanTypeInfo[] planTypes;
    logger.entering();
    try {
      if ((app != null) && (getService() != null)) {
        planTypes = 
          getService().getPlanTypesForApplication(
          this.sessionId, app.getLibraryID(), app.getApplicationID());

        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), ObjectToXML.toXML(planTypes, app.getName()));
        }
        return createPlanTypes(app, planTypes);
      }

      return IDatabase.EMPTY_ARRAY;
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Refreshes the deployment state of the given application by enumerating all applications for
   * its product again and copying from the first one with the same name, ignoring case, and the
   * same product id. Planning applications also take multi-currency and HFM ones the org-by-period
   * value. This repeats the full enumeration, including its per-application property calls; with
   * no match the application is left unchanged.
   */
  public void updateApplicationProperties(IApplication application)
    throws Exception
  {
    IApplication[] applications = getApplications(application.getProduct());

    for (int i = 0; i < applications.length; i++) {
      if ((applications[i].getName().equalsIgnoreCase(application.getName())) && (applications[i].getProductID() == application.getProductID()))
      {
        application.setDeployed(applications[i].isDeployed());
        application.setDeployedUrl(applications[i].getDeployedUrl());

        if (application.isPlanning()) {
          ((IPlanningApplication)application).setMultiCurrency(((IPlanningApplication)applications[i]).isMultiCurrency());
        }
        else if (application.isHFM()) {
          application.put(IHFMApplication.OBP_KEY, applications[i].get(IHFMApplication.OBP_KEY));
        }

        return;
      }
    }
  }

  /**
   * Builds one CMDatabase per plan type, with the caption as name and the plan-type id as id. For
   * planning applications each database also carries the application model under MODEL_KEY and
   * source type 1. Returns the empty array when Util.isEmpty reports the input empty.
   */
  private IDatabase[] createPlanTypes(IApplication app, PlanTypeInfo[] planTypes)
  {
    if (Util.isEmpty(planTypes)) {
      return IDatabase.EMPTY_ARRAY;
    }

    IDatabase[] dbs = new IDatabase[planTypes.length];

    for (int i = 0; i < dbs.length; i++) {
      CMDatabase db = new CMDatabase();
      String id = planTypes[i].getId();

      db.setName(planTypes[i].getCaption());
      db.setId(id);

      dbs[i] = db;

      if (app.isPlanning()) {
        db.put(PlanningApplication.MODEL_KEY, app.getInterface(IPlanningApplication.class).getApplicationModel());

        db.setSourceType(1);
      }

    }

    return dbs;
  }

  /**
   * Lists application-level dimensions. The enumeration goes to createDimensions as the primary
   * array with no secondary array, excluding the classes listed for planning or HFM; HFM
   * properties are then applied and the result is ordered by HFMDimensionSorter.
   */
  public IDimension[] getDimensions(IApplication application)
    throws Exception
  {
    Dimension[] appDims;
    String[] excludeDims;
    IDimension[] dims;
    logger.entering();
    try {
      if ((application != null) && (getService() != null)) {
        appDims = getService().enumDimensions(this.sessionId, 
          application.getLibraryID(), 
          application.getApplicationID(), null);

        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + application.getName() + "_" + CalcMgrLogger.getCallerName(), ObjectToXML.toXML(appDims, application.getName()));
        }

        // Applications that are neither planning nor HFM exclude nothing.
        excludeDims = Util.EMPTY_STRINGS;

        if (application.isPlanning()) {
          excludeDims = CMDimensions.getPlanningExludedDimensions();
        }
        else if (application.isHFM()) {
          excludeDims = CMDimensions.getHFMExludedDimensions();
        }

        dims = createDimensions(application, null, appDims, excludeDims);

        // Runs for every application type; it computes abbreviations and applies alias, currency
        // and short-name properties, and logs rather than throws on failure.
        setHFMDimensionProperties(application, dims);

        // An empty result is returned without sorting.
        if (!Util.isEmpty(dims)) {
          return new HFMDimensionSorter(dims).sort();
        }

        return dims;
      }

      return IDimension.EMPTY_ARRAY;
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Lists the dimensions valid for a plan type: those whose DimValidFor property for the plan type
   * is true, plus every attribute, smart-list and UDA dimension of the application not already
   * present by name.
   */
  public IDimension[] getDimensions(IDatabase planType)
    throws Exception
  {
    logger.entering();
    try {
      if ((planType != null) && (getService() != null)) {
        // The plan-type id must be a key of planTypeMap; for example Plan2 selects
        // DimValidForPlan2.
        Dimension[] dimensions = 
          getService().searchDimensionsByPropertyValue(
          this.sessionId, 
          planType.getApplication().getLibraryID(), 
          planType.getApplication().getApplicationID(), 
          getPlanTypeProperty(planType.getId(), DIM_VALID_PROP), 
          "true");

        Dimension[] appDimensions = 
          getService().enumDimensionsByDimensionClass(this.sessionId, 
          planType.getApplication().getLibraryID(), 
          planType.getApplication().getApplicationID(), 
          new String[] { "Attribute", "SmartList", "UDA" });

        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), ObjectToXML.toXML(appDimensions, planType.getApplicationName() + "." + planType.getName()));
        }

        // The valid dimensions form the primary array and keep their order indexes; the
        // class-based list only adds missing names.
        IDimension[] dims = 
          createDimensions(planType, appDimensions, dimensions, 
          CMDimensions.getPlanningExludedDimensions());

        // Fills aliases, density, performance order, storage and attribute type from the plan
        // type's properties.
        setPlanningDimensionProperties(planType, dims);

        // Multi-currency applications get a synthetic HSP_Rates dimension with id -1 and dense
        // storage, appended last with order and performance index equal to the number of real
        // dimensions, so with 7 dimensions both are 7. This branch returns without applying
        // PlanningDimensionSorter. The cast needs the plan type's application to implement
        // IPlanningApplication.
        if (((IPlanningApplication)planType.getApplication()).isMultiCurrency()) {
          CMDimension hspRates = new CMDimension(planType, null);

          hspRates.setName("HSP_Rates");
          hspRates.setDimensionID(-1);
          hspRates.setLibraryID(planType.getLibraryID());
          hspRates.setDimensionClass("HSP_Rates");
          hspRates.setApplication(planType.getApplication());
          hspRates.setOrderIndex(dims.length);

          hspRates.setName("HSP_Rates");
          hspRates.setDensity(1);
          hspRates.setPerfIndex(dims.length);

          // May override the density and performance index just set, from the plan type's rates
          // properties.
          getRatesProperty(planType.getApplication(), planType, hspRates);

          IDimension[] allDims = new IDimension[dims.length + 1];
          System.arraycopy(dims, 0, allDims, 0, dims.length);
          allDims[dims.length] = hspRates;
          return allDims;
        }
        // Only the single-currency branch sorts with PlanningDimensionSorter.
        Arrays.sort(dims, new PlanningDimensionSorter());
        return dims;
      }
      return IDimension.EMPTY_ARRAY;
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Maps the class Generic, in any case, to Custom and passes every other class through unchanged.
   * It is applied only to the primary array of plan-type dimensions.
   */
  private static String fixDimensionClass(String dimClass)
  {
    if ("Generic".equalsIgnoreCase(dimClass)) {
      return "Custom";
    }
    return dimClass;
  }

  /**
   * Builds CMDimension objects from two arrays: every entry of dimensions first, then each entry
   * of appDimensions whose name has not been seen yet. A dimension is marked excluded when its
   * class is in excludeDims. Under a plan type each dimension also gets its associated dimensions,
   * one service call per dimension. UDA dimensions are collected and handed to populateUDAValues.
   */
  private IDimension[] createDimensions(Object parent, Dimension[] appDimensions, Dimension[] dimensions, String[] excludeDims)
    throws Exception
  {
    logger.entering();
    // Pooled maps and lists are returned to their caches in the finally block, on early return as
    // well.
    CHashMap<String, String> map = CHashMapCache.getMap();
    ArrayList<IDimension> udaDims = null;
    ArrayList<IDimension> dims = ArrayListCache.getArrayList();

    CHashMap<String, String> dimMap = CHashMapCache.getMap();
    try
    {
      // A null parent, or both arrays empty, gives the empty array without any service call.
      if ((parent == null) || ((Util.isEmpty(dimensions)) && (Util.isEmpty(appDimensions)))) {
        return IDimension.EMPTY_ARRAY;
      }

      // The exclusion test below goes by dimension class, not by name.
      Util.createMap(excludeDims, map);

      udaDims = ArrayListCache.getArrayList();

      if (!Util.isEmpty(dimensions)) {
        for (int i = 0; i < dimensions.length; i++) {
          Dimension dimension = dimensions[i];
          CMDimension dim = new CMDimension();
          dim.setName(dimension.getName());
          dim.setDimensionID(dimension.getDimensionID());
          dim.setLibraryID(dimension.getLibraryID());

          String dimClass = dimension.getDimensionClass();

          if ((parent instanceof IDatabase)) {
            dimClass = fixDimensionClass(dimClass);
          }

          dim.setDimensionClass(dimClass);
          // The order index is the position within its own source array; secondary entries count
          // from zero again, so indexes can repeat across the two arrays.
          dim.setOrderIndex(i);
          // Under a plan type the corrected class is tested, so a Generic dimension is tested as
          // Custom.
          dim.setExcluded(map.containsKey(dimClass));

          if ((parent instanceof IDatabase)) {
            dim.setApplicationID(((IDatabase)parent).getApplication().getApplicationID());
            getAssociatedDimensions(dim);
          }
          else if ((parent instanceof IApplication)) {
            dim.setApplicationID(((IApplication)parent).getApplicationID());
          }

          // The UDA test uses the raw class from the service, not the corrected one.
          if (dimension.getDimensionClass().equals("UDA")) {
            udaDims.add(dim);
          }

          // Records names so the second loop skips them; repeats within the first array are all
          // added.
          dimMap.put(dimension.getName(), dimension.getName());

          dims.add(dim);
        }
      }

      // Secondary entries keep their class uncorrected.
      if (!Util.isEmpty(appDimensions)) {
        for (int i = 0; i < appDimensions.length; i++) {
          Dimension dimension = appDimensions[i];

          if (!dimMap.containsKey(dimension.getName())) {
            CMDimension dim = new CMDimension();

            dim.setName(dimension.getName());
            dim.setDimensionID(dimension.getDimensionID());
            dim.setLibraryID(dimension.getLibraryID());
            String dimClass;
            dim.setDimensionClass(dimClass = dimension.getDimensionClass());
            dim.setOrderIndex(i);

            dim.setExcluded(map.containsKey(dimClass));

            if ((parent instanceof IDatabase)) {
              dim.setApplicationID(((IDatabase)parent).getApplication().getApplicationID());
              getAssociatedDimensions(dim);
            }
            else if ((parent instanceof IApplication)) {
              dim.setApplicationID(((IApplication)parent).getApplicationID());
            }

            if (dimension.getDimensionClass().equals("UDA")) {
              udaDims.add(dim);
            }

            dimMap.put(dimension.getName(), dimension.getName());
            dims.add(dim);
          }
        }
      }

      // The array is copied out before the pooled list is released in finally.
      return populateUDAValues(dims.toArray(new IDimension[dims.size()]), udaDims);
    }
    finally
    {
      ArrayListCache.releaseList(udaDims);
      ArrayListCache.releaseList(dims);
      CHashMapCache.releaseMap(dimMap);
      CHashMapCache.releaseMap(map);

      logger.exiting();
    }
  }

  /**
   * Asks the service for the dimensions associated with this one and stores their names in
   * response order. The dimension must already carry library, application and dimension ids.
   * Nothing is stored when no service is available or no associations come back.
   */
  private void getAssociatedDimensions(IDimension dimension) throws Exception {
    logger.entering();
    try {
      if (getService() != null) {
        DimensionAssociation[] assocs = 
          getService().getAssociatedDimensions(
          this.sessionId, 
          dimension.getLibraryID(), 
          dimension.getApplicationID(), 
          dimension.getDimensionID(), true);

        if (!Util.isEmpty(assocs)) {
          String[] assDims = new String[assocs.length];

          for (int j = 0; j < assocs.length; j++) {
            assDims[j] = assocs[j].getAssociatedDimension().getName();
          }
          dimension.setAssociatedDims(assDims);

          if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
            ObjectToXML xml = new ObjectToXML(dimension.getName());

            xml.addObjectToRoot(null, assDims);

            FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());
          }
        }
      }
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Requests plan-type dimension properties and applies them by name. Result rows are matched to
   * dimensions by position, since getDimensionIDs sends ids in array order. Any error is logged
   * and swallowed, so dimensions may be left partly updated.
   */
  private void setPlanningDimensionProperties(IDatabase planType, IDimension[] dimensions)
    throws Exception
  {
    logger.entering();
    try {
      String DimDensity;
      // Writes the plan-type-specific names into the shared request array; for Plan1, slot 1
      // becomes Plan1Density and slot 2 Plan1PerfOrder. The same names are kept in locals to
      // recognize the returned values.
      PLANNING_DIM_PROPERTIES[1] = DimDensity = getPlanTypeProperty(planType.getId(), DIM_DENSITY_PROP);
      String DimOrder;
      PLANNING_DIM_PROPERTIES[2] = DimOrder = getPlanTypeProperty(planType.getId(), DIM_PREFORDER_PROP);

      PropertyValue[][] pv = 
        getDimensionProperties(planType, dimensions, PLANNING_DIM_PROPERTIES);

      if (!Util.isEmpty(pv)) {
        logProperties(dimensions, pv);

        for (int i = 0; i < pv.length; i++) {
          IDimension dimension = dimensions[i];
          PropertyValue[] p = pv[i];
          for (int j = 0; j < p.length; j++) {
            String name = p[j].getName();
            String value = p[j].getStringValue();

            // A non-empty alias replaces the dimension name; an empty one leaves the name.
            if (name.equals("DimensionAlias")) {
              if (!Util.isEmpty(value)) {
                dimension.setName(value);
              }
            }
            else if (name.equals(DimDensity))
            {
              // dense gives density 1 and sparse gives 2, ignoring case; other values leave
              // density unchanged.
              if (!Util.isEmpty(value)) {
                if ("dense".equalsIgnoreCase(value)) {
                  dimension.setDensity(1);
                }
                else if ("sparse".equalsIgnoreCase(value)) {
                  dimension.setDensity(2);
                }
              }
            }
            else if (name.equals(DimOrder))
            {
              // A non-numeric order is ignored, keeping the previous performance index.
              if (!Util.isEmpty(value)) {
                try {
                  dimension.setPerfIndex(Integer.parseInt(value));
                }
                catch (NumberFormatException e) {
                }
              }
            }
            else if (name.equals("DimDataStorage"))
            {
              if (!Util.isEmpty(value)) {
                dimension.setStorage(value);
              }
            } else if ((name.equals("AttributeDataType")) && 
              (!Util.isEmpty(value)) && (dimension.isAttributeDimension())) {
              // Applies only to attribute dimensions: Boolean 1, Text 2, Numeric 3, Date 4,
              // ignoring case; other values leave the type unchanged.
              if ("Boolean".equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(1);
              }
              else if ("Text".equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(2);
              }
              else if ("Numeric".equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(3);
              }
              else if ("Date".equalsIgnoreCase(value))
                dimension.setAttributeDimensionType(4);
            }
          }
        }
      }
    }
    catch (Throwable t) {
      logger.logStackTrace(t);
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Writes each dimension name with its property row as XML when DEBUG_DIR is set; any failure
   * here is ignored so logging never disturbs the caller.
   */
  private void logProperties(IDimension[] dimensions, PropertyValue[][] pv)
  {
    if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
      try {
        ObjectToXML xml = new ObjectToXML();
        for (int i = 0; i < pv.length; i++) {
          IDimension dimension = dimensions[i];
          xml.addObjectsToParent(xml.addObjectToRoot("Dimension", dimension.getName()), pv[i]);
        }

        FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(2), xml.toXML());
      }
      catch (Throwable t)
      {
      }
    }
  }

  /**
   * Sets every dimension's abbreviation from its name and class, then requests alias,
   * UseForCurrency and ShortName. If that request returns null it retries with the alias alone.
   * Rows align with dimensions by position and null rows are skipped. Errors are logged and
   * swallowed.
   */
  private void setHFMDimensionProperties(IApplication application, IDimension[] dimensions)
    throws Exception
  {
    logger.entering();
    try {
      for (IDimension dimension : dimensions) {
        dimension.setAbrrevation(HFMApplication.getAbbrevation(dimension.getName(), dimension.getDimensionClass()));
      }

      PropertyValue[][] pv = 
        getDimensionProperties(application, dimensions, HFM_DIM_PROPERTIES);
      if (pv == null) {
        pv = getDimensionProperties(application, dimensions, new String[] { "DimensionAlias" });
      }
      if (!Util.isEmpty(pv)) {
        logProperties(dimensions, pv);

        for (int i = 0; i < pv.length; i++) {
          IDimension dimension = dimensions[i];
          PropertyValue[] p = pv[i];
          // With debug enabled each row is logged as JSON built from the primitive getters of
          // PropertyValue.
          if (p != null) {
            logger.traceDebug(CalcMgrLogger.getCallerName(), dimension.getName());
            JSON json = new JSON();
            String jsonString = 
              json.toString(p, 
              Util.getPrimitiveMethods(PropertyValue.class.getDeclaredMethods()));

            logger.logDebugMsg(jsonString);
            json.dispose();

            for (int j = 0; j < p.length; j++) {
              String name = p[j].getName();
              String value = p[j].getStringValue();

              // A non-empty alias saves the old name as origName, becomes both alias and name, and
              // the abbreviation is recomputed from the new name.
              if (name.equals("DimensionAlias")) {
                name = value;
                if (!Util.isEmpty(name)) {
                  dimension.setOrigName(dimension.getName());
                  dimension.setAlias(name);
                  dimension.setName(name);
                  dimension.setAbrrevation(HFMApplication.getAbbrevation(dimension.getName(), dimension.getDimensionClass()));
                }
              }
              else if ("UseForCurrency".equals(name)) {
                // UseForCurrency From gives internal name Custom1 and To gives Custom2; other
                // values leave it unchanged.
                if ("From".equalsIgnoreCase(value))
                  dimension.setInternalName("Custom1");
                else if ("To".equalsIgnoreCase(value))
                  dimension.setInternalName("Custom2");
              }
              else {
                // A non-empty ShortName becomes the abbreviation with a trailing #, so ENT gives
                // ENT#. Whichever of alias and ShortName is handled last decides the abbreviation,
                // since the alias branch recomputes it.
                if ((!"ShortName".equals(name)) || (Util.isEmpty(value))) {
                  continue;
                }
                dimension.setAbrrevation(value + "#");
              }
            }
          }
        }
      }
    }
    catch (Throwable t) {
      logger.logStackTrace(t);
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Returns the children of a member, identified by library, application, dimension, parent id and
   * its numeric id. The member id must parse as an int, or NumberFormatException propagates.
   * Returns the empty array when no service is available.
   */
  public IMember[] getMembers(IMember member)
    throws Exception
  {
    logger.entering();
    try {
      if (getService() != null) {
        Member[] members = getService().getChildren(
          this.sessionId, member.getLibId(), 
          member.getApplicationID(), 
          member.getDimensionId(), 
          member.getParentId(), Integer.parseInt(member.getId()));
        if (!Util.isEmpty(members)) {
          if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
            ObjectToXML xml = new ObjectToXML(member.getName());

            xml.addObjectsToRoot(null, members);

            FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());

            xml.dispose();
          }
        }
        // A null response gives the empty array; the children get this member as their parent
        // object.
        return createMembers(member, members);
      }

      return IMember.EMPTY_ARRAY;
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Returns a dimension's members. Under a plan type only members whose MemberValidFor property
   * for that plan type is true come back; otherwise getChildren is called with -1 for both parent
   * id and member id. Smart-list dimensions also get each member's item value.
   */
  public IMember[] getMembers(IDimension dimension)
    throws Exception
  {
    logger.entering();
    try
    {
      Member[] mbrs = null;

      if (getService() != null) {
        if (dimension.getPlanType() != null)
          mbrs = 
            getService().searchMemberByPropertyValue(
            this.sessionId, 
            dimension.getLibraryID(), 
            dimension.getDimensionID(), 
            dimension.getApplicationID(), -1, -1, 
            getPlanTypeProperty(dimension.getPlanType().
            getId(), MEMBER_VALID_PROP), -1, "true");
        else {
          mbrs = 
            getService().getChildren(
            this.sessionId, dimension.getLibraryID(), 
            dimension.getApplicationID(), 
            dimension.getDimensionID(), -1, -1);
        }
        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          ObjectToXML xml = new ObjectToXML(dimension.getName());

          xml.addObjectsToRoot(null, mbrs);

          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());

          xml.dispose();
        }
        IMember[] members = createMembers(dimension, mbrs);
        // One extra property call per member for smart lists.
        if (dimension.isSmartList()) {
          getSmartListValues(dimension, members);
        }
        return members;
      }

      return IMember.EMPTY_ARRAY;
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Gathers the members of every UDA dimension into one list, one getMembers call each, converts
   * them to UDA objects and assigns that same array to every dimension not marked excluded, the
   * UDA dimensions included.
   */
  protected IDimension[] populateUDAValues(IDimension[] dims, ArrayList<IDimension> udaDims)
    throws Exception
  {
    IMember[] udaValues = null;
    IMember[] allValues = null;

    for (int i = 0; i < udaDims.size(); i++) {
      udaValues = getMembers(udaDims.get(i));

      allValues = (IMember[])Util.add(allValues, udaValues);
    }
    UDA[] udas = convertUDA(allValues);

    IDimension dim = null;
    for (int i = 0; i < dims.length; i++) {
      dim = dims[i];

      // Excluded dimensions keep whatever UDAs they already had.
      if (!dim.isExcluded()) {
        dim.setUDAs(udas);
      }
    }
    return dims;
  }

  /**
   * Copies id and name of each member into a new UDA, keeping the order.
   */
  protected UDA[] convertUDA(IMember[] udas)
  {
    if (Util.isEmpty(udas)) {
      return UDA.EMPTY_ARRAY; }
    UDA[] retUDA = new UDA[udas.length];
    for (int i = 0; i < udas.length; i++) {
      retUDA[i] = new UDA();
      retUDA[i].setId(udas[i].getId());
      retUDA[i].setName(udas[i].getName());
    }

    return retUDA;
  }

  public IMember[] getDescendants(IDimension dimension, int maxCount)
    throws Exception
  {
    // This overload always throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * Resolves the named member by validation in the dimension's plan type, or in its application
   * when there is none, then returns its children. The resolved member and each child get their
   * parent links set, and getMembers is called on each child. Returns the empty array when the
   * member cannot be resolved.
   */
  public IMember[] getDescendants(IDimension dimension, String member, String memberID, int maxCount)
    throws Exception
  {
    IMember mbr = null;

    if (dimension.getPlanType() != null) {
      mbr = getMember(dimension.getPlanType(), dimension.getName(), member);
    }
    else {
      mbr = getMember(dimension.getApplication(), dimension.getName(), member);
    }
    if (mbr == null) {
      return IMember.EMPTY_ARRAY;
    }
    mbr.setParent(dimension);

    IMember[] members = getMembers(mbr);
    if (!Util.isEmpty(members)) {
      for (IMember mbr1 : members) {
        mbr1.setParent(mbr);
        mbr1.getMembers();
      }
    }

    return members;
  }

  public boolean validateMember(IApplication application, String dimension, String member)
    throws Exception
  {
    // Validation without a plan type passes an empty plan-type id.
    return validateMember(application.getLibraryID(), application.getName(), "", dimension, member);
  }

  public boolean validateMember(IDatabase planType, String dimension, String member)
    throws Exception
  {
    return validateMember(planType.getLibraryID(), planType.getApplication().getName(), planType.getId(), dimension, member);
  }

  public String[] validateMembers(IApplication application, String[] dimensions, String[] members)
    throws Exception
  {
    return validateMembers(application.getLibraryID(), application.getName(), "", dimensions, members);
  }

  public String[] validateMembers(IDatabase planType, String[] dimensions, String[] members)
    throws Exception
  {
    return validateMembers(planType.getLibraryID(), planType.getApplication().getName(), planType.getId(), dimensions, members);
  }

  /**
   * Returns true for an empty member without calling the service. Otherwise the member, after
   * removeDQuoteString, is validated alone, and true means no invalid member came back. When no
   * service is available validateMembers returns the input unchanged, so the result is false.
   */
  public boolean validateMember(int libraryid, String appName, String planType, String dimension, String member)
    throws Exception
  {
    if (Util.isEmpty(member)) {
      return true;
    }
    if (dimension == null) {
      dimension = "";
    }

    String[] mbrs = validateMembers(libraryid, appName, planType, new String[] { dimension }, new String[] { Util.removeDQuoteString(member, true) });

    return (Util.isEmpty(mbrs)) || (mbrs[0] == null);
  }

  /**
   * Pairs every member with the same dimension name, so three members and Account give {Account,
   * Account, Account}; a null dimension becomes an empty string. Empty input is returned as it is.
   */
  public String[] validateMembers(int libraryid, String appName, String planType, String dimension, String[] members)
    throws Exception
  {
    if (Util.isEmpty(members)) {
      return members;
    }
    if (dimension == null) {
      dimension = "";
    }

    String[] dimensions = createDimArray(members.length, dimension);

    return validateMembers(libraryid, appName, planType, dimensions, members);
  }

  /**
   * Validates the members in one service call and returns those the service could not resolve, in
   * input order. An empty dimensions array is replaced by one empty name per member. When no
   * service is available every member is returned, so all count as invalid.
   */
  public String[] validateMembers(int libraryid, String appName, String planType, String[] dimensions, String[] members)
    throws Exception
  {
    logger.entering();
    try {
      if (Util.isEmpty(members)) {
        return Util.EMPTY_STRINGS;
      }
      if (Util.isEmpty(dimensions)) {
        dimensions = createDimArray(members.length, "");
      }
      if (getService() == null) {
        return members;
      }

      boolean log = !Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"));

      if (log) {
        ObjectToXML xml = new ObjectToXML();

        xml.addObjectToRoot("Dimensions", dimensions);
        xml.addObjectToRoot("Members", members);
        FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());
        xml.dispose();
      }

      // The response is read by position: a null entry at index i marks members[i] invalid.
      Member[] mbrs = 
        getService().validateMember(
        this.sessionId, libraryid, appName, 
        planType, dimensions, Util.removeDQuoteString(members, true));

      if ((log) && (!Util.isEmpty(mbrs))) {
        ObjectToXML xml = new ObjectToXML("validatedMembers", Member.class.getDeclaredMethods());

        xml.addObjectsToRoot(null, mbrs);
        FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName() + "_response", xml.toXML());

        xml.dispose();
      }

      // Request and response are written as separate debug files, with _response and _invalid
      // suffixes.
      String[] invMembers = getInvalidMembers(mbrs, members);

      if ((log) && (!Util.isEmpty(invMembers))) {
        ObjectToXML xml = new ObjectToXML();

        xml.addObjectToRoot("invalidMembers", invMembers);
        FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName() + "_invalid", xml.toXML());
        xml.dispose();
      }

      return invMembers;
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Resolves one member by validation and copies name, alias, dimension id, numeric id, library
   * and parent id into a detached CMMember with no dimension. Returns null for an empty name, no
   * service, or no match.
   */
  private IMember getMember(int libraryid, String appName, String planType, String dimension, String member)
    throws Exception
  {
    logger.entering();
    try {
      if (Util.isEmpty(member)) {
        return null;
      }
      if (dimension == null) {
        dimension = "";
      }
      if (getService() == null) {
        return null;
      }

      String[] dimensions = createDimArray(1, dimension);

      Member[] mbrs = 
        getService().validateMember(
        this.sessionId, libraryid, appName, planType, dimensions, 
        Util.removeDQuoteString(new String[] { member }, true));

      if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
        ObjectToXML xml = new ObjectToXML();

        xml.addObjectToRoot("Application", appName);
        xml.addObjectToRoot("PlanType", planType);
        xml.addObjectToRoot("Dim", dimension);
        xml.addObjectsToRoot(member, mbrs);
        FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());
        xml.dispose();
      }
      if ((Util.isEmpty(mbrs)) || (mbrs[0] == null)) {
        return null;
      }

      Member membrr = mbrs[0];

      IMember mbr = new CMMember((IDimension)null);

      mbr.setName(membrr.getName());
      mbr.setAlias(membrr.getDefaultAlias());
      mbr.setDimensionId(membrr.getDimensionID());
      mbr.setId(String.valueOf(membrr.getMemberID()));
      mbr.setLibId(membrr.getLibraryID());
      mbr.setParentId(membrr.getParentID());

      return mbr;
    }
    finally {
      logger.exiting();
    }
  }

  public IMember getMember(IApplication application, String dimension, String member)
    throws Exception
  {
    return getMember(application.getLibraryID(), application.getName(), "", dimension, member);
  }

  public IMember getMember(IDatabase planType, String dimension, String member)
    throws Exception
  {
    // Library and name come from the plan type's application, the plan-type id from the plan type.
    return getMember(planType.getApplication().getLibraryID(), planType.getApplication().getName(), planType.getId(), dimension, member);
  }

  /**
   * Validates one member with an empty dimension name and looks up its dimension by id in the plan
   * type, or in the application when there is none. Returns the dimension's toString, or an empty
   * string after a trace when the member or its dimension cannot be found, including when no
   * service is available.
   */
  private String getDimensionForMember(int libraryid, IApplication application, IDatabase planType, String member)
    throws Exception
  {
    String planID = planType != null ? planType.getId() : null;

    if (getService() != null) {
      Member[] mbrs = getService().validateMember(this.sessionId, libraryid, 
        application.getName(), planID, "", 
        Util.removeDQuoteString(member, true));

      if ((!Util.isEmpty(mbrs)) && (mbrs[0] != null)) {
        IDimension dim = null;

        if (planType != null) {
          dim = planType.findDimension(mbrs[0].getDimensionID());
        }
        else {
          dim = application.findDimension(mbrs[0].getDimensionID());
        }

        if (dim != null) {
          return dim.toString();
        }
      }
    }
    CalcManagerTraceMessages.trace(24, new Object[] { member, planType != null ? planType.getFullName() : application.getName() });
    return "";
  }

  /**
   * Resolves the dimension of each member in one validation call. The result runs parallel to
   * members, with an empty string wherever the member was not found or its dimension is unknown;
   * for members {A, B} where only A resolves, it holds A's dimension text and then an empty
   * string.
   */
  private String[] getDimensionsForMembers(int libraryid, IApplication application, IDatabase planType, String[] members) throws Exception
  {
    String[] dimensions = createDimArray(members.length, "");

    String planID = planType != null ? planType.getId() : null;

    Member[] mbrs = getService().validateMember(this.sessionId, libraryid, 
      application.getName(), planID, dimensions, 
      Util.removeDQuoteString(members, true));

    // With debug enabled the raw response is logged as JSON built from the primitive getters of
    // Member.
    if (logger.isDebugEnabled()) {
      logger.logDebugMsg(CalcMgrLogger.getCallerName());
      JSON json = new JSON();
      String jsonString = 
        json.toString(mbrs, 
        Util.getPrimitiveMethods(Member.class.getDeclaredMethods()));

      logger.logDebugMsg(jsonString);
      json.dispose();
    }

    if (!Util.isEmpty(mbrs)) {
      IDimension dim = null;
      for (int i = 0; i < mbrs.length; i++) {
        if (mbrs[i] == null) {
          continue;
        }
        if (planType != null) {
          dim = planType.findDimension(mbrs[i].getDimensionID());
        }
        else {
          dim = application.findDimension(mbrs[i].getDimensionID());
        }

        if (dim != null) {
          dimensions[i] = dim.toString();
        }
      }
    }

    return dimensions;
  }

  public String[] getDimensionsForMembers(IApplication application, String[] members)
    throws Exception
  {
    return getDimensionsForMembers(application.getLibraryID(), application, null, members);
  }

  public String[] getDimensionsForMembers(IDatabase planType, String[] members)
    throws Exception
  {
    return getDimensionsForMembers(planType.getApplication().getLibraryID(), planType.getApplication(), planType, members);
  }

  public String getDimensionForMember(IApplication application, String member)
    throws Exception
  {
    return getDimensionForMember(application.getLibraryID(), application, null, member);
  }

  public String getDimensionForMember(IDatabase planType, String member)
    throws Exception
  {
    return getDimensionForMember(planType.getLibraryID(), planType.getApplication(), planType, member);
  }

  /**
   * Returns members[i] for each null entry of mbrs, relying on the response being parallel to the
   * request; for members {A, B, C} and a response {m, null, m} the result is {B}. A response with
   * no nulls gives the shared empty array.
   */
  private String[] getInvalidMembers(Member[] mbrs, String[] members)
  {
    ArrayList<String> list = ArrayListCache.getArrayList();
    try {
      for (int i = 0; i < mbrs.length; i++) {
        if (mbrs[i] == null) {
          list.add(members[i]);
        }
      }

      if (list.size() == 0) {
        return Util.EMPTY_STRINGS;
      }

      return list.toArray(new String[list.size()]);
    }
    finally {
      ArrayListCache.releaseList(list);
    }
  }

  /**
   * Copies name, ids, child count, dimension id, default alias and display text of the raw members
   * into CMMember objects whose parent is the given dimension or member. Null input gives the
   * empty array.
   */
  private IMember[] createMembers(Object parent, Member[] members) {
    if (members == null) {
      return IMember.EMPTY_ARRAY;
    }
    IMember[] mbrs = new IMember[members.length];

    for (int i = 0; i < mbrs.length; i++) {
      Member member = members[i];
      IMember mbr;
      if ((parent instanceof IDimension))
        mbrs[i] = (mbr = new CMMember(parent));
      else {
        mbrs[i] = (mbr = new CMMember(parent));
      }

      mbr.setName(member.getName());
      mbr.setParentId(member.getParentID());
      mbr.setId(String.valueOf(member.getMemberID()));
      mbr.setLibId(member.getLibraryID());
      mbr.setChildrenCount(member.getChildCount());
      mbr.setDimensionId(member.getDimensionID());
      mbr.setAlias(member.getDefaultAlias());
      mbr.setDisplayText(member.getDisplayByString());
    }

    return mbrs;
  }

  /**
   * Returns the first DataStorage property value of the member, or null when none comes back.
   * Needs an available service and a member id that parses as an int.
   */
  public String getMemberStorage(IDimension dimension, IMember member) throws Exception
  {
    PropertyValue[] p = 
      getService().getProperties(this.sessionId, 
      dimension.getLibraryID(), 
      dimension.getApplicationID(), 
      dimension.getDimensionID(), 
      Integer.parseInt(member.getId()), 
      member.getParentId(), new String[] { "DataStorage" });

    if (!Util.isEmpty(p)) {
      return p[0].getStringValue();
    }

    return null;
  }

  /**
   * For each member, fetches its Planning-category properties and stores the first ItemValue, name
   * compared ignoring case, as the smart-list value. A non-numeric value ends the search for that
   * member without setting it. One service call is made per member.
   */
  private void getSmartListValues(IDimension dimension, IMember[] members) throws Exception {
    logger.entering();
    int i = 0; try {
      for (; i < members.length; i++) {
        PropertyValue[] p = 
          getService().getPropertiesByCategory(this.sessionId, 
          dimension.getLibraryID(), 
          dimension.getApplicationID(), 
          dimension.getDimensionID(), 
          Integer.parseInt(members[i].getId()), 
          members[i].getParentId(), "Planning");

        if (p != null) {
          for (int j = 0; j < p.length; j++) {
            String name = p[j].getName();
            String value = p[j].getStringValue();

            if ((value != null) && 
              (Util.compare("ItemValue", name, true))) {
              try {
                members[i].setSmartListValue(Integer.parseInt(value));
                break;
              }
              catch (NumberFormatException e)
              {
                break;
              }
            }
          }
        }
      }
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Fetches the listed properties for each dimension in the plan type; the outer array is ordered
   * like the dimensions passed in.
   */
  private PropertyValue[][] getDimensionProperties(IDatabase planType, IDimension[] dimensions, String[] properties)
    throws Exception
  {
    logger.entering();
    try {
      return 
        getService().getDimensionProperties(
        this.sessionId, 
        planType.getLibraryID(), 
        planType.getApplicationID(), 
        planType.getId(), 
        getDimensionIDs(dimensions), properties);
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * The same request at application level, with a null plan-type id.
   */
  private PropertyValue[][] getDimensionProperties(IApplication application, IDimension[] dimensions, String[] properties)
    throws Exception
  {
    logger.entering();
    try {
      return 
        getService().getDimensionProperties(
        this.sessionId, 
        application.getLibraryID(), 
        application.getId(), 
        null, 
        getDimensionIDs(dimensions), properties);
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Reads six application properties and applies them by position, so the service must return them
   * in request order: multi-currency, application type, workforce and capex deployed flags, model,
   * project deployed flag. The application counts as initialized when any of the three deployed
   * flags is true, so workforce false, capex true and project false give true. Any failure forces
   * multi-currency to false and is logged.
   */
  private void setPlanningApplicationProperties(EPMAPlanningApplication application)
  {
    logger.entering();
    try {
      if (logger.isDebugEnabled()) {
        logger.logFunctionParams(application.getName());
      }
      String[] props = 
        { "MultiCurrency", 
        "PlanningAppType", 
        "WorkforceDeployed", 
        "CapexDeployed", 
        "PSBWorkforceModel", 
        "ProjectDeployed" };

      PropertyValue[] p = 
        getService().getProperties(this.sessionId, 
        application.getLibraryID(), 
        application.getApplicationID(), -1, -1, -1, props);

      if (!Util.isEmpty(p)) {
        for (PropertyValue value : p) {
          GenericLogger.println(value.getName() + "=" + value.getStringValue());
        }
        application.setMultiCurrency(Util.compare(p[0].getStringValue(), 
          "true", true));

        // Length checks let a shorter response set only the leading values.
        if (p.length > 1) {
          application.setApplicationType(p[1].getStringValue());
        }
        // This local shadows the static initialized field, which stays untouched.
        boolean initialized = false;
        if (p.length > 2) {
          initialized = 
            Util.compare(p[2].getStringValue(), "true", true);
          application.setWorkforceInitialized(initialized);
        }
        if (p.length > 3) {
          boolean b = Util.compare(p[3].getStringValue(), "true", true);
          application.setCapexInitialized(b);

          initialized = (initialized) || (b);
        }

        if (p.length > 4) {
          application.setApplicationModel(p[4].getStringValue());
        }
        if (p.length > 5) {
          boolean b = Util.compare(p[5].getStringValue(), "true", true);
          initialized = (initialized) || (b);
        }
        application.setInitialized(initialized);
      }
    }
    catch (Throwable e) {
      application.setMultiCurrency(false);
      logger.logStackTrace(e);
    }
    finally
    {
      logger.exiting();
    }
  }

  /**
   * Reads the OrgByPeriodApplication property; the result is true only when it equals true,
   * ignoring case. Errors are logged and give false, and the outcome is traced in the finally
   * block in every case.
   */
  private boolean isApplicationOBP(IApplication application)
  {
    boolean bOBP = false;
    logger.entering();
    try {
      try {
        PropertyValue[] p = 
          getService().getProperties(this.sessionId, 
          application.getLibraryID(), 
          application.getApplicationID(), -1, -1, -1, 
          new String[] { "OrgByPeriodApplication" });

        if (!Util.isEmpty(p)) {
          bOBP = Util.compare(p[0].getStringValue(), "true", true);
        }
      }
      catch (Throwable e) {
        logger.logStackTrace(e);
      }
    }
    finally {
      CalcManagerTraceMessages.trace(26, new Object[] { application.getName(), bOBP ? "true" : "false" });

      logger.exiting();
    }
    return bOBP;
  }

  /**
   * Reads the plan type's rates density and rates performance-order properties from the
   * application and applies them to the rates dimension. A non-numeric order is ignored; any other
   * error, including a response with fewer than two values, is logged and swallowed.
   */
  public void getRatesProperty(IApplication application, IDatabase planType, IDimension ratesDimension)
  {
    logger.entering();

    try {
      String[] prps = 
        { getPlanTypeProperty(planType.getId(), RATES_DENSITY_PROP), 
        getPlanTypeProperty(planType.getId(), RATES_PREFORDER_PROP) };

      PropertyValue[] p = 
        getService().getProperties(
        this.sessionId, 
        application.getLibraryID(), 
        application.getApplicationID(), -1, -1, -1, prps);

      if (!Util.isEmpty(p)) {
        if (!Util.isEmpty(ConfigurationManager.getProperty("DEBUG_DIR"))) {
          ObjectToXML xml = new ObjectToXML();

          xml.addObjectToRoot("Application", application.getName());
          xml.addObjectToRoot("PlanType", planType.getName());
          xml.addObjectToRoot("RatesDim", ratesDimension.getName());
          xml.addObjectsToRoot(null, p);
          FileUtils.writeXMLFile("DEBUG_DIR", "EPMA_" + CalcMgrLogger.getCallerName(), xml.toXML());
          xml.dispose();
        }

        // Density uses the same mapping as plan-type dimensions: dense 1, sparse 2.
        String value = p[0].getStringValue();

        if (!Util.isEmpty(value)) {
          if ("dense".equalsIgnoreCase(value)) {
            ratesDimension.setDensity(1);
          }
          else if ("sparse".equalsIgnoreCase(value)) {
            ratesDimension.setDensity(2);
          }
          if (logger.isDebugEnabled()) {
            CalcManagerTraceMessages.trace(logger, 29, 
              new Object[] { application.getName(), 
              planType.getName(), value });
          }

        }

        try
        {
          value = p[1].getStringValue();

          if (!Util.isEmpty(value)) {
            ratesDimension.setPerfIndex(Integer.parseInt(value));
            if (logger.isDebugEnabled())
              CalcManagerTraceMessages.trace(logger, 28, 
                new Object[] { application.getName(), 
                planType.getName(), value });
          }
        }
        catch (NumberFormatException e)
        {
        }
      }
    }
    catch (Exception e) {
      logger.logStackTrace(e);
    }
    finally {
      logger.exiting();
    }
  }

  /**
   * Asks the file repository for the application's product URL, creating the repository on first
   * use with the static server and the current session id. Errors are logged and give an empty
   * string, and the result is traced either way.
   */
  private String getDeployedUrl(int product, String appName) {
    String urlString = "";
    logger.entering(true);
    try {
      if (this.fileRepository == null) {
        this.fileRepository = new FileRepository(server);

        this.fileRepository.setSessionId(this.sessionId);
      }

      return urlString = this.fileRepository.getProductUrl(appName, getToken());
    } catch (Throwable e) {
      logger.logStackTrace(e); } finally {
      CalcManagerTraceMessages.trace(27, new Object[] { appName, urlString });
      logger.exiting(true);
    }
    return urlString;
  }

  /**
   * Returns an array of the given length with every slot set to value; a length of zero gives an
   * empty array.
   */
  private String[] createDimArray(int length, String value) {
    String[] dimensions = new String[length];

    for (int i = 0; i < dimensions.length; i++) {
      dimensions[i] = value;
    }

    return dimensions;
  }

  public static Server getServer()
  {
    // Null until Initialize has registered a server.
    return server;
  }

  public boolean supportsNonUniqueMembers(IApplication application)
  {
    // This provider reports no support for non-unique member names, for applications or plan
    // types.
    return false;
  }

  public boolean supportsNonUniqueMembers(IDatabase database)
  {
    return false;
  }

  /**
   * Returns a plan type's property name at index, so Capex with RATES_DENSITY_PROP gives
   * RatesCapexDensity. For an id outside the six keys the lookup is null and the indexing throws
   * NullPointerException.
   */
  public static String getPlanTypeProperty(String planTypeId, int index)
  {
    return planTypeMap.get(planTypeId)[index];
  }

  /**
   * Collects dimension ids in array order, which lets property responses be matched back to
   * dimensions by position.
   */
  private static int[] getDimensionIDs(IDimension[] dimensions)
  {
    int[] dimensionIds = new int[dimensions.length];

    for (int i = 0; i < dimensionIds.length; i++) {
      dimensionIds[i] = dimensions[i].getDimensionID();
    }

    return dimensionIds;
  }
}
