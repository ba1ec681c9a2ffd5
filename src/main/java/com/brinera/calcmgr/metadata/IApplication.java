/*
 * Describes an application as the rule tools see it. It holds the application's identity and
 * deployment settings and its outline of dimensions, databases and members. It also has many
 * capability queries that tell callers which rule features to offer. It is also a Map from Object
 * to Object and an IOutlineSource, so one object can be read through typed getters or map keys,
 * and passed wherever an outline source is wanted. Outline lookups throw Exception, while the
 * capability checks return plain values. The integer flag constants combine a product bit with a
 * source bit.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.VariableFilter;
import com.brinera.calcmgr.beans.VariableInfoBean;
import com.brinera.calcmgr.common.KeyValue;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.css.common.CSSUserIF;

import java.util.Map;

public interface IApplication extends Map<Object, Object>, IOutlineSource {
	/**
	 * Product bits sit in the low nibble (0x1, 0x2, 0x4) and source bits in the next one (0x10,
	 * 0x20), so one product and one source can be ORed into a single int without overlap.
	 */
	public int PLANNING = 0x0001;

	public int CONSOLIDATION = 0x0002;

	public int ESSBASE = 0x0004;

	public int EPMA_SOURCE = 0x0010;

	public int CLASSIC_SOURCE = 0x0020;

	/**
	 * ASO and BSO each carry the ESSBASE bit plus their own bit: 0x0004 | 0x0040 gives 0x0044, so
	 * masking either storage kind with ESSBASE is nonzero, while masking with 0x0040 tells ASO
	 * apart from BSO.
	 */
	public int ESSBASE_ASO = ESSBASE | 0x0040;

	public int ESSBASE_BSO = ESSBASE | 0x0080;

	/**
	 * Worked values: EPMA_PLANNING is 0x0001 | 0x0010 = 0x0011, and EPMA_ESSBASE_ASO below is
	 * 0x0044 | 0x0010 = 0x0054.
	 */
	public int EPMA_PLANNING = PLANNING | EPMA_SOURCE;

	public int EPMA_CONSOLIDATION = CONSOLIDATION | EPMA_SOURCE;

	public int EPMA_ESSBASE_ASO = ESSBASE_ASO | EPMA_SOURCE;

	public int EPMA_ESSBASE_BSO = ESSBASE_BSO | EPMA_SOURCE;

	/**
	 * Classic combinations use bit 0x0020 in place of 0x0010, so CLASSIC_ESSBASE_BSO is 0x0084 |
	 * 0x0020 = 0x00A4, and a classic value never shares its source bit with an EPMA one.
	 */
	public int CLASSIC_PLANNING = PLANNING | CLASSIC_SOURCE;

	public int CLASSIC_CONSOLIDATION = CONSOLIDATION | CLASSIC_SOURCE;

	public int CLASSIC_ESSBASE_ASO = ESSBASE_ASO | CLASSIC_SOURCE;

	public int CLASSIC_ESSBASE_BSO = ESSBASE_BSO | CLASSIC_SOURCE;

	/**
	 * A zero-length array has no elements to change, so this one instance can serve every caller
	 * that needs an empty result.
	 */
	public IApplication[] EMPTY_ARRAY = new IApplication[0];

	public int getId();

	public void setId(int appid);

	public int getApplicationID();

	public int getLibId();

	public int getLibraryID();

	public void setLibId(int libId);

	public void setName(String name);

	public boolean isDeployed();

	public void setDeployed(boolean b);

	public String getDeployedUrl();

	public void setDeployedUrl(String deployURLStr);

	public String getProviderUrl();

	public void setProviderUrl(String providerUrl);

	public IDimension[] getDimensions() throws Exception;

	public IDimension findDimension(String name) throws Exception;

	public IDimension findDimensionByType(String type) throws Exception;

	public IDimension findDimension(int id) throws Exception;

	public IDatabase[] getDatabases() throws Exception;

	public IDatabase getDatabase(String name) throws Exception;

	public IDatabase validateDatabase(String name) throws Exception;

	public IDatabase getDatabaseById(String id) throws Exception;

	public String getDatabaseNameFromId(String id) throws Exception;

	public String[] getDatabasesNamesFromIds(String[] list) throws Exception;

	public void setProvider(IProvider provider);

	public int getSourceTypeForUI();

	public Product getProduct();

	public IDimension[] filterExcludedDimensions(String planType) throws Exception;

	public IMember[] getMembers(IMember dim) throws Exception;

	public void setAppBaseURL(String appBase);

	/**
	 * Takes options in an untyped map and returns an untyped result. IHFMApplication adds
	 * deploy(Object) and IEssbaseApplication adds a String-based deploy, and a call whose argument
	 * has static type Map binds to this more specific overload.
	 */
	public Object deploy(Map<Object, Object> deployOptions) throws Exception;

	public String getAppBaseURL();

	public void setDatabases(IDatabase[] planTypes);

	public void setDimensions(IDimension[] dimensions);

	public void refresh() throws Exception;

	public void refreshDatabases() throws Exception;

	public void refreshDimensions() throws Exception;

	public boolean isDimensionsInitialized();

	public boolean isDatabasesInitialized();

	public boolean supportsMemberID();

	public boolean supportsASO();

	/**
	 * Returned as Boolean rather than boolean, so null is possible by type, and unboxing a null in
	 * a condition throws NullPointerException.
	 */
	public Boolean supportsNonUniqueMembers();

	public void setSupportsNonUniqueMembers(boolean uniqueMembers);

	public boolean supportPlanTypes();

	public boolean supportCalcTypes();

	public void release();

	public Integer getUserRole(CSSUserIF user, String loginName, String password) throws Exception;

	public String getApplicationType();

	public void setApplicationType(String appType);

	public boolean isSpecialUDA(String uda);

	public FunctionStore getUserDefinedFunctions() throws Exception;

	public String getHubApplicationKey();

	public void getCurrentState(Object object, String key);

	public boolean supportsPOVDTP();

	public boolean supportsDebug(IDatabase db);

	public boolean isInitialized();

	public boolean allowVariablesForRuleSetElements();

	public boolean allowVariableUsagesInRule();

	public boolean allowVariableUsagesInRuleSet();

	public boolean allowParallelExecInRuleSet();

	public boolean canShowScriptInRuleSet();

	public boolean allowDebug(String ruleName, int ruleType);

	public boolean allowAnalyze(String ruleName, int ruleType);

	public boolean allowLaunch(int ruleType);

	public boolean allowDeploy(int ruleType);

	public VariableFilter getVariableUsageUpdateFilter();

	public boolean supportsSystemTemplate(TemplateBean temp, String cube);

	public void setProductContext(ProductContext productContext);

	public ProductContext getProductContext();

	public boolean supportRuleSet();

	public boolean supportRTP(String rule, int objectType);

	public boolean supportVariableUsages();

	public int[] getAllowedObjectTypes(String objectName);

	public boolean isSupportedObjectType(String objName, int objectType);

	/**
	 * Takes any IOutlineSource. IEssbaseApplication adds an overload taking IDatabase, which Java
	 * picks whenever the first argument's static type is IDatabase.
	 */
	public IDimension[] getVisibleDimensions(IOutlineSource ols, IDimension[] dims);

	public boolean canMarkObjectsForDeployment();

	public boolean canSetDeployStatus(int objectType);

	public boolean supportMacros();

	public String validateObjectName(int objectType, String objname);

	public VariableInfoBean[] getSupportedVariables();

	public FunctionStore getDefaultFunctionStore(IDatabase db, String planType);

	public FunctionStore getApplicationFunctionStore() throws Exception;

	public FunctionStore getFunctionStoreForCategory(IDatabase db, String planType, String categoryName) throws Exception;

	public FunctionStore getFunctionStoreForParameter(IDatabase db, String planType, String functionName, String param)
			throws Exception;

	public String[] getSupportedDimensionTypes();

	public boolean supportSystemTemplates(IDatabase db);

	public boolean supportRuleSubtypes();

	public boolean supportDateEffectiveRules();

	public IApplication[] filterApplications(IApplication[] apps);

	public KeyValue<String, String>[] getRuleSubtypes();

	public String getRuleSubtypeProperty();

	public String getRuleSubtypeFromValue(String listvalue);

	public String getRuleSubtypeValueFromKey(String listkey);

	public boolean isSameType(IApplication app);

	public OptimizerWarnings generateOptmizationMessages(IDatabase database, ICellFixer bean, String curRule)
			throws Exception;

	/**
	 * The Class argument fixes the return type, so the call site needs no cast.
	 * IllegalArgumentException is unchecked, so declaring it here only documents it.
	 */
	public <T> T getInterface(Class<T> clazz) throws IllegalArgumentException;

	public boolean isExcluded();

	public boolean supportsOptmizationWarnings(IDatabase db);

	public boolean supportsValidationValue();

	public String getUniqueNameAliasTable();

	/**
	 * The single-member form returns a map from String keys to members, while the batch form below
	 * returns rows of Objects for an array of names.
	 */
	public Map<String, IMember> validateAndGetMember(IDatabase db, String dimensionName, String memberName)
			throws Exception;

	public Object[][] validateAndGetMembers(IDatabase db, String dimensionName, String[] memberNames) throws Exception;

	public int getAllocationBeanID(IDatabase db);

	public boolean isValidSystemTemplate(String cube, int objectType);

	public IASORule getASORule(String cube);

	public IMember[] findMembers(IDimension parentDim, String dimNameFilter, String memNameFilter);

	public String[][] enumProperties(IDimension dimName);

	public void convertFromMemberIds(CoreBean cb);

	public void convertToMemberIds(CoreBean cb);
}
