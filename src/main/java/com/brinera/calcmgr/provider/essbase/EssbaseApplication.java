/*
 * Adapts the generic application model to Essbase. Operations on data and outlines go to the
 * EssbaseProvider returned by getProvider(): member lookups, calculations, allocations, variables,
 * MaXL and scripts. Feature checks branch on the product context (FUSION_SP, FUSION_GL or another
 * value) and on whether the application is ASO or BSO. Some checks also read flags from
 * ConfigurationManager. Shared state is the property map in CMApplication, which holds the
 * front-end, cluster, debug and server values, and a cached user-defined function store that
 * getUserDefinedFunctions builds on first use.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.beans.ASOAllocationBean;
import com.brinera.calcmgr.beans.ASOGLRule;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.EssbaseASORule;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableFilter;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableInfoBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.EnumPropJSONConverter;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.KeyValue;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.functions.Function;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.DimensionFilter;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.SPProductSessionContext;
import com.brinera.css.common.CSSUserIF;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <P>
 * This is an Essbase-specific application object, and serves to encapsulate any
 * Essbase-specific application-level logic.
 * </P>
 */
public class EssbaseApplication extends CMApplication implements IEssbaseApplication {

    /**
     * Serialization identity for this application object.
     */
    static final long serialVersionUID = -1532103406044309564L;

    // Essbase-specific property implementations
    public static final Integer FRONT_END_KEY = new Integer(15);
    /**
     * Property-map keys used with setProperty/getProperty and get/getBoolean; FRONT_END_KEY drives
     * isSourcePlanning and isExcluded.
     */
    public static final Integer CLUSTER_KEY = new Integer(16);
    public static final Integer DEBUG_ENABLED_KEY = new Integer(17);
    /**
     * setEssbaseServer and getEssbaseServer store the server under
     * IPlanningApplication.ESSBASE_SERVER_KEY, not under this constant.
     */
    public static final Integer ESSBASE_SERVER_KEY = new Integer(18);

    /**
     * Object type codes allowed in each Fusion context; getAllowedObjectTypes returns these arrays
     * themselves, so writing into a returned array changes the answer for every instance.
     */
    private static int[] FUSION_GL_OBJECTS = { 2, 1, 11, 3, 13 };
    private static int[] FUSION_SP_OBJECTS = { 2, 19, 1, 8, 11, 3, 13 };

    /**
     * Object type codes for the default context, chosen by ASO versus BSO; only the BSO set
     * contains 19, which isSupportedObjectType can still admit for ASO behind a configuration
     * flag.
     */
    private static int[] DEFAULT_ASO_OBJECTS = { 1, 11, 3, 13 };
    private static int[] DEFAULT_BSO_OBJECTS = { 19, 1, 8, 11, 3, 13 };

    /**
     * Category names that mark user-defined functions; CDF is stamped on every function built from
     * provider data, and both names route lookups to the application function store.
     */
    private static final String CDF = "cdf";
    private static final String CDM = "cdm";
    /**
     * Limit quoted in the too-long-name message of validateObjectName; the length test there uses
     * a literal 8, so the two must be kept equal.
     */
    private static final int MAX_OBJECT_NAME = 8;

    /**
     * Each constructor passes 132 to CMApplication and, where it sets a context, marks the
     * application as ESSBASE.
     */
    public EssbaseApplication() {
        super(null, 132);
        super.setProductContext(ProductContext.ESSBASE);
    }

    public EssbaseApplication(Product product) {
        super(product, 132);
        super.setProductContext(ProductContext.ESSBASE);
    }

    /**
     * When an existing application is given, the product context is left as the superclass
     * constructor left it; ESSBASE is only forced when app is null.
     */
    public EssbaseApplication(Product product, IApplication app) {
        super(product, app, 132);
        if (app == null)
            super.setProductContext(ProductContext.ESSBASE);
    }

    public boolean supportPlanTypes() {
        return true;
    }

    public void setClusterName(String name) {
        super.setProperty(CLUSTER_KEY, name);
    }

    /**
     * Util.toString turns the stored cluster property into a String, including when the property
     * was never set.
     */
    public String getClusterName() {
        return Util.toString(super.getProperty(CLUSTER_KEY));
    }

    /**
     * The provider receives this application's own name first; the planTypeName and
     * applicationName arguments follow, and the user argument is not passed on.
     */
    public Integer getUserRole(CSSUserIF user, String applicationName, String planTypeName) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getUserRole(getName(), planTypeName, applicationName);
    }

    //
    // Member Selector support
    //
    public IMember[] getMembersLike(IDatabase db, IDimension dimInfo, String fieldName, String fieldVal)
            throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getMembersLike(db, dimInfo, fieldName, fieldVal);
    }

    public IMember[] getMembersSiblAnces(IDatabase db, IDimension dimInfo, String memberName) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getISiblingsAncestors(db, dimInfo, memberName);
    }

    //
    // Support for User-defined and Calculation Manager-specific functions
    //

    public FunctionStore getUserDefinedFunctions() throws Exception {
        // A store cached by an earlier call is returned at once, so the provider is queried at
        // most once per store.
        FunctionStore store = super.getUserDefinedFunctionStore();
        if (store != null)
            return store;

        String[][] cdmcdf = null;
        FunctionStore fnstore = null;
        GenericLogger.entering();
        try {
            try {
                // Retrieve the function info from the CDM/F
                EssbaseProvider provider = (EssbaseProvider) getProvider();
                // The provider returns one row per user-defined function; getCdmCdfXML reads name,
                // parameter text and description from each row.
                cdmcdf = provider.getCDM_CDF(this);

                fnstore = getCdmCdfXML(cdmcdf, getName());
                // Descriptions come from the provider as they are, so the store is marked as
                // needing no localization.
                fnstore.setNeedToLocalize(false);
            } catch (Throwable t) {
                // Any failure while fetching or parsing, including a null row array, is logged and
                // leaves fnstore null, which the next step turns into an empty store.
                GenericLogger.logStackTrace(t);
            }
            if (fnstore == null)
                fnstore = FunctionStore.createEmptyStore(getName());
            // Even an empty fallback store is cached, so a failed lookup is not retried on later
            // calls.
            setUserDefinedFunctionStore(fnstore);
            return fnstore;
        } finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Builds the store in four steps: one Function per provider row, then context categories, then
     * the built-in CDF set, then removal of the two debug functions.
     */
    private FunctionStore getCdmCdfXML(String[][] cdmcdf, String appname) {
        FunctionStore fnstore = new FunctionStore(appname, "");
        for (int i = 0; i < cdmcdf.length; i++) {
            String[] sa = cdmcdf[i];

            // Row layout: index 0 is the function name, index 1 the parameter text parsed by
            // CalcMgrCDF.getParamInfo, index 2 the description; a row shorter than three entries
            // fails here.
            Function fn = new Function(sa[0]);
            fn.setDescription(sa[2]);
            fn.setCategory(CDF);
            fn.setParameterList(CalcMgrCDF.getParamInfo(sa[1], null));

            fnstore.getFunctions().addFunction(fn);
        }

        // Context categories are copied from the shared Calcscript store so user functions show up
        // under the same contexts as built-in functions.
        FunctionStore defstore = FunctionStore.getInstance("Calcscript");
        fnstore.setContextInfo(defstore.getContextCategories());

        // The CalcMgrCDF set is merged in through replace, after the provider rows are added.
        fnstore.replace(CalcMgrCDF.getCDFs());

        // The two debug functions are removed last, so they are absent even when replace brought
        // them in.
        fnstore.getFunctions().removeFunction("@JDebug");
        fnstore.getFunctions().removeFunction("@JSendDebug");
        return fnstore;
    }

    public void deploy(String planType, String ruleName, String ruleText, VariableBean[] vars) throws Exception {
        // Packs the arguments into a pooled map under the keys deploy(Map) reads; the finally
        // block returns the map to CHashMapCache whether deploy succeeds or throws.
        Map<Object, Object> parameterMap = CHashMapCache.getMap(true);
        try {
            parameterMap.put("application", this.getName());
            parameterMap.put("plantype", planType);
            parameterMap.put("script", ruleText);
            parameterMap.put("name", ruleName);
            parameterMap.put("vars", vars);
            deploy(parameterMap);
        } finally {
            CHashMapCache.releaseChildren(parameterMap);
        }
    }

    /**
     * Validates a script by running the provider's calculate with the boolean argument set to true
     * and no message handler, against this application and plan type.
     */
    public void validate(String planTypeName, String rule) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        provider.calculate(getName(), planTypeName, rule, true, null);
    }

    public String[][] getVariables(String planTypeName) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getVariables(getName(), planTypeName);
    }

    /**
     * Same as the one-argument form, but the volumes array is also passed to the provider.
     */
    public String[][] getVariables(String planType, String[] volumes) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getVariables(getName(), planType, volumes);
    }

    /**
     * Reports Unicode only when the type stored under CMApplication.TYPE_KEY matches "utf8"
     * through Util.compare; a missing type gives false. validateObjectName relies on this for the
     * 8-character limit.
     */
    public boolean isUnicode() {
        String appType = (String) get(CMApplication.TYPE_KEY);
        return Util.compare("utf8", appType, true);
    }

    /**
     * Validation counterpart of executeCustomCalc: it passes true as the last flag, with no
     * handler.
     */
    public void validateCustomCalc(IDatabase planTypeName, String referencePovCtx, String sourceRegion,
            String targetRegion, String debitMember, String creditMember, String scalingOption, String allocationOption)
            throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        provider.executeCustomCalc(planTypeName, referencePovCtx, sourceRegion, targetRegion, debitMember, creditMember,
                scalingOption, allocationOption, true);
    }

    /**
     * Runs the custom calculation for real. The flag before the handler is false, and a trailing
     * false follows the handler.
     */
    public void executeCustomCalc(IDatabase db, String referencePovCtx, String sourceRegion, String targetRegion,
            String debitMember, String creditMember, String scalingOption, String allocationOption,
            CustomCalcMessageHandler handler) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        provider.executeCustomCalc(db, referencePovCtx, sourceRegion, targetRegion, debitMember, creditMember,
                scalingOption, allocationOption, false, handler, false);
    }

    /**
     * Validates an allocation. Every nullable Long option goes through getLongValue, so an option
     * left null reaches the provider as -1. The final true differs from executeAllocation, which
     * passes false, a handler and a trailing false.
     */
    public void validateAllocation(IDatabase planTypeName, String referencePovCtx, String sourceRegion,
            String amountContext, String amountalias, String targetRegion, String targetalias,
            Long allocationOptions, String debitMember, String creditMember, String amountIncludeRegion,
            String amountExcludeRegion, String basisRegion, String basisalias, String basisIncludeRegion,
            Long zeroAmountOption, Long allocationMethodOption, Long userScalingOption, Long validationOption,
            Long zeroBasisOption, Long negativeBasisOption, Long computeBasisFrom, String scopeRegion,
            String scopeDimension) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        // allocationOptions is passed as the Long it was given, without the null-to-minus-one
        // conversion that the other options get.
        provider.executeAllocation(planTypeName, referencePovCtx, sourceRegion, amountContext, amountalias, targetRegion,
                targetalias, allocationOptions, debitMember, creditMember, amountIncludeRegion, amountExcludeRegion,
                basisRegion, basisalias, basisIncludeRegion, getLongValue(zeroAmountOption, -1),
                getLongValue(allocationMethodOption, -1), getLongValue(userScalingOption, -1),
                getLongValue(validationOption, -1), getLongValue(zeroBasisOption, -1),
                getLongValue(negativeBasisOption, -1), getLongValue(computeBasisFrom, -1), scopeRegion, scopeDimension,
                true);
    }

    /**
     * Unboxes a nullable Long. For example, null with default -1 gives -1, and Long 3 gives 3.
     */
    private long getLongValue(Long val, long defValue) {
        if (val != null)
            return val.longValue();
        else
            return defValue;
    }

    /**
     * Execution counterpart of validateAllocation, with the same -1 defaults for the nullable
     * options; msgHandler is handed to the provider.
     */
    public void executeAllocation(IDatabase planTypeName, String referencePovCtx, String sourceRegion,
            String amountContext, String amountalias, String targetRegion, String targetalias,
            Long allocationOptions, String debitMember, String creditMember, String amountIncludeRegion,
            String amountExcludeRegion, String basisRegion, String basisalias, String basisIncludeRegion,
            Long zeroAmountOption, Long allocationMethodOption, Long userScalingOption, Long validationOption,
            Long zeroBasisOption, Long negativeBasisOption, Long computeBasisFrom, String scopeRegion,
            String scopeDimension, CustomCalcMessageHandler msgHandler) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        provider.executeAllocation(planTypeName, referencePovCtx, sourceRegion, amountContext, amountalias, targetRegion,
                targetalias, allocationOptions, debitMember, creditMember, amountIncludeRegion, amountExcludeRegion,
                basisRegion, basisalias, basisIncludeRegion, getLongValue(zeroAmountOption, -1),
                getLongValue(allocationMethodOption, -1), getLongValue(userScalingOption, -1),
                getLongValue(validationOption, -1), getLongValue(zeroBasisOption, -1),
                getLongValue(negativeBasisOption, -1), getLongValue(computeBasisFrom, -1), scopeRegion, scopeDimension,
                false, msgHandler, false);
    }

    /**
     * The provider receives the descendant before the ancestor, the reverse of this method's
     * parameter order.
     */
    public boolean isLevelZeroDescandant(IDatabase dbInfo, IDimension dimInfo, String ancestor, String descendant)
            throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.isLevel0Descendant(dbInfo, dimInfo, descendant, ancestor);
    }

    public int evaluateFunctionMemberCount(String planType, String dimName, String function) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.evaluateFunctionMemberCount(this.getName(), planType, dimName, function);
    }

    public Map<String, IMember> validateAndGetMember(IDatabase db, String dimName, String memberName) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.validateAndGetMember(db, dimName, memberName);
    }

    public Object[][] validateAndGetMembers(IDatabase db, String dimName, String[] memberNames) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.validateAndGetMembers(db, dimName, memberNames);
    }

    public void calculate(IDatabase planTypeName, String strCalc, Properties runtimeSubVars, IStatusMonitor monitor)
            throws Exception {
        this.calculate(planTypeName, strCalc, runtimeSubVars, monitor, null);
    }

    /**
     * Only the database's application name and plan type name, the script, false, msgHandler and a
     * trailing false reach the provider; runtimeSubVars and monitor are not passed on.
     */
    public void calculate(IDatabase planTypeName, String strCalc, Properties runtimeSubVars, IStatusMonitor monitor,
            CustomCalcMessageHandler msgHandler) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        provider.calculate(planTypeName.getApplicationName(), planTypeName.getName(), strCalc, false, msgHandler, false);
    }

    /**
     * Accepts the front-end flag either as a Boolean or as any object whose text is "true" in any
     * letter case; for example, the string "TRUE" gives true, "yes" gives false, and an absent
     * value gives false.
     */
    public boolean isSourcePlanning() {
        Object value = get(FRONT_END_KEY);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        if (value == null)
            return false;
        return "true".equalsIgnoreCase(value.toString());
    }

    public String[] getUsers(String provider, String plantype) throws Exception {
        EssbaseProvider essbaseProv = (EssbaseProvider) getProvider();
        return essbaseProv.getUsers(provider, plantype);
    }

    /**
     * fetch member children in JSON format.
     */
    public String getChildrenMembersJSON(String database, Map<?, ?> paramMap) throws Exception {
        // These three JSON member-selector methods share one pattern: resolve the named database,
        // report a missing one through PlanTypeNotFoundException.throwDatabaseNotFound, then hand
        // the database and request parameters to a new MemberSelectorHandler.
        IDatabase db = getDatabase(database);
        if (db == null) {
            PlanTypeNotFoundException.throwDatabaseNotFound(this, database);
        }
        MemberSelectorHandler helper = new MemberSelectorHandler();
        return helper.getChildrenMembersJSON(db, paramMap);
    }

    /**
     * locate essbase member in JSON format.
     */
    public String locateEssbaseMemberJSON(String database, Map<?, ?> paramMap) throws Exception {
        IDatabase db = getDatabase(database);
        if (db == null) {
            PlanTypeNotFoundException.throwDatabaseNotFound(this, database);
        }
        MemberSelectorHandler helper = new MemberSelectorHandler();
        return helper.locateEssbaseMemberJSON(db, paramMap);
    }

    /**
     * Fetch essbase members in JSON format.
     */
    public String findEssbaseMembersJSON(String database, Map<?, ?> paramMap) throws Exception {
        IDatabase db = getDatabase(database);
        if (db == null) {
            PlanTypeNotFoundException.throwDatabaseNotFound(this, database);
        }
        MemberSelectorHandler helper = new MemberSelectorHandler();
        return helper.findEssbaseMembersJSON(db, paramMap);
    }

    /**
     * The database lookup here only checks that the plan type exists; the provider is called with
     * the application and plan type names, not with the resolved database.
     */
    public List<String> getCalcScriptsList(String planType) throws Exception {
        IDatabase db = getDatabase(planType);
        if (db == null) {
            PlanTypeNotFoundException.throwDatabaseNotFound(this, planType);
        }
        EssbaseProvider prov = (EssbaseProvider) this.getProvider();
        return prov.getCalcScriptsList(getName(), planType);
    }

    /**
     * Checks that the named cube exists before asking the provider to load the listed scripts with
     * the given import options.
     */
    public void loadCalcScripts(String asoCubeName, List<String> ruleNames, Map<String, String> importOptions)
            throws Exception {
        IDatabase db = getDatabase(asoCubeName);
        if (db == null) {
            PlanTypeNotFoundException.throwDatabaseNotFound(this, asoCubeName);
        }
        EssbaseProvider prov = (EssbaseProvider) this.getProvider();
        prov.loadCalcScripts(this.getName(), asoCubeName, ruleNames, importOptions);
    }

    // @see
    // com.brinera.calcmgr.metadata.CMApplication#getEnumPropertiesJSON()
    public String getEnumPropertiesJSON() {
        // dispose runs in the finally block, so the JSON helper is released even when toString
        // throws.
        EssbasePropertyJSON jsonutil = new EssbasePropertyJSON();
        try {
            return jsonutil.toString();
        } finally {
            jsonutil.dispose();
        }
    }

    /**
     * Tied directly to the debug-enabled property set through setDebugEnabled.
     */
    public boolean isDebugCDFRegistered() {
        return isDebugEnabled();
    }

    public String getAnyLeafMember(String planType, String dimension) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getAnyLeafMember(getName(), planType, dimension);
    }

    /**
     * Uses any leaf member of the dimension, looked up by the database and dimension names under
     * this application.
     */
    public String getMemberForMemberBlock(IDatabase db, IDimension dim) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getAnyLeafMember(getName(), db.getName(), dim.getName());
    }

    public int evaluateLimits(IDatabase db, String dimName, String fnName, String memName) throws Exception {

        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.evaluateLimits(db, dimName, fnName, memName);
    }

    /**
     * Only FUSION_GL excludes dimensions; there getAllocationBeanID gives -24, and the amount,
     * time-level and scenario dimensions of that template are returned. Every other context gets
     * an empty array.
     */
    public Dimension[] getOffsetExcludeDimensions() {
        if (getProductContext() == ProductContext.FUSION_GL) {
            int tmplId = this.getAllocationBeanID(null);
            return new Dimension[] { ASOAllocationBean.getAmountDim(tmplId), ASOAllocationBean.getTimeLevelDim(tmplId),
                    ASOAllocationBean.getScenarioDim(tmplId) };
        } else {
            return Dimension.EMPTY_ARRAY;
        }
    }

    /**
     * In FUSION_GL, the amount and time-level dimensions are removed from all of the database's
     * dimensions, and the rest then go through DimensionFilter's exclusion filter; other contexts
     * use the database's own non-excluded list.
     */
    public IDimension[] getLoopDimensions(IDatabase db) throws Exception {
        if (getProductContext() == ProductContext.FUSION_GL) {
            int tmplId = this.getAllocationBeanID(null);

            return DimensionFilter.filterExcludedDimensions(Dimension.removeDims(db.getDimensions(),
                    new Dimension[] { ASOAllocationBean.getAmountDim(tmplId), ASOAllocationBean.getTimeLevelDim(tmplId) }));
        } else {
            return db.getNonExcludedDimensions();
        }
    }

    /**
     * In FUSION_GL, the allocation template's amount and time-level dimensions are hidden from the
     * given list; other contexts return the given array as it is.
     */
    public IDimension[] getVisibleDimensions(IDatabase db, IDimension[] dimensions) {
        if (getProductContext() == ProductContext.FUSION_GL) {
            int tmplId = this.getAllocationBeanID(null);
            Dimension[] dims = new Dimension[] { ASOAllocationBean.getAmountDim(tmplId), ASOAllocationBean.getTimeLevelDim(tmplId) };
            return Dimension.removeDims(dimensions, dims);

        } else {
            return dimensions;
        }
    }

    /**
     * Method to check the missing members in member block
     * 
     * @param dimensions
     * @param memberNames
     * @return An array of dimension names from the list given
     */
    public String[] getMissingMemberDimensions(IDimension[] dimensions, Dimension[] memberNames) {
        // Only FUSION_GL reports missing dimensions. A dimension counts as missing when no entry
        // in memberNames has its name (compared ignoring case), or when the first such entry has
        // empty member text. For example, with dimensions Account and Entity and entries
        // Account="A1" and Entity="", the result is ["Entity"].
        if (getProductContext() == ProductContext.FUSION_GL) {
            if (!Util.isEmpty(dimensions)) {
                List<String> missingDims = ArrayListCache.getArrayList();
                try {
                    for (IDimension dim : dimensions) {
                        boolean found = false;
                        // Only the first entry for the dimension counts
                        for (Dimension memName : memberNames) {
                            if (memName.getName().equalsIgnoreCase(dim.getName())) {
                                // A later entry for the same dimension with text does not count,
                                // because the loop breaks at the first match.
                                found = !Util.isEmpty(memName.getMemberText());
                                break;
                            }
                        }
                        if (!found) {
                            missingDims.add(dim.getName());
                        }
                    }
                    if (missingDims.isEmpty()) {
                        return Util.EMPTY_STRINGS;
                    }
                    // The list is copied into a new array before the finally block returns the
                    // pooled list to ArrayListCache.
                    return missingDims.toArray(new String[missingDims.size()]);
                } finally {
                    ArrayListCache.releaseList(missingDims);
                }
            } else {
                return Util.EMPTY_STRINGS;
            }
        } else {
            return Util.EMPTY_STRINGS;
        }
    }

    /**
     * Debug support depends only on the plan type's own BSO flag, not on the product context.
     */
    public boolean supportsDebug(IDatabase planType) {
        return planType.isBSO();
    }

    /**
     * Method to check if Essbase supports calculation types.
     **/
    public boolean supportCalcTypes() {
        return false;
    }

    /**
     * Essbase is never initialized.
     */
    public boolean isInitialized() {
        return false;
    }

    /**
     * Allow Variables for rule set elements
     */
    public boolean allowVariablesForRuleSetElements() {
        return false;
    }

    /**
     * Allow Variable Usages for Rule Set Elements
     */
    public boolean allowVariableUsagesInRuleSet() {
        // Only the two Fusion contexts allow variable usages in rule sets; the parallel-execution
        // check below uses the same test.
        ProductContext productContext = getProductContext();
        return productContext == ProductContext.FUSION_GL || productContext == ProductContext.FUSION_SP;
    }

    /**
     * Allow parallel on rule set
     */
    public boolean allowParallelExecInRuleSet() {
        ProductContext productContext = getProductContext();
        return productContext == ProductContext.FUSION_GL || productContext == ProductContext.FUSION_SP;
    }

    /**
     * Allow Variable Usages for Rule
     */

    public boolean allowVariableUsagesInRule() {
        return true;
    }

    /**
     * In RTP only case we dont need the sub var info
     */
    public VariableFilter getVariableUsageUpdateFilter() {
        return VariableFilter.getRTPFilter();
    }

    /**
     * Can show calc script in rule set
     */

    public boolean canShowScriptInRuleSet() {
        // Needs both the FUSION_GL context and the DEBUG_ASO configuration flag; the flag defaults
        // to false.
        return (getProductContext() == ProductContext.FUSION_GL) && ConfigurationManager.getProperty("DEBUG_ASO", false);
    }

    /**
     * Allow debug for rules
     */

    public boolean allowDebug(String planType, int objectType) {
        // allowDebug and allowAnalyze share the same rules. Only rule object types qualify.
        // FUSION_SP needs BSO plus either FUSION_ALLLOW_LAUNCH or FUSION_ENABLED, FUSION_GL never
        // qualifies, and any other context needs BSO. Any Throwable thrown while deciding gives
        // false.
        if (!RepoObjTypes.isRule(objectType))
            return false;
        try {
            switch (getProductContext()) {
            case FUSION_SP:
                return isBSO() && (ConfigurationManager.getProperty("FUSION_ALLLOW_LAUNCH", false) || ConfigurationManager.getProperty(
                        "FUSION_ENABLED", false));
            case FUSION_GL:
                return false;
            default:
                return isBSO();
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Allow Analyze for rules
     */

    public boolean allowAnalyze(String planType, int objectType) {
        if (!RepoObjTypes.isRule(objectType))
            return false;
        try {
            switch (getProductContext()) {
            case FUSION_SP:
                return isBSO() && (ConfigurationManager.getProperty("FUSION_ALLLOW_LAUNCH", false) || ConfigurationManager.getProperty(
                        "FUSION_ENABLED", false));
            case FUSION_GL:
                return false;
            default:
                return isBSO();
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Allow launch for product
     */

    public boolean allowLaunch(int objectType) {
        // Only rule types can launch. FUSION_SP needs BSO and either flag; FUSION_GL needs ASO and
        // FUSION_ALLLOW_LAUNCH alone; every other context allows launching any rule, ASO or BSO.
        if (!RepoObjTypes.isRule(objectType))
            return false;
        switch (getProductContext()) {
        case FUSION_SP:
            return isBSO()
                    && (ConfigurationManager.getProperty("FUSION_ALLLOW_LAUNCH", false) || ConfigurationManager.getProperty(
                            "FUSION_ENABLED", false));
        case FUSION_GL:
            return isASO() && ConfigurationManager.getProperty("FUSION_ALLLOW_LAUNCH", false);
        default:
            return true;
        }
    }

    /**
     * Allow deploy for rule/rule set
     */
    public boolean allowDeploy(int objectType) {
        // The Fusion contexts deploy both rules and rule sets. Otherwise ASO deploys nothing, and
        // BSO deploys rules only.
        if (getProductContext() == ProductContext.FUSION_GL || (getProductContext() == ProductContext.FUSION_SP)) {
            return RepoObjTypes.isRule(objectType) || RepoObjTypes.isRuleSet(objectType);
        }
        if (isASO())
            return false;

        return RepoObjTypes.isRule(objectType);

    }

    /**
     * Supported system template
     */

    public boolean supportsSystemTemplate(TemplateBean bean, String planType) {
        // A template from another product is never supported. Within the product, FUSION_SP and
        // default BSO accept every template except the allocation IDs -24 and -240, while
        // FUSION_GL and default ASO accept none.
        if (bean.getProductID() == getProductID()) {
            switch (getProductContext()) {
            case FUSION_SP:
                // Allocation templates excluded
                return (bean.getId() != -24 && bean.getId() != -240);
            case FUSION_GL:

                return false;
            default:
                if (isASO()) {
                    return false;
                } else {
                    // BSO supports all system templates except the allocation ones
                    return (bean.getId() != -24 && bean.getId() != -240);
                }
            }
        }
        return false;
    }

    /**
     * Get allocation bean templateBeanID
     * 
     * @return Allocation bean templateBeanID
     */
    public int getAllocationBeanID(IDatabase plantype) {
        // The allocation template ID is -24 for FUSION_GL and -240 for ASO in other contexts; -1
        // means no allocation template. The dimension methods above pass null and depend on the
        // FUSION_GL value.
        switch (getProductContext()) {
        case FUSION_SP:
            // Allocation template currently not supported in SP
            return -1;
        case FUSION_GL:
            return -24;
        default:
            return isASO() ? -240 : -1;
        }
    }

    /**
     * Support rule set creation
     */
    public boolean supportRuleSet() {
        switch (getProductContext()) {
        case FUSION_SP:
            return true;
        case FUSION_GL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Support RTP for variable types
     */
    public boolean supportRTP(String planType, int varType) {
        // A varType of -1 always allows runtime prompts; otherwise FUSION_GL allows them only for
        // type 3, and every other context allows all types.
        if (varType == -1)
            return true;
        switch (getProductContext()) {
        case FUSION_SP:
            return true;
        case FUSION_GL:
            return 3 == varType;
        default:
            return true;
        }
    }

    /**
     * Supports variable usages
     */
    public boolean supportVariableUsages() {
        return true;
    }

    /**
     * Essbase supports POV driven DTP..
     */
    public boolean supportsPOVDTP() {
        return true;
    }

    /**
     * Allowed object types for the product context
     */
    public int[] getAllowedObjectTypes(String planType) {
        switch (getProductContext()) {
        case FUSION_SP:
            return FUSION_SP_OBJECTS;
        case FUSION_GL:
            return FUSION_GL_OBJECTS;
        default:
            if (isASO())
                return DEFAULT_ASO_OBJECTS;
            return DEFAULT_BSO_OBJECTS;

        }
    }

    /**
     * Whether supported for object types
     */
    public boolean isSupportedObjectType(String planType, int objectType) {
        // Checks membership in the context's allowed list first. Type 19 has a second path for ASO
        // applications: with ENABLE_ASO_TEMPLATE_NODE set, an ASO application in the default
        // context, whose list lacks 19, still accepts it.
        int[] allownodes = getAllowedObjectTypes(planType);
        for (int p : allownodes)
            if (objectType == p)
                return true;

        if (objectType == 19 && this.isASO() && ConfigurationManager.getProperty("ENABLE_ASO_TEMPLATE_NODE", false))
            return true;

        return false;

    }

    public IDimension[] getVisibleDimensions(IOutlineSource outline, IDimension[] dimensions) {
        switch (getProductContext()) {
        case FUSION_GL:
            int tmplId = this.getAllocationBeanID(null);
            Dimension[] dims = new Dimension[] { ASOAllocationBean.getAmountDim(tmplId),
                    ASOAllocationBean.getTimeLevelDim(tmplId) };

            return Dimension.removeDims(dimensions, dims);
        default:
            return dimensions;
        }
    }

    /**
     * Mark for deployment
     */
    public boolean canMarkObjectsForDeployment() {
        // Both Fusion contexts allow marking; other contexts allow it only for BSO.
        switch (getProductContext()) {
        case FUSION_SP:
            return true;
        case FUSION_GL:
            return true;
        default:
            return isBSO();
        }
    }

    /**
     * Can set deploy status object types
     */
    public boolean canSetDeployStatus(int objecttype) {
        // Fusion contexts accept object types 1 and 2; other contexts accept type 1 on BSO and
        // nothing on ASO.
        switch (getProductContext()) {
        case FUSION_SP:
        case FUSION_GL:
            return objecttype == 1 || objecttype == 2;
        default:
            if (isBSO())
                return objecttype == 1;
            return false;
        }
    }

    /***
     * Supports outline formula
     */
    public boolean supportsOutlineFormula() {
        return isBSO();
    }

    public boolean supportsMetadataLoopInTemplate() {
        return true;
    }

    public boolean supportMacros() {
        return true;
    }

    public VariableInfoBean[] getSupportedVariables() {
        // The pooled list collects one info bean per supported variable type. Type 9 is built with
        // an extra flag and a type array. The list is copied into an array and released in the
        // finally block.
        List<VariableInfoBean> varupl = ArrayListCache.getArrayList();
        try {
            varupl.add(new VariableInfoBean(0));
            varupl.add(new VariableInfoBean(1));
            varupl.add(new VariableInfoBean(2));
            varupl.add(new VariableInfoBean(3));
            varupl.add(new VariableInfoBean(4));
            varupl.add(new VariableInfoBean(5));
            varupl.add(new VariableInfoBean(7));
            varupl.add(new VariableInfoBean(9, false, new int[] { 15, 22 }));
            varupl.add(new VariableInfoBean(13));
            varupl.add(new VariableInfoBean(18));

            // In FUSION_GL, runtime prompts are switched off for every type except 3, matching
            // supportRTP.
            if (getProductContext() == ProductContext.FUSION_GL && getProductContext() == ProductContext.FUSION_GL) {
                // Only type 3 allows RTP
                for (VariableInfoBean o : varupl) {
                    o.setAllowRTP(o.getType() == 3);
                }
            }

            return varupl.toArray(new VariableInfoBean[varupl.size()]);
        } finally {
            ArrayListCache.releaseList(varupl);
        }
    }

    public boolean supportsDebug() {
        return isBSO();
    }

    public void setDebugEnabled(boolean enabled) {
        // Stored as a Boolean, which isDebugEnabled casts back; an unset property reads as false.
        super.setProperty(DEBUG_ENABLED_KEY, enabled ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isDebugEnabled() {
        Boolean val = (Boolean) super.getProperty(DEBUG_ENABLED_KEY);
        return val != null && val.booleanValue();
    }

    @SuppressWarnings("unchecked")
    public <T> T getInterface(Class<T> ifClass) throws IllegalArgumentException {
        // Only IEssbaseApplication is served, by returning this object. Any other class, or null,
        // throws IllegalArgumentException.
        if (IEssbaseApplication.class.equals(ifClass)) {
            return (T) this;
        } else {
            IllegalArgumentException e = new IllegalArgumentException();
            throw e;
        }
    }

    // IEssbaseApplication

    private static String[] SUPPORTED_ASO_DIM_TYPES = { "Accounts", "Attribute", "Time", "Time Date" };
    private static String[] SUPPORTED_BSO_DIM_TYPES = { "None", "Accounts", "Attribute", "Country", "Currency Partition",
            "Time" };

    /**
     * Returns the shared static arrays, chosen by ASO versus BSO, so callers share one instance.
     */
    public String[] getSupportedDimensionTypes() {

        if (isASO())
            return SUPPORTED_ASO_DIM_TYPES;
        else
            return SUPPORTED_BSO_DIM_TYPES;

    }

    private static String GL_UNQ_ALIAS_TABLE = "COA_TREE_VERSION_ALIAS";

    /*
     * Default function store: fusion functions for ASO, calcscript otherwise
     */
    public FunctionStore getDefaultFunctionStore(IDatabase planType, String scriptText) {
        // ASO scripts use the FusionFunctions store and all others use Calcscript; plan type and
        // script text do not change the choice.
        if (isASO())
            return FunctionStore.getInstance("FusionFunctions");
        else
            return FunctionStore.getInstance("Calcscript");
    }

    /**
     * Function store with user defined functions, none for ASO
     */

    public FunctionStore getApplicationFunctionStore() throws Exception {
        // ASO applications have no application function store and get null; BSO applications get
        // the cached user-defined store.
        if (isASO())
            return null;
        else
            return getUserDefinedFunctions();
    }

    public FunctionStore getFunctionStoreForCategory(IDatabase plantype, String scriptType, String categoryName)
            throws Exception {
        // The categories "cdf" and "cdm" map to the application store, which is null for ASO; any
        // other category maps to the default store.
        if (Util.compare(categoryName, CDF, true) || Util.compare(categoryName, CDM, true))
            return this.getApplicationFunctionStore();
        else
            return getDefaultFunctionStore(plantype, scriptType);
    }

    public FunctionStore getFunctionStoreForParameter(IDatabase plantype, String scriptType, String categoryName,
            String parameterText) throws Exception {
        // For other categories, a function missing from the default store is looked up in the
        // application store instead. For example, a CDF name unknown to Calcscript on a BSO
        // application resolves to the user-defined store, while on ASO the result is null.
        if (Util.compare(categoryName, CDF, true) || Util.compare(categoryName, CDM, true))
            return getApplicationFunctionStore();
        else {
            FunctionStore fnStore = getDefaultFunctionStore(plantype, scriptType);
            Function fn = fnStore.getFunctions().getFunction(parameterText);
            if (fn == null) {
                return this.getApplicationFunctionStore();
            } else {
                return fnStore;
            }
        }
    }

    public boolean supportsCurrency() {
        return false;
    }

    /**
     * Returns null when the name is acceptable and a message otherwise. Generic name and
     * variable-name checks run first, in every context, and the first ValidationException message
     * is returned.
     */
    public String validateObjectName(int objecttype, String name) {
        boolean genericMsg = false;
        try {
            BeanUtils.validateName(name, objecttype);
            if (RepoObjTypes.isVariable(objecttype))
                VariableHelper.checkName(name);

        } catch (ValidationException e) {
            return e.getMessage();
        }
        // // More checks
        switch (getProductContext()) {
        case FUSION_SP:
        case FUSION_GL:
            return null;

        default:
            if (isBSO()) {
                // Non unicode BSO limits rule and variable names to 8 chars
                if (!isUnicode() && (RepoObjTypes.isRule(objecttype) || RepoObjTypes.isVariable(objecttype))
                        && name.length() > 8) {
                    genericMsg = true;
                }
                // This happens only for scripts and variables
                if (RepoObjTypes.isRule(objecttype) || RepoObjTypes.isVariable(objecttype)) {
                    try {
                        // For non-Unicode BSO, a failure of the 2150 check is reported with the
                        // length-limit message 2136; Unicode BSO returns the check's own message.
                        VariableHelper.checkName(name, 2150);
                    } catch (ValidationException e) {
                        if (isBSO() && !isUnicode()) {
                            return CalcManagerStrings.getString(2136, new Object[] { name,
                                    String.valueOf(MAX_OBJECT_NAME) });
                        } else {
                            return e.getMessage();
                        }
                    }
                }
                // Reached only when the 2150 check passed; an overlong non-Unicode name still gets
                // the length message.
                if (genericMsg) {
                    return CalcManagerStrings.getString(2136, new Object[] { name,
                            String.valueOf(MAX_OBJECT_NAME) });
                }
            }
            return null;
        }

    }

    public boolean supportSystemTemplates(IDatabase plantype) {
        // For BSO only
        return isBSO();
    }

    public IApplication[] filterApplications(IApplication[] allApps) {
        // Keeps only applications with the same product context and the same storage kind, ASO
        // with ASO and BSO with BSO; the result is copied out before the pooled list is released.
        List<IApplication> filteredApps = ArrayListCache.getArrayList();
        try {
            ProductContext ctx = this.getProductContext();
            for (IApplication appl : allApps) {
                if (ctx.equals(appl.getProductContext())) {
                    if ((isASO() && appl.isASO()) || (isBSO() && appl.isBSO())) {
                        filteredApps.add(appl);
                    }
                }
            }
            return filteredApps.toArray(new IApplication[filteredApps.size()]);

        } finally {
            ArrayListCache.releaseList(filteredApps);
        }

    }

    /**
     * Rule subtypes exist only in FUSION_SP; all four subtype methods below delegate to
     * SPProductSessionContext there and return empty or null elsewhere.
     */
    public boolean supportRuleSubtypes() {
        switch (getProductContext()) {
        case FUSION_SP:
            return true;
        case FUSION_GL:
            return false;
        default:
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public KeyValue<String, String>[] getRuleSubtypes() {
        switch (getProductContext()) {
        case FUSION_SP:
            return SPProductSessionContext.getRuleSubtypes();
        case FUSION_GL:
            return KeyValue.EMPTY_ARRAY;
        default:
            return KeyValue.EMPTY_ARRAY;

        }
    }

    public String getRuleSubtypeProperty() {
        switch (getProductContext()) {
        case FUSION_SP:
            return SPProductSessionContext.getRuleSubtypeProperty();
        case FUSION_GL:
            return null;
        default:
            return null;
        }
    }

    /**
     * A null input gives null before the context is checked.
     */
    public String getRuleSubtypeFromValue(String ruleSubtypeValue) {
        if (ruleSubtypeValue == null)
            return null;
        switch (getProductContext()) {
        case FUSION_SP:
            return SPProductSessionContext.getRuleSubtypeFromValue(ruleSubtypeValue);
        case FUSION_GL:
            return null;
        default:
            return null;
        }
    }

    public String getRuleSubtypeValueFromKey(String ruleSubtypeKey) {
        if (ruleSubtypeKey == null)
            return null;
        switch (getProductContext()) {
        case FUSION_SP:
            return SPProductSessionContext.getRuleSubtypeValueFromKey(ruleSubtypeKey);
        case FUSION_GL:
            return null;
        default:
            return null;
        }
    }

    public boolean supportDateEffectiveRules() {
        switch (getProductContext()) {
        case FUSION_SP:
            return false;
        case FUSION_GL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Two applications are the same type when the product IDs match and both are ASO or both are
     * BSO.
     */
    public boolean isSameType(IApplication otherapp) {
        if (getProductID() != otherapp.getProductID())
            return false;
        return (isASO() && otherapp.isASO()) || (isBSO() && otherapp.isBSO());

    }

    public OptimizerWarnings generateOptmizationMessages(IDatabase db, ICellFixer fixer, String scriptContent)
            throws Exception {
        EssbaseProvider provider = (EssbaseProvider) this.getProvider();
        return provider.generateOptmizationMessages(fixer, scriptContent);
    }

    @Override
    public boolean isExcluded() {
        // Applications whose front-end flag is set are hidden unless SHOW_PLAN_ESSBASE_APPS is
        // enabled.
        if (getBoolean(FRONT_END_KEY, false) && !ConfigurationManager.getProperty("SHOW_PLAN_ESSBASE_APPS", false))
            return true;
        return false;
    }

    @Override
    public boolean supportsOptmizationWarnings(IDatabase db) {
        return isBSO();
    }

    @Override
    public boolean supportsValidationValue() {
        // Validation values are supported in the two Fusion contexts only.
        return this.getProductContext().equals(ProductContext.FUSION_GL)
                || getProductContext().equals(ProductContext.FUSION_SP);
    }

    @Override
    public boolean supportsMemberID() {
        // Member IDs apply only in FUSION_GL; convertFromMemberIds and convertToMemberIds do
        // nothing in other contexts.
        return getProductContext() == ProductContext.FUSION_GL;

    }

    @Override
    public String getUniqueNameAliasTable() {
        // FUSION_GL names a fixed alias table for unique names; other contexts return null.
        if (getProductContext() == ProductContext.FUSION_GL)
            return GL_UNQ_ALIAS_TABLE;
        else
            return null;
    }

    @Override
    public boolean isValidSystemTemplate(String planTypeName, int templateBeanID) {
        // FUSION_GL accepts only template -24, and ASO in other contexts only -240. BSO accepts
        // any ID except those two, mirroring getAllocationBeanID.
        if (getProductContext() == ProductContext.FUSION_GL) {
            return templateBeanID == -24;
        } else if (isASO()) {
            return templateBeanID == -240;
        } else
            return ((templateBeanID != -24) && (templateBeanID != -240));

    }

    @Override
    public IASORule getASORule(String planType) {
        // FUSION_GL gets the GL rule implementation, and every other context the generic Essbase
        // ASO rule.
        if (getProductContext() == ProductContext.FUSION_GL)
            return new ASOGLRule();

        else
            return new EssbaseASORule();

    }

    public void setEssbaseServer(String server) {
        super.put(IPlanningApplication.ESSBASE_SERVER_KEY, server);
    }

    public String getEssbaseServer() {
        return super.getString(IPlanningApplication.ESSBASE_SERVER_KEY, null);
    }

    public void executeMaXL(String comm) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        // Runs the MaXL command text through the provider, passing null as the second argument.
        provider.executeMaxl(comm, null);
    }

    /**
     * Searches the plan type that owns the dimension. Any failure is logged and yields an empty
     * array rather than an exception.
     */
    public IMember[] findMembers(IDimension dim, String fieldName, String fieldVal) {
        try {
            return getMembersLike(dim.getPlanType(), dim, fieldName, fieldVal);
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
        }
        return IMember.EMPTY_ARRAY;
    }

    public String[][] enumProperties(IDimension dim) {
        // Parses this application's enum-property JSON into rows. On any failure the error is
        // logged and null is returned, so callers must handle null.
        String[][] enumProps = null;
        try {
            String jsonstr = getEnumPropertiesJSON();
            enumProps = EnumPropJSONConverter.getEnumProperties(jsonstr);
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
        }
        return enumProps;
    }

    public boolean supportsASO() {
        return true;
    }

    /**
     * Resolves one member by name through the provider, within the given alias table.
     */
    public IMember getMember(IDatabase dbInfo, String aliasTable, String dimName, String memberName) throws Exception {
        EssbaseProvider provider = (EssbaseProvider) getProvider();
        return provider.getMember(dbInfo, aliasTable, dimName, memberName);
    }

    /**
     * Converts a rule bean, or a plan-type or rule variable, from member IDs; other variable kinds
     * and other bean types are left alone. Any Throwable from the database lookup or the
     * conversion is caught here and not passed on.
     */
    @Override
    public void convertFromMemberIds(CoreBean bean) {
        if (this.supportsMemberID()) {
            if (bean instanceof RuleBean) {
                try {
                    IDatabase db = this.getDatabase(bean.getPlanType());
                    ASOGLRule.convertFromMemberIDs(db, (RuleBean) bean);
                } catch (Throwable t) {
                }
            } else if (bean instanceof VariableBean) {
                VariableBean varb = (VariableBean) bean;
                if (varb.isPlanTypeVariable() || varb.isRuleVariable()) {
                    try {
                        IDatabase db = this.getDatabase(bean.getPlanType());
                        ASOGLRule.convertFromMemberIDs(db, (VariableBean) bean);
                    } catch (Throwable t) {
                    }
                }
            }
        }

    }

    @Override
    public void convertToMemberIds(CoreBean bean) {
        if (this.supportsMemberID()) {
            if (bean instanceof RuleBean) {
                try {
                    IDatabase db = this.getDatabase(bean.getPlanType());
                    ASOGLRule.convertToMemberIDs(db, (RuleBean) bean);
                } catch (Throwable t) {
                }
            } else if (bean instanceof VariableBean) {
                VariableBean varb = (VariableBean) bean;
                if (varb.isPlanTypeVariable() || varb.isRuleVariable()) {
                    try {
                        IDatabase db = this.getDatabase(bean.getPlanType());
                        ASOGLRule.convertToMemberIDs(db, (VariableBean) bean);
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }
}
