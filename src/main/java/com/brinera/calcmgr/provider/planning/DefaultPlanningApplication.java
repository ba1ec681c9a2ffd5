/*
 * Supplies the Planning-specific behaviour of an application's metadata: capability flags, which
 * object types, variables, dimension types and system templates are allowed, and how member names
 * are checked. Most rules depend on whether the named plan type is ASO or BSO, found through
 * getDB; an unknown or unreadable plan type is treated as BSO. Members whose names carry the hsp_
 * prefix, or appear in the hidden-member list, belong to the HSP_Rates dimension and are accepted
 * without a database lookup. Remote work such as deploy, validate, calculate, migration and
 * function loading goes through a new MetadataProvider or PlanningValidator built from the
 * deployed URL and the provider token. Settings such as the Essbase server, currency flag, locale
 * and connection details are kept in the inherited property map, and some are fetched remotely
 * only on first use.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.beans.ASOPlanningRule;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.VariableFilter;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableInfoBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.KeyValue;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.Function;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.metadata.cache.MetadataCache;
import com.brinera.calcmgr.provider.essbase.CalcMgrCDF;

import java.io.File;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract: subclasses must supply the IApplication members not implemented here. Both
 * constructors set the product context to PLANNING after the superclass constructor has run, so
 * every instance reports that context.
 */
public abstract class DefaultPlanningApplication extends CMApplication implements IPlanningApplication {
    private static final long serialVersionUID = 7584428158312394816L;

    /**
     * Object type codes allowed for BSO plan types. The same array is used when the plan type is
     * blank, unknown or fails to load. getAllowedObjectTypes returns this shared array itself, so
     * callers must not modify it.
     */
    private static final int[] allowedBSOObjectTypes = { 2, 19, 1, 8, 11, 13, 3 };
    /**
     * ASO subset of the BSO codes: codes 19 and 8 are left out. It is shared and returned directly
     * in the same way as the BSO array.
     */
    private static final int[] allowedASOObjectTypes = { 2, 1, 11, 13, 3 };
    /**
     * Returned as-is by getSupportedDimensionTypes, so callers must not modify it.
     */
    private static final String[] supportedDimensionTypes = { "Account", "Currency", "Entity", "Period", "Scenario",
            "Version", "Year" };
    /**
     * Category names that send function-store lookups to the application's own store instead of
     * the default store.
     */
    private static final String CDF = "cdf", CDM = "cdm";

    /**
     * Values of TYPE_KEY that isProject and isPSB compare against, ignoring case.
     */
    public static final String PROJECT = "PROJECT", PSB = "PSB";
    
    public DefaultPlanningApplication(Product product, int sourceType) {
        super(product, sourceType);
        super.setProductContext(ProductContext.PLANNING);
    }
    
    public DefaultPlanningApplication(Product product, IApplication cachedApplication, int sourceType) {
        super(product, cachedApplication, sourceType);
        super.setProductContext(ProductContext.PLANNING);
    }

    @Override
    public boolean isSpecialUDA(String uda) {
        // Matching ignores case. A null uda gives false, because equalsIgnoreCase(null) returns
        // false.
        for (String spUda : IPlanningApplication.Special_UDAS) {
            if (spUda.equalsIgnoreCase(uda)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHiddenMember(String member) {
        for (String hMember : IPlanningApplication.HiddenMembers) {
            if (hMember.equalsIgnoreCase(member)) {
                return true;
            }
        }
        // The prefix test runs after the list lookup, so any hsp_ name counts as hidden even if it
        // is not listed. A null member passes the loop but throws a NullPointerException here.
        if (member.toLowerCase().startsWith("hsp_")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHiddenMember(String dimension, String member) {
        // Only the HSP_Rates dimension has hidden members. For example ("hsp_rates", "HSP_Foo") is
        // true through the prefix rule, while ("Account", "HSP_Foo") is false.
        if ("HSP_Rates".equalsIgnoreCase(dimension)) {
            return "HSP_Rates".equalsIgnoreCase(member) || isHiddenMember(member);
        }
        return false;
    }

    @Override
    public IDimension isHiddenDimension(String dimension) {
        if ("HSP_Rates".equalsIgnoreCase(dimension)) {
            return IDimension.DIM_HSP_RATES;
        }
        return null;
    }

    @Override
    public IDimension getHiddenMemberDimension(String member) {
        // Uses the same list-then-prefix rule as isHiddenMember(String) but returns the dimension.
        // member is the receiver of equalsIgnoreCase here, so a null member throws as soon as the
        // list has an entry.
        for (String hMember : IPlanningApplication.HiddenMembers) {
            if (member.equalsIgnoreCase(hMember)) {
                return IDimension.DIM_HSP_RATES;
            }
        }
        if (member.toLowerCase().startsWith("hsp_")) {
            return IDimension.DIM_HSP_RATES;
        }
        return null;
    }

    @Override
    public boolean allowVariablesForRuleSetElements() {
        return false;
    }

    @Override
    public boolean allowVariableUsagesInRuleSet() {
        return true;
    }

    @Override
    public boolean allowParallelExecInRuleSet() {
        return true;
    }

    @Override
    public boolean canShowScriptInRuleSet() {
        return false;
    }

    @Override
    public boolean supportPlanTypes() {
        return true;
    }

    @Override
    public boolean supportsPOVDTP() {
        return true;
    }

    @Override
    public boolean supportsDebug(final IDatabase database) {
        return true;
    }

    @Override
    public boolean supportCalcTypes() {
        return false;
    }

    @Override
    public boolean allowVariableUsagesInRule() {
        return true;
    }

    @Override
    public VariableFilter getVariableUsageUpdateFilter() {
        return VariableFilter.getRTPFilter();
    }

    @Override
    public boolean allowDebug(final String database, final int objectType) {
        // Any failure during the lookup, including Errors, gives false. Otherwise debug needs both
        // a rule object type and a BSO database.
        try {
            IDatabase db = getDatabase(database);
            if (db == null) {
                return false;
            }
            return RepoObjTypes.isRule(objectType) && db.isBSO();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean allowAnalyze(final String database, final int objectType) {
        // Same conditions as allowDebug: a rule object type on a BSO database, and false on any
        // failure.
        try {
            IDatabase db = getDatabase(database);
            if (db == null) {
                return false;
            }
            return RepoObjTypes.isRule(objectType) && db.isBSO();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean allowLaunch(final int objectType) {
        return false;
    }

    @Override
    public boolean allowDeploy(final int objectType) {
        // Deploy is allowed for rules and rule sets whatever the plan type.
        return RepoObjTypes.isRule(objectType) || RepoObjTypes.isRuleSet(objectType);
    }

    @Override
    public boolean supportsSystemTemplate(final TemplateBean sysTemplate, final String srcCalcType) {
        return sysTemplate.getProductID() == getProductID();
    }

    @Override
    public boolean supportRuleSet() {
        return true;
    }

    @Override
    public boolean supportRTP(final String planType, final int variableType) {
        // variableType -1 returns true before any database lookup. For ASO plan types only codes 3
        // and 4 pass, so ("AsoPlan", 5) gives false. A blank or unknown plan type falls through to
        // true.
        if (variableType == -1) {
            return true;
        }
        IDatabase db = getDB(planType);
        if (db != null && db.isASO()) {
            return (3 == variableType || 4 == variableType);
        }
        return true;
    }

    @Override
    public boolean supportVariableUsages() {
        return true;
    }

    /**
     * Returns null for a null or empty name, and when getDatabase throws; the failure is logged
     * and not rethrown. Callers therefore treat such plan types as BSO.
     */
    private IDatabase getDB(final String planType) {
        if (planType == null || planType.isEmpty()) {
            return null;
        }
        try {
            return getDatabase(planType);
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
            return null;
        }
    }

    @Override
    public int[] getAllowedObjectTypes(final String planType) {
        final IDatabase db = getDB(planType);
        // The ASO array is chosen only when a database was found and is ASO. A null database or a
        // BSO database gets the BSO array.
        return db != null ? db.isASO() ? allowedASOObjectTypes : allowedBSOObjectTypes : allowedBSOObjectTypes;

    }

    @Override
    public boolean isSupportedObjectType(final String planType, final int objectType) {
        IDatabase db = getDB(planType);
        int[] allowedObjects = allowedBSOObjectTypes;
        if (db != null && db.isASO()) {
            allowedObjects = allowedASOObjectTypes;
        }
        // Linear scan over at most seven codes.
        for (int i : allowedObjects) {
            if (objectType == i) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canMarkObjectsForDeployment() {
        return true;
    }

    @Override
    public IDimension[] getVisibleDimensions(final IOutlineSource outlineSource, final IDimension[] dimensions) {
        return dimensions;
    }

    @Override
    public boolean supportsOutlineFormula() {
        return true;
    }

    @Override
    public boolean canSetDeployStatus(final int objectType) {
        // Only codes 1 and 2 may have their deploy status set, regardless of plan type.
        return objectType == 1 || objectType == 2;
    }

    @Override
    public boolean supportsMetadataLoopInTemplate() {
        return true;
    }

    @Override
    public boolean supportMacros() {
        return true;
    }

    @Override
    public VariableInfoBean[] getSupportedVariables() {
        // The list is borrowed from ArrayListCache and given back in finally. toArray copies the
        // entries into a new array first, so the result does not depend on the pooled list.
        List<VariableInfoBean> types = ArrayListCache.getArrayList();
        try {
            types.add(new VariableInfoBean(0));
            types.add(new VariableInfoBean(1));
            types.add(new VariableInfoBean(2));
            types.add(new VariableInfoBean(3));
            types.add(new VariableInfoBean(4));
            types.add(new VariableInfoBean(5));
            types.add(new VariableInfoBean(7));
            // The only entry built with extra arguments: a false flag and the codes 15 and 22.
            types.add(new VariableInfoBean(9, false, new int[] { 15, 22 }));
            types.add(new VariableInfoBean(10));
            types.add(new VariableInfoBean(11));
            types.add(new VariableInfoBean(13));
            types.add(new VariableInfoBean(18));
            return types.toArray(new VariableInfoBean[types.size()]);
        } finally {
            ArrayListCache.releaseList(types);
        }
    }

    @Override
    public String[] getSupportedDimensionTypes() {
        return supportedDimensionTypes;
    }

    @Override
    public FunctionStore getDefaultFunctionStore(final IDatabase database, final String contextName) {
        // ASO databases use the FusionFunctions store. BSO databases and a null database use
        // Calcscript.
        if (database != null && database.isASO()) {
            return FunctionStore.getInstance("FusionFunctions");
        }
        return FunctionStore.getInstance("Calcscript");
    }

    @Override
    public FunctionStore getApplicationFunctionStore() throws Exception {
        // Returns null when the application is not deployed, so callers of the category and
        // parameter lookups can receive null.
        if (isDeployed()) {
            return getUserDefinedFunctions();
        }
        return null;
    }

    @Override
    public FunctionStore getFunctionStoreForCategory(final IDatabase database, final String contextName,
            final String category) throws Exception {
        // A category matching cdf or cdm under Util.compare goes to the application store. Every
        // other category, including null, goes to the default store for the database.
        if (Util.compare(category, CDF, true) || Util.compare(category, CDM, true)) {
            return getApplicationFunctionStore();
        }
        return getDefaultFunctionStore(database, contextName);
    }

    @Override
    public FunctionStore getFunctionStoreForParameter(final IDatabase database, final String contextName,
            final String category, final String function) throws Exception {
        FunctionStore fnStore = null;
        if (Util.compare(category, CDF, true) || Util.compare(category, CDM, true)) {
            fnStore = getApplicationFunctionStore();
        } else {
            fnStore = getDefaultFunctionStore(database, contextName);
            // A function missing from the default store is looked up in the application store
            // instead. The result may be null when the application is not deployed.
            Function func = fnStore.getFunctions().getFunction(function);
            if (func == null) {
                fnStore = getApplicationFunctionStore();
            }
        }
        return fnStore;
    }

    @Override
    public boolean supportsCurrency() {
        return true;
    }

    @Override
    public String validateObjectName(final int type, final String name) {
        try {
            BeanUtils.validateName(name, type);
            if (RepoObjTypes.isVariable(type)) {
                VariableHelper.checkName(name);
            }
        } catch (ValidationException e) {
            return e.getMessage();
        }
        return null;
    }

    @Override
    public boolean supportSystemTemplates(final IDatabase database) {
        // database must be non-null. System templates are offered only for BSO databases.
        return database.isBSO();
    }

    @Override
    public IApplication[] filterApplications(IApplication[] apps) {
        return apps;
    }

    @Override
    public boolean supportRuleSubtypes() {
        return false;
    }

    @Override
    public KeyValue<String, String>[] getRuleSubtypes() {
        return KeyValue.EMPTY_ARRAY;
    }

    @Override
    public boolean supportDateEffectiveRules() {
        return false;
    }

    @Override
    public boolean isSameType(final IApplication application) {
        // Two applications are the same type when their product IDs are equal; nothing else is
        // compared.
        return getProductID() == application.getProductID();
    }

    @Override
    public String getRuleSubtypeProperty() {
        return null;
    }

    @Override
    public String getRuleSubtypeFromValue(final String value) {
        return null;
    }

    @Override
    public String getRuleSubtypeValueFromKey(final String key) {
        return null;
    }

    @Override
    public OptimizerWarnings generateOptmizationMessages(final IDatabase planType, final ICellFixer resolver,
            final String xml) throws Exception {
        // The deployed check happens before logging starts, so this exception is thrown without an
        // entering/exiting pair. The database name, not the display name, is sent.
        if (!isDeployed()) {
            throw new CalcRuntimeException(2181, getName());
        }
        GenericLogger.entering();
        try {
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            return metaProv.generateOptmizationMessages(getName(), planType.getDatabaseName(), xml);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public boolean supportsOptmizationWarnings(final IDatabase database) {
        return database.isBSO();
    }

    @Override
    public boolean supportsValidationValue() {
        return true;
    }

    @Override
    public String getMemberForMemberBlock(final IDatabase database, final IDimension dimension) throws Exception {
        try {
            // Picks the first leaf that getLeafMember finds and double-quotes its name. Any
            // exception, or no leaf at all, falls back to the quoted dimension name. An exception
            // from dimension.getName() in that fallback still propagates.
            IMember member = getLeafMember(dimension.getMembers());
            if (member != null) {
                return Util.dQuoteString(member.getName());
            }
        } catch (Exception e) {
            // fall back to the dimension name
        }
        return Util.dQuoteString(dimension.getName());
    }

    private IMember getLeafMember(final IMember[] members) throws Exception {
        // Each level is scanned for a childless member before any descent, then subtrees are
        // searched depth-first in member order. For example, with [Q1 (children Jan, Feb),
        // BegBalance (no children)] the result is BegBalance, not Jan. A null or empty array
        // returns null.
        if (!Util.isEmpty(members)) {
            for (IMember mbr : members) {
                if (mbr.getChildrenCount() == 0) {
                    return mbr;
                }
            }
            for (IMember mbr : members) {
                IMember leafMbr = getLeafMember(mbr.getMembers());
                if (leafMbr != null) {
                    return leafMbr;
                }
            }
        }
        return null;
    }

    @Override
    public boolean supportsMemberID() {
        return false;
    }

    @Override
    public String getUniqueNameAliasTable() {
        return null;
    }

    @Override
    public Map<String, IMember> validateAndGetMember(final IDatabase database, final String dimension,
            final String member) throws Exception {
        // The map always holds exactly one entry, keyed by status. "Valid" maps to the member;
        // "Invalid" maps to null.
        String status = null;
        IMember mbr = null;
        Map<String, IMember> ret = new HashMap<String, IMember>(1);
        if (isHiddenMember(member)) {
            status = "Valid";
            // Hidden members never reach the database. A childless CMMember is built from the
            // given names so callers still get a usable member.
            mbr = new CMMember();
            mbr.setName(member);
            mbr.setDimensionName(dimension);
            mbr.setChildrenCount(0);
        } else {
            mbr = database.getMember(dimension, member);
            if (mbr != null) {
                status = "Valid";
            } else {
                status = "Invalid";
            }
        }
        ret.put(status, mbr);
        return ret;
    }

    @Override
    public Object[][] validateAndGetMembers(final IDatabase database, final String dimension, final String[] members)
            throws Exception {
        // Each row is {name, status, member}. Valid database rows carry the member's unique name;
        // hidden and invalid rows echo the input. Invalid rows carry a null member. A null members
        // array throws.
        Object[][] ret = new Object[members.length][];
        for (int i = 0; i < members.length; i++) {
            if (isHiddenMember(members[i])) {
                IMember mbr = new CMMember();
                mbr.setDimensionName(dimension);
                mbr.setName(members[i]);
                mbr.setChildrenCount(0);
                ret[i] = new Object[] { members[i], "Valid", mbr };
            } else {
                IMember mbr = database.getMember(dimension, members[i]);
                if (mbr != null) {
                    ret[i] = new Object[] { mbr.getUniqueName(), "Valid", mbr };
                } else {
                    ret[i] = new Object[] { members[i], "Invalid", mbr };
                }
            }
        }
        return ret;
    }

    @Override
    public int getAllocationBeanID(final IDatabase database) {
        // Only ASO databases have an allocation bean ID. BSO databases get an
        // IllegalArgumentException with no message.
        if (database.isASO()) {
            return -2400;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void validateASOFunction(final IDatabase database, final String asoXml) throws Exception {
        // Same not-deployed guard as generateOptmizationMessages, with its own error code, and
        // also thrown before logging starts.
        if (!isDeployed()) {
            throw new CalcRuntimeException(2269, getName());
        }
        GenericLogger.entering();
        try {
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.validateASOFunction(getName(), database.getDatabaseName(), asoXml);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public boolean isValidSystemTemplate(final String database, final int templateID) {
        // An ASO plan type accepts only template -2400. Any other plan type, including one that is
        // blank or unknown, rejects -24, -240 and -2400 and accepts every other ID. For example,
        // -240 is false in both cases.
        IDatabase db = getDB(database);
        if (db != null && db.isASO()) {
            return templateID == -2400;
        }
        // these system templates are not offered for non-ASO plan types
        return !(templateID == -24 || templateID == -240 || templateID == -2400);
    }

    @Override
    public IASORule getASORule(final String database) {
        // A new ASOPlanningRule is returned on every call; the database argument is not used.
        return new ASOPlanningRule();
    }

    @Override
    public void setEssbaseServer(final String server) {
        // Stored in the inherited property map and read back by getEssbaseServer, which returns
        // null when it is unset.
        super.put(IPlanningApplication.ESSBASE_SERVER_KEY, server);
    }

    @Override
    public String getEssbaseServer() {
        return super.getString(IPlanningApplication.ESSBASE_SERVER_KEY, null);
    }

    @Override
    public void setMultiCurrency(final boolean isMultiCurrency) {
        // The primitive overload always stores a non-null Boolean. The Boolean overload below
        // stores exactly what it is given. isMultiCurrency defaults to false when the key is
        // absent.
        super.put(IPlanningApplication.CURRENCY_KEY, isMultiCurrency ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public void setMultiCurrency(final Boolean isMultiCurrency) {
        super.put(IPlanningApplication.CURRENCY_KEY, isMultiCurrency);
    }

    @Override
    public boolean isMultiCurrency() {
        return super.getBoolean(IPlanningApplication.CURRENCY_KEY, false);
    }

    @Override
    public boolean isProject() {
        // The stored type is cast to String, so a non-String value throws a ClassCastException. A
        // missing type gives false.
        String type = (String)get(CMApplication.TYPE_KEY);
        return PROJECT.equalsIgnoreCase(type);
    }
    
    @Override
    public boolean isPSB() {
        String type = (String)super.get(CMApplication.TYPE_KEY);
        return PSB.equalsIgnoreCase(type);
    }
    
    @Override
    public boolean isInitialized() {
        return super.getBoolean(IPlanningApplication.INIT_KEY, false);
    }

    public void setInitialized(final boolean initialized) {
        super.put(IPlanningApplication.INIT_KEY, initialized ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setInitialized(final String initialized) {
        // Only "true", in any case, stores TRUE. null or any other text stores FALSE.
        super.put(IPlanningApplication.INIT_KEY, "true".equalsIgnoreCase(initialized) ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public void deploy(final String xml, final IStatusMonitor monitor) throws Exception {
        GenericLogger.entering();
        try {
            // Both deploy overloads forward the application name, payload and monitor. The
            // deployed URL is read without an isDeployed check.
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.deploy(getName(), xml, monitor);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public void deploy(final File xmlFile, final IStatusMonitor monitor) throws Exception {
        GenericLogger.entering();
        try {
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.deploy(getName(), xmlFile, monitor);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public void validate(final String xml, final boolean allErrors) throws Exception {
        GenericLogger.entering();
        try {
            // The validator is released in the inner finally even when validate throws. The outer
            // finally then logs the exit.
            PlanningValidator validator = new PlanningValidator(getDeployedUrl(), getProvider().getToken());
            try {
                validator.validate(getName(), xml, allErrors);
            } finally {
                validator.release();
            }
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public void validate(final File xmlFile, final boolean allErrors) throws Exception {
        GenericLogger.entering();
        try {
            PlanningValidator validator = new PlanningValidator(getDeployedUrl(), getProvider().getToken());
            try {
                validator.validate(getName(), xmlFile, allErrors);
            } finally {
                validator.release();
            }
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public void calculate(final IDatabase database, final Object script, final Properties rtps) throws Exception {
        GenericLogger.entering();
        try {
            // Only String or File scripts are accepted; any other type, including null, throws
            // before a provider is created. The database is sent by getName(), not
            // getDatabaseName().
            if (script instanceof String || script instanceof File) {
                MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
                metaProv.executeCalcScript(getName(), database.getName(), script);
            } else {
                throw new IllegalArgumentException("script object should be String or File");
            }
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public Reader getPredefinedRules(final String planType) throws Exception {
        GenericLogger.entering();
        try {
            // The exit is logged as soon as the Reader is obtained, before the caller reads from
            // it.
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            return metaProv.getPredefinedRules(getName(), planType);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public Reader migrateApplication(final String defaultAppName, final String defaultPlanType) throws Exception {
        GenericLogger.entering();
        try {
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            // The provider is given this application's name together with the default application
            // and plan type.
            return metaProv.migrateRules(getName(), defaultAppName, defaultPlanType);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public void sendMigrationStatus(final String xml) throws Exception {
        GenericLogger.entering();
        try {
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.sendMigrateUpdateStatus(getName(), xml);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public String launchPlanningTask(final String action, final String planType, final String xml) throws Exception {
        // Unlike the other remote calls, this one is not wrapped in entering/exiting logging. The
        // application itself is passed to the provider.
        MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
        return metaProv.launchPlanningTask(this, action, planType, xml);
    }

    @Override
    public boolean supportsASO() {
        return true;
    }

    /**
     * Does nothing, in line with supportsMemberID returning false; the same holds for
     * convertToMemberIds.
     */
    @Override
    public void convertFromMemberIds(final CoreBean bean) {
    }

    @Override
    public void convertToMemberIds(final CoreBean bean) {
    }

    @Override
    public FunctionStore getUserDefinedFunctions() throws Exception {
        // A store already cached on the application is returned at once, so the remote fetch runs
        // at most once per object while the cache is set.
        FunctionStore store = super.getUserDefinedFunctionStore();
        if (store != null) {
            return store;
        }
        GenericLogger.entering();
        try {
            try {
                MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
                String xml = metaProv.getCDFCDMXml(getName());
                if (!Util.isEmpty(xml)) {
                    // The store must be created before the steps below: built-in CDFs replace
                    // matching entries, the two debug functions are removed, localization is
                    // turned off and context categories are copied from the Calcscript store.
                    store = FunctionStore.createInstance(getName(), xml);
                    store.replace(CalcMgrCDF.getCDFs());
                    store.getFunctions().removeFunction("@JDebug");
                    store.getFunctions().removeFunction("@JSendDebug");
                    store.setNeedToLocalize(false);
                    FunctionStore defstore = FunctionStore.getInstance("Calcscript");
                    store.setContextInfo(defstore.getContextCategories());
                }
            } catch (Throwable e) {
                GenericLogger.logStackTrace(e);
            }
            if (store == null) {
                // An empty store is cached when the fetch fails or returns empty XML, so later
                // calls do not fetch again.
                store = FunctionStore.createEmptyStore(getName());
            }
            setUserDefinedFunctionStore(store);
            return store;
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public String getApplicationLocale() throws Exception {
        GenericLogger.entering();
        try {
            // A locale already in the property map is returned without a remote call. A value that
            // is not a String would throw a ClassCastException here.
            String appLocale = (String) get(IPlanningApplication.LOCALE_KEY);
            if (appLocale != null) {
                return appLocale;
            }
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            appLocale = metaProv.getApplicationLocale(getName());
            // store the locale on this object and, when caching is enabled, on the cached application
            Product product = getProduct();
            if (product != null && product.isEnableCaching()) {
                IApplication app = MetadataCache.getCachedApplication(getProvider().getKey(), this);
                app.put(IPlanningApplication.LOCALE_KEY, appLocale);
            }
            put(IPlanningApplication.LOCALE_KEY, appLocale);
            return appLocale;
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public String getEssbaseUser() throws Exception {
        GenericLogger.entering();
        try {
            // A cached user is returned directly. Otherwise getEssbaseConnectionInformation is
            // given this application, and the result is whatever the key holds after that call, or
            // null if the call did not set it.
            String esbUser = (String)get(IPlanningApplication.ESSBASE_USER_KEY);
            if (esbUser != null) {
                return esbUser;
            }
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.getEssbaseConnectionInformation(this);
            return (String)get(IPlanningApplication.ESSBASE_USER_KEY);
        } finally {
            GenericLogger.exiting();
        }
    }

    @Override
    public String getEssbasePassword() throws Exception {
        GenericLogger.entering();
        try {
            // Same lookup pattern as getEssbaseUser, read from the password key.
            String esbUser = (String)get(IPlanningApplication.ESSBASE_PWD_KEY);
            if (esbUser != null) {
                return esbUser;
            }
            MetadataProvider metaProv = new MetadataProvider(getDeployedUrl(), getProvider().getToken());
            metaProv.getEssbaseConnectionInformation(this);
            return (String)get(IPlanningApplication.ESSBASE_PWD_KEY);
        } finally {
            GenericLogger.exiting();
        }
    }
    
}
