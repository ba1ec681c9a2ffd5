/*
 * Supplies the shared behaviour of an application in the HFM product context on top of
 * CMApplication. Most members are fixed capability answers (true, false, null or empty results)
 * that tell callers which features, such as rule sets, variable usages, system templates and
 * object types, apply here. A few members do real work. Name validation chains a generic bean-name
 * check with a rule- or variable-specific VB name check and returns the error text instead of
 * throwing. Function stores are picked by execution context. Deployment, validation and member
 * listing each build a short-lived HTTP helper from a URL and the provider's token.
 */
package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.VariableFilter;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableInfoBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.KeyValue;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.Product;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default functionalities classes for HFM Application
 *  
 *
 */
public abstract class DefaultHFMApplication extends CMApplication implements
        IHFMApplication {

    private static final long serialVersionUID = 8316829282803577410L;

    /**
     * Object type codes accepted by this application. The same array instance is handed out by
     * getAllowedObjectTypes and scanned by isSupportedObjectType, and it is shared by every
     * instance of this class, so callers must not modify the returned array.
     */
    private static final int[] allowedObjectTypes = {
            2, 19, 1, 8, 11, 13, 3
    };

    // Use this for providing the execution context of the script
    private static final String SCRIPT = "SCRIPT";

    /**
     * Each constructor sets the product context to HFM after the superclass constructor has run,
     * so HFM is the context whatever the superclass set.
     */
    public DefaultHFMApplication(Product product, int EPMA) {
        super(product, EPMA);
        super.setProductContext(ProductContext.HFM);
    }

    public DefaultHFMApplication(Product product, IApplication app) {
        super(product, app);
        super.setProductContext(ProductContext.HFM);
    }

    public DefaultHFMApplication(Product product, IApplication app, int EPMA) {
        super(product, app, EPMA);
        super.setProductContext(ProductContext.HFM);
    }

    @Override
    public boolean supportPlanTypes() {
        return false;
    }

    @Override
    public boolean supportCalcTypes() {
        return true;
    }

    @Override
    public boolean supportsDebug(IDatabase database) {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean allowVariablesForRuleSetElements() {
        return true;
    }

    @Override
    public boolean allowVariableUsagesInRuleSet() {
        return false;

    }

    @Override
    public boolean allowParallelExecInRuleSet() {
        return false;
    }

    @Override
    public boolean canShowScriptInRuleSet() {
        return true;
    }

    @Override
    public boolean allowVariableUsagesInRule() {
        return true;

    }

    /**
     * Limits variable-usage updates to the "ruleset" execution scope, in line with
     * allowVariableUsagesInRuleSet answering false while rule-set elements may still take
     * variables.
     */
    @Override
    public VariableFilter getVariableUsageUpdateFilter() {
        return VariableFilter
                .getExecutionScopeFilter(new String[] {
                    "ruleset"
                });
    }

    @Override
    public boolean allowDebug(String planType, int objectType) {
        return false;
    }

    @Override
    public boolean allowAnalyze(String planType, int objectType) {
        return false;
    }

    @Override
    public boolean allowLaunch(int objectType) {
        return false;
    }

    @Override
    public boolean allowDeploy(int objectType) {
        return false;
    }

    /**
     * A template qualifies only when its product ID matches this application's. When planTypes is
     * given, the template's calc type must also be "Generic" or equal planTypes exactly. For
     * example, a template of this product with calc type "Consolidation" is rejected for planTypes
     * "Allocation" but accepted when planTypes is null.
     */
    @Override
    public boolean supportsSystemTemplate(TemplateBean sysTemplate, String planTypes) {
        boolean supports = false;
        if (sysTemplate.getProductID() == getProductID()) {
            if (planTypes != null) {
                String tCalcType = sysTemplate.getCalcType();
                if (!"Generic".equals(tCalcType) && !planTypes.equals(tCalcType)) {
                    return false;
                }
            }
            supports = true;
        }
        return supports;
    }

    @Override
    public boolean supportRuleSet() {
        return true;
    }

    @Override
    public boolean supportRTP(String id, int tsPattern) {
        return false;
    }

    @Override
    public boolean supportVariableUsages() {
        return true;
    }

    @Override
    public boolean supportsPOVDTP() {
        return false;
    }

    /**
     * The planTypes argument is ignored, so every plan type gets the same shared array.
     */
    @Override
    public int[] getAllowedObjectTypes(String planTypes) {
        return allowedObjectTypes;
    }

    @Override
    public boolean isSupportedObjectType(String planTypes, int type) {
        // Linear scan of the allowed codes, ignoring planTypes. With the current table, a type of
        // 11 returns true and a type of 5 returns false.
        for (int allowedType : allowedObjectTypes) {
            if (type == allowedType)
                return true;
        }
        return false;
    }

    @Override
    public IDimension[] getVisibleDimensions(IOutlineSource dimensionKey,
            IDimension[] dimensions) {
        return dimensions;
    }

    @Override
    public boolean canMarkObjectsForDeployment() {
        return true;
    }

    @Override
    public boolean supportsOutlineFormula() {
        return false;
    }

    @Override
    public boolean canSetDeployStatus(int nodeType) {
        // Only node type 2 may have its deploy status set. Every other node type returns false.
        return (nodeType == 2);
    }

    @Override
    public boolean supportsMetadataLoopInTemplate() {
        return false;
    }

    @Override
    public boolean supportMacros() {
        return false;
    }

    /**
     * Builds the result in a list borrowed from ArrayListCache. The finally block gives the list
     * back to the cache even if construction fails.
     */
    @Override
    public VariableInfoBean[] getSupportedVariables() {
        List<VariableInfoBean> types = ArrayListCache.getArrayList();
        try {
            types.add(new VariableInfoBean(0, false));
            types.add(new VariableInfoBean(1, false));

            // These three entries use the constructor with an int array, each passing the single
            // code 15.
            types.add(new VariableInfoBean(13, false,
                    new int[] {
                        15
                    }));
            types.add(new VariableInfoBean(17, false,
                    new int[] {
                        15
                    }));
            types.add(new VariableInfoBean(16, false,
                    new int[] {
                        15
                    }));

            // Codes 0 and 1 appear a second time here through the three-argument boolean
            // constructor, so the array holds nine entries with those two codes present twice.
            types.add(new VariableInfoBean(0, false, false));
            types.add(new VariableInfoBean(1, false, false));
            types.add(new VariableInfoBean(12, false, false));
            types.add(new VariableInfoBean(15, false, false));

            // The contents are copied into a fresh array before the finally block returns the list
            // to the cache, so the caller never holds the pooled list.
            return types.toArray(new VariableInfoBean[types.size()]);
        } finally {
            ArrayListCache.releaseList(types);
        }
    }

    @Override
    public String[] getSupportedDimensionTypes() {
        // No dimension types are listed, so callers must handle a null result.
        return null;
    }

    @Override
    public FunctionStore getDefaultFunctionStore(IDatabase database,
            String executionContext) {
        // A context that Util.compare matches against SCRIPT (with its flag set to true) gets the
        // native store. Any other context gets the store registered under "HFM".
        if (Util.compare(executionContext, SCRIPT, true)) {
            return FunctionStore.getHFMNativeStore();
        } else {
            return FunctionStore.getInstance("HFM");
        }
    }

    @Override
    public FunctionStore getApplicationFunctionStore() throws Exception {
        return null;
    }

    @Override
    public FunctionStore getFunctionStoreForCategory(IDatabase database,
            String executionContext, String category) throws Exception {
        // Same context-based choice as getDefaultFunctionStore. The database and category are not
        // consulted.
        if (Util.compare(executionContext, SCRIPT, true)) {
            return FunctionStore.getHFMNativeStore();
        } else {
            return FunctionStore.getInstance("HFM");
        }
    }

    @Override
    public FunctionStore getFunctionStoreForParameter(IDatabase database,
            String executionContext, String category, String parameter)
            throws Exception {
        // Same choice again. The category and parameter play no part in which store is returned.
        if (Util.compare(executionContext, SCRIPT, true)) {
            return FunctionStore.getHFMNativeStore();
        } else {
            return FunctionStore.getInstance("HFM");
        }
    }

    @Override
    public boolean supportsCurrency() {
        return false;
    }

    /**
     * Returns null when the name passes and the validation message when it fails, so callers test
     * the result for null rather than catching.
     */
    @Override
    public String validateObjectName(int nodeType, String objectName) {
        try {
            // The generic name check runs for every node type first. Only rules and variables then
            // get the extra VB name check, each with its own pair of numeric arguments.
            BeanUtils.validateName(objectName, nodeType);
            if (RepoObjTypes.isRule(nodeType)) {
                VariableHelper.checkVBName(2043, 2046, objectName);
            } else if (RepoObjTypes.isVariable(nodeType)) {
                VariableHelper.checkVBName(2044, 2045, objectName);
            }
        } catch (ValidationException ex) {
            return ex.getMessage();
        }
        return null;
    }

    @Override
    public boolean supportSystemTemplates(IDatabase database) {
        return true;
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
    @SuppressWarnings("unchecked")
    public KeyValue<String, String>[] getRuleSubtypes() {
        return KeyValue.EMPTY_ARRAY;
    }

    @Override
    public boolean supportDateEffectiveRules() {
        return false;
	}

	@Override
    public boolean isSameType(IApplication application) {
        // Two applications count as the same type when their product IDs match. The argument must
        // be non-null.
        return getProductID() == application.getProductID();
	}

    @Override
    public String getRuleSubtypeProperty() {
        return null;
    }

    @Override
    public String getRuleSubtypeFromValue(String value) {
        return null;
    }

    @Override
    public String getRuleSubtypeValueFromKey(String key) {
        return null;
    }

    @Override
    public OptimizerWarnings generateOptmizationMessages(IDatabase planType,
            ICellFixer resolver, String xmlfile) throws Exception {
        return null;
    }

    @Override
    public boolean supportsOptmizationWarnings(IDatabase planType) {
        return false;
    }

    @Override
    public IDimension[] getSortableDimensions() throws Exception {
        // Only the dimensions named Account, ICP and Generic are offered for sorting. They are
        // resolved by name through getDimensions.
        return getDimensions(new String[] {
                "Account",
                "ICP", "Generic"
        });
    }

    @Override
    public boolean supportsValidationValue() {
        return false;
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
    public Map<String, IMember> validateAndGetMember(IDatabase database,
            String dimName, String memberName) throws Exception {
        // Member lookup is not performed here. The result is an immutable empty map, so callers
        // must not add to it.
        return Collections.<String, IMember>emptyMap();
    }
    
    @Override
    public Object[][] validateAndGetMembers(IDatabase database, String dimensionName, String[] stringArray) throws Exception {
        // Returns a zero-length array rather than null, so callers can iterate the result without
        // a null check.
        return new Object[0][0];
    }
    
	@Override
    public int getAllocationBeanID(IDatabase database) {
        // This application has no allocation bean ID, and every call throws
        // IllegalArgumentException whatever database is passed.
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isValidSystemTemplate(String planTypes, int tagID) {
        return true;
    }

    @Override
    public IASORule getASORule(String appName) {
        return null;
    }

    @Override
    public void deploy(Object content) throws Exception {
        // The deployer is built from the deployed URL and the provider's current token. Any status
        // that HFMDeployer.deploy returns is discarded here.
        HFMDeployer deployer = new HFMDeployer(getDeployedUrl(), getProvider()
                .getToken());
        try {
            String cluster = getClusterName();
            deployer.deploy(getName(), cluster, content);
        } finally {
            // Releasing in finally clears the deployer's URL and token whether or not deployment
            // succeeded.
            deployer.release();
        }
    }

    @Override
    public String validate(Object content) throws Exception {
        // Validation goes to the script URL held by RegistryManager, not to the deployed URL used
        // by deploy and getMemberList.
        String baseUrl = RegistryManager.getInstance().getHFMScriptUrl();
        MetadataProvider prov = new MetadataProvider(baseUrl, getProvider()
                .getToken());
        return prov.validate(this, content);
    }

    @Override
    public IMember[] getMemberList(IDimension dimension, int property,
            String name, String memSort, int descendantDepth) throws Exception {
        // The server is contacted only when a dimension is given and the application is deployed.
        // Otherwise the shared empty member array is returned without any call. The dimension's
        // name and ID are passed on together with the caller's filter arguments.
        if (dimension != null && isDeployed()) {
            String baseUrl = getDeployedUrl();
            MetadataProvider prov = new MetadataProvider(baseUrl, getProvider()
                    .getToken());
            IMember[] mems = prov.getMemberList(this, dimension.getName(),
                    dimension.getDimensionID(), property, name, memSort,
                    descendantDepth);
            return mems;
        } else {
            return IMember.EMPTY_ARRAY;
        }
    }
    
    @Override
    public boolean supportsASO() {
        return false;
    }

    /**
     * Left empty, consistent with supportsMemberID answering false, so beans pass through
     * unchanged.
     */
    @Override
    public void convertFromMemberIds(CoreBean bean) {
        //no-op
    }
    @Override
    public void convertToMemberIds(CoreBean bean) {
        //no-op
    }

}
