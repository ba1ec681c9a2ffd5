package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.Scope;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IJSON;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.SAXHandlerFactory;
import com.brinera.calcmgr.xml.handlers.VariableUsageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a rule using a variable
 */
public class VariableUsage extends Properties implements Comparable<Object>, IVariableHandler, IJSON, ITextHandler,
		IXMLGenerator {

	static final long serialVersionUID = 7503936988614842694L;

	/** Flag defined in properties to signify whether this usage has a value on it */
	private final static String HAS_VALUE = "hasvalue";

	/** Property defined to signify what step this usage belongs */
	public final static String STEP_VALUE = "seq_index";

	/** Placeholder order for usages that have not been ordered yet */
	private static int TEMP_ORDER = 999999;

	/** Security values and their option constants */
	private static final String SECURITY_READ = "Read";

	private static final String SECURITY_WRITE = "Write";

	private static final String SECURITY_APPROVAL = "Approvals";

	private static final int SECURITY_NA_OPTION = 0;

	private static final int SECURITY_READ_OPTION = 1;

	private static final int SECURITY_WRITE_OPTION = 2;

	private static final int SECURITY_APPROVAL_OPTION = 3;

	/** Properties to exclude when exporting XML **/
	private static final String[] excludeProp = { "launch_application", "launch_plantype" };

	/** Empty Array of VariableUsage */
	public static final VariableUsage[] EMPTY_ARRAY = new VariableUsage[0];

	/** Usage Data */
	private int id = -1;

	private String name = "";

	private String[] allowedValues = null;

	private String minVal = "";

	private String maxVal = "";

	/**
	 * Default Constructor
	 */
	public VariableUsage() {
	}

	/**
	 * Constructor (Internal)
	 * 
	 * @param id
	 * @param name
	 */
	public VariableUsage(int id, String name) {
		setId(id);
		setName(name);
	}

	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param i - The id to set.
	 */
	public void setId(int i) {
		id = i;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param s - The name to set.
	 */
	public void setName(String s) {
		// name is never null, which hashCode and the comparisons rely on.
		if (s != null)
			name = s;
		else
			name = "";
	}

	/**
	 * Gets the order
	 * 
	 * @return Returns the order.
	 */
	public int getOrder() {
		return PropertyUtil.getIntProperty(this, "seq", -1);
	}

	/**
	 * @param i - sets the order.
	 */
	public void setOrder(int i) {
		// -1 removes the key so that the getter's default of -1 reads back the same value.
		// setRuleId and setValueType follow the same rule.
		if (i == -1)
			super.remove("seq");
		else
			super.setProperty("seq", String.valueOf(i));
	}

	/**
	 * Gets if this is hidden
	 * 
	 * @return Returns if hidden.
	 */
	public boolean isHidden() {
		return PropertyUtil.getBooleanProperty(this, "hidden", false);
	}

	/**
	 * Sets if hidden
	 * 
	 * @param b - hidden flag.
	 */
	public void setHidden(boolean b) {
		PropertyUtil.setBooleanProperty(this, "hidden", b);
	}

	/**
	 * Gets is a parameter flag
	 * 
	 * @return Returns the parameter flag.
	 */
	public boolean isParameter() {
		// An absent flag means the usage is a parameter.
		return PropertyUtil.getBooleanProperty(this, "parameter", true);
	}

	/**
	 * Sets is a parameter flag
	 * 
	 * @param isParam
	 */
	public void setParameter(boolean isParam) {
		PropertyUtil.setBooleanProperty(this, "parameter", isParam);
	}

	/**
	 * Gets if missing allowed
	 * 
	 * @return Returns if missing is allowed.
	 */
	public boolean isAllowMissing() {
		return PropertyUtil.getBooleanProperty(this, "allowMissing", false);
	}

	/**
	 * Sets if missing is allowed
	 * 
	 * @param allowMissing
	 */
	public void setAllowMissing(boolean allowMissing) {
		// false is stored as an absent key, which reads back as false.
		if (!allowMissing)
			super.remove("allowMissing");
		else
			PropertyUtil.setBooleanProperty(this, "allowMissing", allowMissing);
	}

	/**
	 * Gets if Has Value
	 * 
	 * @return Returns if the usage has a value.
	 */
	public boolean hasValue() {
		return PropertyUtil.getBooleanProperty(this, HAS_VALUE, false);
	}

	/**
	 * Sets if Has Value
	 * 
	 * @param hasValue - the hasValue to set.
	 */
	public void setHasValue(boolean hasValue) {
		// false is stored as an absent key, which reads back as false.
		if (!hasValue)
			super.remove(HAS_VALUE);
		else
			PropertyUtil.setBooleanProperty(this, HAS_VALUE, hasValue);
	}

	/**
	 * Gets the rule id for this usage
	 * 
	 * @return Returns the rule id.
	 */
	public int getRuleId() {
		return PropertyUtil.getIntProperty(this, "rule", -1);
	}

	/**
	 * Sets the rule id for this usage
	 * 
	 * @param id
	 */
	public void setRuleId(int id) {
		if (id == -1)
			super.remove("rule");
		else
			super.setProperty("rule", String.valueOf(id));
	}

	/**
	 * Gets the Plan Type
	 * 
	 * @return Returns the plan type.
	 */
	public String getPlanType() {
		return PropertyUtil.getProperty(this, "plantype", "");
	}

	/**
	 * Sets the Plan Type
	 * 
	 * @param planType - the plan type to set.
	 */
	public void setPlanType(String planType) {
		if (Util.isEmpty(planType))
			super.remove("plantype");
		else
			super.setProperty("plantype", planType);
	}

	/**
	 * Gets the sequence index
	 * 
	 * @return Returns the sequence index.
	 */
	public String getSequenceIndex() {
		return getStepValue();
	}

	/**
	 * Gets the sequence index
	 * 
	 * @return Returns the sequence index.
	 */
	public String getStepValue() {
		// The step is kept under "seq_index", separate from the ordering key "seq".
		return PropertyUtil.getProperty(this, STEP_VALUE, "");
	}

	/**
	 * Sets the sequence index
	 * 
	 * @param sequenceIndex - set the seq index (step value) for the usage
	 */
	public void setStepValue(String sequenceIndex) {
		if (Util.isEmpty(sequenceIndex))
			super.remove(STEP_VALUE);
		else
			super.setProperty(STEP_VALUE, sequenceIndex);
	}

	/**
	 * Gets the application
	 * 
	 * @return Returns the application.
	 */
	public String getApplication() {
		return PropertyUtil.getProperty(this, "application", "");
	}

	/**
	 * Sets the application for the usage
	 * 
	 * @param application - the application to set.
	 */
	public void setApplication(String application) {
		if (Util.isEmpty(application))
			super.remove("application");
		else
			super.setProperty("application", application);
	}

	/**
	 * Is the Usage treated as an override value (Planning only)
	 * 
	 * @return Returns the override flag.
	 */
	public boolean isUseAsOverrideValue() {
		return PropertyUtil.getBooleanProperty(this, "useAsOverrideValue", false);
	}

	/**
	 * Sets the usage as override value (Planning only)
	 * 
	 * @param useAsOverrideValue - true if we should use this as an override.
	 */
	public void setUseAsOverrideValue(boolean useAsOverrideValue) {
		PropertyUtil.setBooleanProperty(this, "useAsOverrideValue", useAsOverrideValue);
	}

	/**
	 * Sets the usage as override value (Planning only)
	 * 
	 * @param useAsOverrideValue - true if we should use this as an override.
	 */
	public void setUseAsOverrideValue(String useAsOverrideValue) {
		// An empty string removes the flag. Otherwise the text is read as a boolean, defaulting to
		// false.
		if (Util.isEmpty(useAsOverrideValue))
			super.remove("useAsOverrideValue");
		else
			PropertyUtil.setBooleanProperty(this, "useAsOverrideValue",
					PropertyUtil.getBooleanEnabledProperty(useAsOverrideValue, false));
	}

	/**
	 * @return Returns the passing method.
	 */
	public String getPassingMethod() {
		return PropertyUtil.getProperty(this, "passing_method", "ByRef");
	}

	/**
	 * @param passBy - The PassingMethod to set.
	 */
	public void setPassingMethod(String passBy) {
		// null falls back to the getter's default, "ByRef".
		if (passBy == null)
			passBy = "ByRef";

		super.setProperty("passing_method", passBy);
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return PropertyUtil.getProperty(this, "value", "");
	}

	/**
	 * @param value - The value to set.
	 */
	public void setValue(String value) {
		// Properties is a Hashtable, which rejects null values, so null is stored as "" and the
		// key is kept.
		if (value == null)
			value = "";

		super.setProperty("value", value);
	}

	/**
	 * @return Returns the validation value.
	 */
	public String getValidationValue() {
		return PropertyUtil.getProperty(this, "validation_value", "");
	}

	/**
	 * @param value - The validation value to set.
	 */
	public void setValidationValue(String value) {
		// null removes the key, while an empty string is stored as an empty value.
		if (value == null)
			super.remove("validation_value");
		else
			super.setProperty("validation_value", value);
	}

	/**
	 * Sets the min value for the usage
	 * 
	 * @param min - the minimum for the variable
	 */
	public void setMinVal(String min) {
		minVal = min;
	}

	/**
	 * Gets the min value for the usage
	 * 
	 * @return the minimum value
	 */
	public String getMinVal() {
		return minVal;
	}

	/**
	 * Sets the max value for the usage
	 * 
	 * @param max - the maximum for the variable
	 */
	public void setMaxVal(String max) {
		maxVal = max;
	}

	/**
	 * Gets the max value for the usage
	 * 
	 * @return the maximum value
	 */
	public String getMaxVal() {
		return maxVal;
	}

	/**
	 * @return Returns the rule name.
	 */
	public String getRuleName() {
		return PropertyUtil.getProperty(this, "rule_name", "");
	}

	/**
	 * @param name - The rule name to set.
	 */
	public void setRuleName(String name) {
		if (name == null)
			name = "";
		super.setProperty("rule_name", name);
	}

	/**
	 * @return Returns the value type.
	 */
	public int getValueType() {
		return PropertyUtil.getIntProperty(this, "type", -1);
	}

	/**
	 * @param type - The value type to set.
	 */
	public void setValueType(int type) {
		if (type == -1)
			super.remove("type");
		else
			super.setProperty("type", String.valueOf(type));
	}

	/**
	 * @see com.brinera.calcmgr.interfaces.IXMLGenerator#generateXML(org.w3c.dom.Document)
	 */
	@Override
	public Element generateXML(Document document) throws Exception {

		// A usage without a name produces no node, and the caller gets null.
		if (Util.isEmpty(getName()))
			return null;

		Element node = XmlUtil.createNode(document, null, "variable_reference");

		XmlUtil.setAttribute(node, "name", getName());
		// add ids only if dependency
		if (getId() > 0 && ConfigurationManager.isExportDependency())
			XmlUtil.setAttribute(node, "id", getId());

		// When dependencies are exported, only the launch properties are left out. Otherwise
		// "rule" and "scope" are dropped as well, giving four exclusions with "rule" at index 2
		// and "scope" at index 3. The application is also swapped for EXPORT_APPLICATION (falling
		// back to the current one) just while the property nodes are written, then put back.
		String[] exclProp = excludeProp;
		if (!ConfigurationManager.isExportDependency()) {
			String application = this.getApplication();
			exclProp = new String[excludeProp.length + 2];
			System.arraycopy(excludeProp, 0, exclProp, 0, excludeProp.length);
			exclProp[excludeProp.length] = "rule";
			exclProp[excludeProp.length + 1] = "scope";
			setApplication(ConfigurationManager.getProperty("EXPORT_APPLICATION", application));
			XmlUtil.createPropertyNodes(document, node, this, exclProp);
			setApplication(application);
		} else
			XmlUtil.createPropertyNodes(document, node, this, exclProp);

		return node;
	}

	/**
	 * Imports the xml into this usage
	 * 
	 * @param xml
	 * @throws Exception
	 */
	public void importXML(String xml) throws Exception {
		// Null or empty XML leaves the usage unchanged.
		if (xml != null && xml.length() > 0) {
			VariableUsageHandler handler = SAXHandlerFactory.getHandler(VariableUsageHandler.class, this);
			XmlUtil.parseXML(handler, xml);
			handler.dispose();
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Equal usages must hash alike. equals goes through compareTo, which matches the step
		// exactly and the name ignoring case, so only the step value and the lower-cased name are
		// hashed. Usages without an application hash by name alone.
		int result = 0;
		if (getApplication().length() == 0)
			return getName().toLowerCase().hashCode();

		result = result * 31 + getStepValue().hashCode();
		result = result * 31 + getName().toLowerCase().hashCode();

		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is defined by compareTo. Two usages with the same step, application, plan type,
		// name and rule id are equal even when their values, order or other properties differ.
		return (compareTo(obj) == 0);
	}

	/**
	 * Compares this object to the specified object.
	 * 
	 * @param obj
	 * @return int
	 */
	@Override
	public int compareTo(Object obj) {
		// Orders by step value (case-sensitive), then by application, plan type and name (each
		// ignoring case), then by rule id. Any object that is not a VariableUsage compares as
		// greater than this usage.
		if (this == obj)
			return 0;

		if (!(obj instanceof VariableUsage))
			return -1;

		VariableUsage usage = (VariableUsage) obj;

		// covers rule, application (rule) and global
		int comp;
		if ((comp = getStepValue().compareTo(usage.getStepValue())) != 0)
			return comp;

		if ((comp = getApplication().compareToIgnoreCase(usage.getApplication())) != 0)
			return comp;

		if ((comp = getPlanType().compareToIgnoreCase(usage.getPlanType())) != 0)
			return comp;

		if ((comp = getName().compareToIgnoreCase(usage.getName())) != 0)
			return comp;

		return getRuleId() - usage.getRuleId();
	}

	/**
	 * @return Returns the allowedValues.
	 */
	public String[] getAllowedValues() {
		return allowedValues;
	}

	/**
	 * @param allowedValues - The allowedValues to set.
	 */
	public void setAllowedValues(String[] allowedValues) {
		this.allowedValues = allowedValues;
	}

	/**
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#getVariablesUsed(com.brinera.calcmgr.beans.VariableScanContext)
	 */
	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// Only the value is scanned; the validation value is not.
		String value = getValue();
		if (!Util.isEmpty(value))
			VariableHelper.parseObjectForVariables(context, value);
	}

	/**
	 * Returns true if this usage is global
	 * 
	 * @return boolean
	 */
	public boolean isGlobal() {
		// Global means no application, no plan type and a rule id of exactly -1.
		return (Util.isEmpty(getApplication()) && Util.isEmpty(getPlanType()) && getRuleId() == -1);
	}

	/**
	 * Returns true if this usage is application
	 * 
	 * @return boolean
	 */
	public boolean isApplication() {
		return (!Util.isEmpty(getApplication()) && Util.isEmpty(getPlanType()) && getRuleId() == -1);
	}

	/**
	 * Returns true if this usage is plan type
	 * 
	 * @return boolean
	 */
	public boolean isPlanType() {
		return (!Util.isEmpty(getApplication()) && !Util.isEmpty(getPlanType()) && getRuleId() == -1);
	}

	/**
	 * Returns true if this usage is rule
	 * 
	 * @return boolean
	 */
	public boolean isRule() {
		return (getRuleId() != -1);
	}

	/**
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#replaceVariables(com.brinera.calcmgr.interfaces.IApplicationService, java.util.Map)
	 */
	@Override
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {
		// Only hidden usages have variables replaced in their value.
		if (isHidden())
			setValue((String) VariableHelper.callReplaceVariables(service, getValue(), variables));

		return this;
	}

	/**
	 * Returns the JSON String for this object
	 * 
	 * @return String
	 */
	@Override
	public String toJSON() {
		JSON json = new JSON();
		json.addKeyValue("name", getName(), true);
		json.addKeyValue("id", getId(), true);

		// name and id are fields, not properties, so they are written explicitly before the
		// property entries.
		json.append(JSON.getPropertyJSON(this));
		String text = json.toString();
		json.dispose();
		return text;
	}

	/**
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#findText(com.brinera.calcmgr.common.SearchContext)
	 */
	@Override
	public Object findText(SearchContext searchContext) {
		if (BeanUtils.findText(getValue(), searchContext) != null)
			return this;

		if (BeanUtils.findText(getValidationValue(), searchContext) != null)
			return this;

		return null;
	}

	/**
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#replaceText(com.brinera.calcmgr.common.ReplacementContext)
	 */
	@Override
	public void replaceText(ReplacementContext context) {
		setValue((String) BeanUtils.replaceText(getValue(), context));
		setValidationValue((String) BeanUtils.replaceText(getValidationValue(), context));
	}

	/**
	 * Sets the usage permission required
	 * 
	 * @param security - the permission to set.
	 */
	public void setSecurity(String security) {
		if (Util.isEmpty(security))
			super.remove("security");
		else
			super.setProperty("security", security);
	}

	/**
	 * @return The gets the permission required for this usage
	 */
	public String getSecurity() {
		return super.getProperty("security", "");
	}

	/**
	 * Sets the group of the usage
	 * 
	 * @param group - the group to set.
	 */
	public void setGroup(String group) {
		if (Util.isEmpty(group))
			super.remove("rtpGroup");
		else
			super.setProperty("rtpGroup", group);
	}

	/**
	 * @return The group of this usage
	 */
	public String getGroup() {
		return super.getProperty("rtpGroup", "");
	}

	/**
	 * Gets the constant for permission required
	 * 
	 * @return int
	 */
	public int getSecurityOption() {
		// Matching is case-sensitive. An absent or unrecognised value gives SECURITY_NA_OPTION.
		String security = super.getProperty("security", "");
		if (SECURITY_READ.equals(security))
			return SECURITY_READ_OPTION;
		else if (SECURITY_WRITE.equals(security))
			return SECURITY_WRITE_OPTION;
		else if (SECURITY_APPROVAL.equals(security))
			return SECURITY_APPROVAL_OPTION;

		return SECURITY_NA_OPTION;
	}

	/**
	 * Sets the constant for permission required
	 * 
	 * @param option - the permission option to set.
	 */
	public void setSecurityOption(int option) {
		String security = null;
		// Any option other than read, write or approval yields null, which removes the security
		// property.
		switch (option) {
		case SECURITY_READ_OPTION:
			security = SECURITY_READ;
			break;
		case SECURITY_WRITE_OPTION:
			security = SECURITY_WRITE;
			break;
		case SECURITY_APPROVAL_OPTION:
			security = SECURITY_APPROVAL;
			break;
		}

		setSecurity(security);
	}

	/**
	 * Sorts the usages
	 * 
	 * @param usages
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] sort(VariableUsage[] usages) {
		// Sorts the given array in place and returns that same array.
		Arrays.sort(usages, new UsageComparator());
		return usages;
	}

	/**
	 * Creates an Usages for the given data
	 * 
	 * @param variables
	 * @param step
	 * @param rule
	 * @param appService
	 * @param comparable
	 * @return VariableUsage[]
	 * @throws Exception
	 */
	public static VariableUsage[] createUsage(VariableBean[] variables, String step, RuleBean rule,
			IApplicationService appService, Comparable<Object> comparable) throws Exception {
		if (Util.isEmpty(variables))
			return VariableUsage.EMPTY_ARRAY;

		ArrayList<VariableUsage> list = ArrayListCache.getArrayList();
		try {
			for (int i = 0; i < variables.length; i++) {
				VariableBean variable = variables[i];
				// Only variables for which the comparable returns 0 get a usage. rule must be
				// non-null whenever one does, since its name is set on every usage.
				if (comparable.compareTo(variable) != 0)
					continue;

				VariableUsage usage;
				list.add(usage = new VariableUsage(variable.getId(), variable.getName()));

				if (variable.isRuleVariable())
					usage.setRuleId(rule.getId());

				if (variable.isHFM()) {
					if (variable.isRuleSetScope())
						usage.setParameter(true);
					else if (variable.isRuleScope())
						usage.setParameter(false);
				}

				// The placeholder order keeps freshly created usages after already ordered ones
				// until a real order is assigned.
				usage.setOrder(TEMP_ORDER);
				usage.setApplication(variable.getLocation());
				usage.setPlanType(variable.getPlanType());
				usage.setRuleName(rule.getName());
				usage.setStepValue(step);
				usage.setHasValue(variable.hasValue());
				usage.setValueType(variable.getValueType());
				usage.setAllowMissing(variable.isAllowMissing());

				Object limit = variable.getLimit();
				if ((variable.isNumeric() || variable.isInteger() || variable.isDateAsNumber() || variable.isPercent() || variable
						.getValueType() == 10)) {

					// A smart list limit keeps its values as one comma-separated string in its
					// first entry, so "A,B,C" becomes three allowed values.
					if (limit instanceof SmartListLimit) {
						String[] limits = ((SmartListLimit) limit).getValues();

						/*
						 * Handle the case when the limit was saved but has not been resolved from cache or bean.
						 */

						if (limits.length > 0)
							usage.setAllowedValues(limits[0].split(","));

						else {
							// With no stored values, the list comes from the members of the
							// dimension named by the limit. This only happens for non-global
							// variables whose application and dimension are found; otherwise
							// allowedValues stays null.
							if (!variable.isGlobalVariable()) {
								IApplication application = appService.getApplication(variable.getProductID(),
										variable.getLocation());
								if (application != null) {
									IDimension dimension = application.findDimension(((SmartListLimit) limit).getName());
									if (dimension != null) {
										IMember[] members = dimension.getMembers();
										String[] values = Util.toStringArray(members);
										usage.setAllowedValues(values);
									}
								}
							}
						}
					} else if (limit instanceof NumberLimit) {
						usage.setMaxVal(((NumberLimit) limit).getMaxText());
						usage.setMinVal(((NumberLimit) limit).getMinText());
					}
				}
			}

			// toArray copies the entries before the finally block hands the pooled list back to
			// ArrayListCache.
			return list.toArray(new VariableUsage[list.size()]);
		} finally {
			// dispose the array list
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Updates the variable for the usage from the variables
	 * 
	 * @param ruleId
	 * @param variableUsages
	 * @param oldVariable
	 * @param newVariable
	 */
	public static void updateVariableVariableUsage(int ruleId, VariableUsage[] variableUsages, VariableBean oldVariable,
			VariableBean newVariable) {
		if (Util.isEmpty(variableUsages))
			return;

		for (int i = 0; i < variableUsages.length; i++) {
			VariableUsage usage = variableUsages[i];
			// Usages are matched on the old variable id. The rule id is set only when the new
			// variable's parent is a rule; otherwise the existing one stays.
			if (usage.getId() != oldVariable.getId())
				continue;

			usage.setApplication(newVariable.getLocation());
			usage.setPlanType(newVariable.getPlanType());
			usage.setId(newVariable.getId());

			if (RepoObjTypes.isRule(newVariable.getParentType()))
				usage.setRuleId(ruleId);
		}
	}

	/**
	 * Updates the rule name
	 * 
	 * @param usages
	 * @param ruleName - the rule name
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] updateRuleName(VariableUsage[] usages, String ruleName) {
		if (Util.isEmpty(usages))
			return VariableUsage.EMPTY_ARRAY;

		for (int i = 0; i < usages.length; i++) {
			if (usages[i] != null)
				usages[i].setRuleName(ruleName);
		}

		return usages;
	}

	/**
	 * Changes this scope to RULE (i.e. if unassigned)
	 * 
	 * @param usages
	 * @param application
	 * @param planType
	 * @param ruleId
	 * @param ruleName
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] changeScopeToRule(VariableUsage[] usages, String application, String planType,
			int ruleId, String ruleName) {
		if (Util.isEmpty(usages))
			return usages;

		for (int i = 0; i < usages.length; i++) {
			VariableUsage usage = usages[i];
			// Only usages that have an application but no positive rule id are moved. Global
			// usages and usages already on a rule are left alone.
			if (usage.getRuleId() < 1 && !Util.isEmpty(usage.getApplication())) {
				usage.setRuleId(ruleId);
				usage.setRuleName(ruleName);
				usage.setApplication(application);
				usage.setPlanType(planType);
			}
		}

		return usages;
	}

	/**
	 * Changes the scope of all non-global usages to the given rule
	 * 
	 * @param usages
	 * @param application
	 * @param planType
	 * @param ruleId
	 * @param ruleName
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] setScopeToRule(VariableUsage[] usages, String application, String planType, int ruleId,
			String ruleName) {
		if (Util.isEmpty(usages))
			return usages;

		for (int i = 0; i < usages.length; i++) {
			VariableUsage usage = usages[i];
			// Unlike changeScopeToRule, this also reassigns usages already tied to another rule.
			// Only global usages are kept as they are.
			if (!usage.isGlobal()) {
				usage.setRuleId(ruleId);
				usage.setRuleName(ruleName);
				usage.setApplication(application);
				usage.setPlanType(planType);
			}
		}

		return usages;
	}

	/**
	 * Merges the variables
	 * 
	 * @param usages
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] mergeUsages(VariableUsage[] usages) {
		if (Util.isEmpty(usages))
			return usages;

		// The key ignores case in application, plan type and name but leaves out the step value.
		// Usages from different steps with the same key therefore collapse to the first one seen.
		CHashList<VariableUsageMergeKey, VariableUsage> list = new CHashList<VariableUsageMergeKey, VariableUsage>(
				new VariableUsageMergeKey());
		try {
			for (int i = 0; i < usages.length; i++) {
				VariableUsage usage = usages[i];
				VariableUsageMergeKey key = new VariableUsageMergeKey(usage);
				if (!list.containsKey(key))
					list.add(key, usage);
			}

			return list.toArray(new VariableUsage[list.size()]);
		} finally {
			// The key list is cleared once the result array has been built.
			list.clear();
		}
	}

	/**
	 * Merges old usages with newly generated ones
	 * 
	 * @param curUsages
	 * @param oldUsages
	 * @param productID
	 * @param fromRuleSet
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] mergeUsages(VariableUsage[] curUsages, VariableUsage[] oldUsages, int productID,
			boolean fromRuleSet) {
		// If either array is empty, the current usages are returned as they are. An old usage with
		// an empty value or validation value leaves the current one unchanged.
		if (Util.isEmpty(oldUsages))
			return curUsages;

		if (Util.isEmpty(curUsages))
			return curUsages;

		for (VariableUsage oldUsage : oldUsages) {
			VariableUsage curUsage = getByNameType(curUsages, oldUsage, fromRuleSet);

			if (curUsage != null) {
				if (!Util.isEmpty(oldUsage.getValue())) {
					// For value type 11, the old value is passed through
					// VariableBean.getDateAsStringValue before it is copied.
					if (curUsage.getValueType() == 11)
						curUsage.setValue(VariableBean.getDateAsStringValue(oldUsage.getValue()));
					else
						curUsage.setValue(oldUsage.getValue());
				}

				if (!Util.isEmpty(oldUsage.getValidationValue())) {
					if (curUsage.getValueType() == 11)
						curUsage.setValidationValue(VariableBean.getDateAsStringValue(oldUsage.getValidationValue()));
					else
						curUsage.setValidationValue(oldUsage.getValidationValue());
				}

				// Order is carried over only when not merging for a rule set.
				if (!fromRuleSet)
					curUsage.setOrder(oldUsage.getOrder());

				curUsage.setHasValue(oldUsage.hasValue());
				curUsage.setHidden(oldUsage.isHidden());

				// HFM usages keep parameter and passing method, and Planning usages keep security,
				// override flag and group. For other products neither set is copied.
				if (Product.isHFM(productID)) {
					curUsage.setParameter(oldUsage.isParameter());
					curUsage.setPassingMethod(oldUsage.getPassingMethod());
				} else if (Product.isPlanning(productID)) {
					curUsage.setSecurity(oldUsage.getSecurity());
					curUsage.setUseAsOverrideValue(oldUsage.isUseAsOverrideValue());
					curUsage.setGroup(oldUsage.getGroup());
				}
			}
		}

		return curUsages;
	}

	/**
	 * Resets the application and the plan type for local usage
	 * 
	 * @param usages
	 * @param application
	 * @param planType
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] resetLocation(VariableUsage[] usages, String application, String planType) {
		if (Util.isEmpty(usages))
			return usages;

		for (int i = 0; i < usages.length; i++) {
			VariableUsage usg = usages[i];
			// Only usages that already have an application or plan type are relocated, so global
			// usages stay global. A null argument leaves that field alone, while an empty string
			// removes it.
			if (application != null && !Util.isEmpty(usg.getApplication()))
				usg.setApplication(application);
			if (planType != null && !Util.isEmpty(usg.getPlanType()))
				usg.setPlanType(planType);
		}

		return usages;
	}

	/**
	 * Updates the variable id, application and plan type in the usage
	 * 
	 * @param rule
	 * @param map
	 * @param usages
	 */
	public static void updateVariableBeanInfo(RuleBean rule, Map<String, VariableBean> map, VariableUsage[] usages) {
		for (VariableUsage usage : usages) {
			// Usages without a rule are skipped. Every remaining name must be a key in map with
			// the same case; otherwise variable is null and the call fails.
			if (usage.getRuleId() == -1)
				continue;

			VariableBean variable = map.get(usage.getName());
			usage.setRuleId(rule.getId());
			usage.setRuleName(rule.getName());
			usage.setId(variable.getId());
			usage.setApplication(variable.getLocation());
			usage.setPlanType(variable.getPlanType());
		}
	}

	/**
	 * Resets the order
	 * 
	 * @param usages
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] resetOrder(VariableUsage[] usages) {
		if (Util.isEmpty(usages))
			return usages;

		// Orders are 1-based and follow array position.
		int curOrder = 1;
		for (VariableUsage usage : usages) {
			usage.setOrder(curOrder++);
		}
		return usages;
	}

	/**
	 * Resets order for ruleset
	 * 
	 * @param usages
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] resetRuleSetOrder(VariableUsage[] usages) {
		if (Util.isEmpty(usages))
			return usages;

		// Numbering restarts at 1 whenever the step value differs from the previous usage, so the
		// array must already be grouped by step. For example, steps "1","1","2","1" give orders 1,
		// 2, 1, 1.
		String prevStep = null;

		int curOrder = 1;
		for (VariableUsage usage : usages) {
			String curStep = usage.getStepValue();

			if (prevStep == null)
				prevStep = curStep;
			else if (!prevStep.equals(curStep)) {
				prevStep = curStep;
				curOrder = 1;
			}

			usage.setOrder(curOrder++);
		}

		return usages;
	}

	/**
	 * Gets the scope value
	 * 
	 * @return Scope - scope value of this usage
	 */
	public Scope getScopeValue() {
		// Only a positive rule id counts as rule scope here, while isRule accepts any id other
		// than -1.
		if (getRuleId() > 0)
			return Scope.RULE;

		if (!Util.isEmpty(getApplication())) {
			if (!Util.isEmpty(getPlanType()))
				return Scope.PLANTYPE;
			else
				return Scope.APPLICATION;
		}

		return Scope.GLOBAL;
	}

	/**
	 * Gets the scope as a string value
	 * 
	 * @param productId
	 * @return String
	 */
	public String getScopeStringValue(int productId) {
		return Scope.toLocalizedString(getScopeValue(), Product.isEssbase(productId));
	}

	/**
	 * Clones this object
	 * 
	 * @return VariableUsage
	 */
	@Override
	public Object clone() {
		// id, name, allowedValues, minVal and maxVal are plain fields rather than properties, so
		// they are copied by hand. The allowedValues array is shared with the original.
		VariableUsage clone = CloneObject.cloneObject(this);
		clone.id = this.id;
		clone.name = this.name;
		clone.allowedValues = this.allowedValues;
		clone.minVal = this.minVal;
		clone.maxVal = this.maxVal;
		return clone;
	}

	/**
	 * Creates the map for the usages
	 * 
	 * @param usages
	 * @param map
	 * @param stringOnly
	 * @param includeEmpty
	 */
	public static void createMap(VariableUsage[] usages, Map<Object, Object> map, boolean stringOnly, boolean includeEmpty) {
		if (Util.isEmpty(usages))
			return;

		for (VariableUsage usage : usages) {
			// The validation value takes precedence over the value. Usages with the same name
			// overwrite earlier map entries.
			String validationVal = usage.getValidationValue();
			if (Util.isEmpty(validationVal))
				validationVal = usage.getValue();

			// Skip blank values unless empty ones are included
			if (includeEmpty || !Util.isEmpty(validationVal)) {
				if (stringOnly)
					map.put(usage.getName(), validationVal);
				else
					map.put(usage.getName(), usage);
			}
		}
	}

	/**
	 * Ensures that the usages retain ordering of old usage (orderings from ruleset)
	 * 
	 * @param oldUsages
	 * @param newUsages
	 * @return VariableUsage[]
	 */
	public static VariableUsage[] maintainOrderUsage(VariableUsage[] oldUsages, VariableUsage[] newUsages) {
		if (Util.isEmpty(oldUsages) || Util.isEmpty(newUsages))
			return newUsages;

		// set the temp order
		for (VariableUsage usage : newUsages) {
			usage.setOrder(TEMP_ORDER);
		}

		for (VariableUsage usage : newUsages) {
			// A match needs the same name ignoring case and the same value type. The first
			// matching old usage supplies the order.
			for (VariableUsage ousage : oldUsages) {
				if (usage.getName().equalsIgnoreCase(ousage.getName()) && ousage.getValueType() == usage.getValueType()) {
					usage.setOrder(ousage.getOrder());
					break;
				}
			}
		}

		return newUsages;
	}

	/**
	 * GEts the Usage for a given store by name and type
	 * 
	 * @param usages store to search within
	 * @param usage usage to search for
	 * @param fromRuleSet
	 * @return VariableUsage - variable usage matching the name based on search parameters
	 */
	public static VariableUsage getByNameType(VariableUsage[] usages, VariableUsage usage, boolean fromRuleSet) {
		if (Util.isEmpty(usages) || usage == null)
			return null;

		for (VariableUsage var : usages) {
			if (var.getName().equalsIgnoreCase(usage.getName())) {
				// Outside a rule set the first name match wins. In a rule set the step value and
				// the rule id must match exactly as well.
				if (!fromRuleSet)
					return var;
				else {
					if ((var.getStepValue().compareTo(usage.getStepValue()) == 0)) {
						if (var.getRuleId() == usage.getRuleId())
							return var;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Comparator ordering usages by their order
	 */
	public final static class UsageComparator implements Comparator<Object> {

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object o1, Object o2) {
			VariableUsage usage1 = (VariableUsage) o1;
			VariableUsage usage2 = (VariableUsage) o2;
			// Sorts ascending by order. An unset order (-1) sorts first and the placeholder order
			// last.
			return usage1.getOrder() - usage2.getOrder();
		}
	}

	/**
	 * Key Class used to merge the variable usages
	 */
	public final static class VariableUsageMergeKey implements IKeyGenerator<VariableUsageMergeKey, VariableUsage> {
		private String location;

		private String planType;

		private int ruleId;

		private String name;

		/**
		 * Constructor
		 */
		public VariableUsageMergeKey() {
		}

		/**
		 * Constructor
		 * 
		 * @param usage - variable usage
		 */
		public VariableUsageMergeKey(VariableUsage usage) {
			// Application and plan type are lower-cased and the name upper-cased, so the key
			// ignores case in all three.
			this.location = usage.getApplication().toLowerCase();
			this.planType = usage.getPlanType().toLowerCase();
			this.ruleId = usage.getRuleId();
			this.name = usage.getName().toUpperCase();
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			int result = 0;
			result = result * 31 + location.hashCode();
			result = result * 31 + planType.hashCode();
			result = result * 31 + ruleId;
			result = result * 31 + name.hashCode();

			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o instanceof VariableUsageMergeKey) {
				VariableUsageMergeKey key = (VariableUsageMergeKey) o;
				return (location.equalsIgnoreCase(key.location) && planType.equals(key.planType)
						&& ruleId == key.ruleId && name.equals(key.name));
			}

			return false;
		}

		/**
		 * @see com.brinera.calcmgr.interfaces.IKeyGenerator#generateKey(java.lang.Object)
		 */
		@Override
		public VariableUsageMergeKey generateKey(VariableUsage object) {
			return new VariableUsageMergeKey(object);
		}
	}
}
