package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.RuleSetTagHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Bean class for sequence bean.
 */
public class SequenceBean extends CoreBean {

	static final long serialVersionUID = 685409617092200823L;
	/**
	 * Empty array for SequenceBean
	 */
	public static final SequenceBean[] EMPTY_ARRAY = new SequenceBean[0];

	/**
	 * Represents graphical sequence ruleset type
	 */
	protected static final int RULESET_GRAPHICAL = 0;
	/**
	 * Represents script sequence ruleset type
	 */
	protected static final int RULESET_SCRIPT = 1;
	/**
	 * Reference variable for holding sequence ruleset type
	 */
	protected int ruleSetType = RULESET_GRAPHICAL;
	/**
	 * Reference variable for script of sequence type ruleset
	 */
	protected String rsScript = null;
	/**
	 * Reference variable for variable usage array associated with sequence type ruleset
	 */
	protected VariableUsage[] variableUsages = null;

	/**
	 * Protected constructor; sets the sequence object type.
	 */
	protected SequenceBean() {
		setObjectType(2);
	}

	/**
	 * Gets the Merge multiple launch variables property value
	 * 
	 * @return The Merge multiple launch variables property value
	 */
	public boolean isMergeLaunchVars() {
		return PropertyUtil.getBooleanProperty(getProperties(), "mergeVars", false);
	}

	/**
	 * Sets the Merge multiple launch variables property value
	 * 
	 * @param mergeLaunchVars The merge launch variables
	 */
	public void setMergeLaunchVars(boolean mergeLaunchVars) {
		setBooleanProperty("mergeVars", mergeLaunchVars);
	}
	
	/**
	 * @return the seqRunInParallel
	 */
	public boolean isSeqRunInParallel() {
		return PropertyUtil.getBooleanProperty(getProperties(), "parallel", false);
	}

	/**
	 * 
	 * @param enableParallel the seqRunInParallel to set
	 */
	public void setSeqRunInParallel(boolean enableParallel) {
		// the property is only stored when enabled
		if (enableParallel) {
			PropertyUtil.setBooleanProperty(getProperties(), "parallel", enableParallel);
		} else {
			PropertyUtil.setProperty(getProperties(), "parallel", null);
		}
	}

	/**
	 * Bean specific method to copy its information to the given CoreBean
	 */
	@Override
	public void copyCoreData(CoreBean toBean) {
		super.copyCoreData(toBean);
		if (toBean instanceof SequenceBean) {
			SequenceBean rs = (SequenceBean) toBean;
			rs.ruleSetType = ruleSetType;
			rs.rsScript = rsScript;
			rs.variableUsages = Util.cloneTypedArray(variableUsages);
		}
	}

	/**
	 * Method for importing the ruleset from xml construct
	 * 
	 * @param xml The xml to import
	 * @throws Exception Thrown when any error occurs
	 */
	public void importXML(Object xml) throws Exception {
		if (Util.isObjectEmpty(xml)) {
			return;
		}
		GenericLogger.entering();
		try {
			RuleSetTagHandler handler = new RuleSetTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Method for generating the ruleset calcscript
	 * 
	 * @param parent Parent for which rules is exported
	 * @param buf Calcscript of the ruleset
	 * @return The calcscript string buffer
	 */
	@Override
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		return super.generateCalcScript(new Hierarchy(parent, this), buf);
	}

	/**
	 * Method for generating the ruleset xml string
	 * 
	 * @param document Dom document to which ruleset is exported
	 * @return The tree structure for the ruleset xml to be generated.
	 * @throws Exception Any exception while generating the ruleset xml construct
	 */
	@Override
	public Element generateXML(Document document) throws Exception {
		// Loads children and mode before writing. A ruleset writes either its steps or its script,
		// never both.
		super.initializeChildren();
		Element node = XmlUtil.createNode(document, null, "ruleset");
		String type = getCalcType();
		if (!Util.isEmpty(type)) {
			node.setAttribute("type", type);
		}
		XmlUtil.createPropertiesNodes(this, node);
		if (!Util.isEmpty(variableUsages)) {
			Element vnode = XmlUtil.createNode(document, node, "variable_references");
			XmlUtil.createListNodes(document, vnode, variableUsages);
		}
		if (!isScript()) {
			Object[] children = getChildren();
			if (!Util.isEmpty(children)) {
				// Ids are written only when dependencies are exported. Rule references then carry
				// no product, application or plan type.
				boolean exportDep = ConfigurationManager.isExportDependency();
				for (int i = 0; i < children.length; i++) {
					Element e = XmlUtil.createNode(document, node, "step");
					Object child = children[i];
					if (child instanceof RuleBean) {
						RuleBean rule = (RuleBean) child;
						e.setAttribute("type", "rule");
						if (exportDep) {
							e.setAttribute("id", String.valueOf(rule.getId()));
						}
						e.setAttribute("name", rule.getName());
	
						if (Product.getProduct(rule).supportCrossAppRulesInRuleSet()) {
							XmlUtil.createPropertyNode(e, "launch_application", rule.getLocation());
							XmlUtil.createPropertyNode(e, "launch_plantype", rule.getPlanType());
						}
					} else if (child instanceof SequenceBean) {
						SequenceBean ruleSet = (SequenceBean) child;
						e.setAttribute("type", "ruleset");
						if (exportDep) {
							e.setAttribute("id", String.valueOf(ruleSet.getId()));
						}
						e.setAttribute("name", ruleSet.getName());
	
						if (Product.getProduct(ruleSet).supportCrossAppRulesInRuleSet()) {
							XmlUtil.createPropertyNode(e, "launch_application", ruleSet.getLocation());
							XmlUtil.createPropertyNode(e, "launch_plantype", ruleSet.getPlanType());
						}
					} else if (child instanceof IRuleReference) {
						IRuleReference ruleRef = (IRuleReference) child;
						e.setAttribute("type", "rule");
						if (exportDep) {
							e.setAttribute("id", String.valueOf(ruleRef.getID()));
						} else {
							String application = ruleRef.getApplication();
							String planType = ruleRef.getPlanType();
							String prodType = ruleRef.getProduct();
							// A reference without an application takes its product, application
							// and plan type from the bean it resolves to.
							if (Util.isEmpty(application)) {
								CoreBean bean = ruleRef.getCoreBean(InternalUserContext.getContext());
								application = bean.getLocation();
								planType = bean.getPlanType();
								prodType = bean.getProductType();
							}
							e.setAttribute("product", prodType);
							e.setAttribute("application", ConfigurationManager.getProperty("EXPORT_APPLICATION", application));
							// The plan type is written only when this ruleset's product supports
							// plan types.
							if (Product.getProduct(this).supportPlanTypes(-1)) {
								e.setAttribute("plantype", planType);
							}
						}
						e.setAttribute("name", ruleRef.getName());
						VariableUsage[] usages = ruleRef.getVariableUsages();
						if (!Util.isEmpty(usages)) {
							Element vnode = XmlUtil.createNode(document, e, "variable_references");
							XmlUtil.createListNodes(document, vnode, usages);
						}
					} else if (child instanceof IRuleSetReference) {
						e.setAttribute("type", "ruleset");
						if (exportDep) {
							e.setAttribute("id", String.valueOf(((IReference) child).getID()));
						}
						e.setAttribute("name", ((IReference) child).getName());
					}
					// The "seq" attribute is the 1-based position of the step.
					e.setAttribute("seq", String.valueOf(i + 1));
					if (child instanceof IReference) {
						XmlUtil.createPropertyNodes(document, e, (IReference) child);
					}
				}
			}
		} else {
			Element e = XmlUtil.createNode(document, node, "script");
			e.appendChild(document.createCDATASection(getScript()));
		}
		return node;
	}

	/**
	 * Overriding the parent class method to read the object body.
	 */
	@Override
	protected void readChildren() {
		try {
			// Parse failures are logged and not rethrown, so a broken body leaves whatever was
			// read before the failure.
			importXML(getBody());
		} catch (Throwable t) {
			GenericLogger.getLogger().logStackTrace(t);
		}
	}

	/**
	 * Overridden method for searching the string under name, description property and children for sequence ruleset
	 * 
	 * @param searchContext Search criteria
	 * @return this bean or the matching child if text is found, else null
	 */
	@Override
	public Object findText(SearchContext searchContext) {
		if (searchContext.isSearchBasicProperties()) {
			// A match in the ruleset's own properties returns this ruleset rather than a child.
			if (super.findText(searchContext) != null) {
				return this;
			}
		}
		Object bn = BeanUtils.findChildrenText(children, searchContext);
		if (bn != null) {
			return bn;
		}
		return null;
	}

	/**
	 * Overridden method for replacing the string under name, description property and children for sequence ruleset
	 * 
	 * @param context Replacement criteria
	 */
	@Override
	public void replaceText(ReplacementContext context) {
		super.replaceText(context);
		// With no steps, the variable usages are not searched for replacement either.
		if (getChildCount() == 0) {
			return;
		}
		BeanUtils.replaceChildrenText(context, children);
		if (!Util.isEmpty(variableUsages)) {
			for (int i = 0; i < variableUsages.length; i++) {
				variableUsages[i].replaceText(context);
			}
		}
	}

	/**
	 * Method for getting the circular reference to the current ruleset
	 * 
	 * @param userContext User context for session attributes
	 * @param appService Application service for system state
	 * @return Circular referenced rules in case of circular reference detected, else null if no circular reference
	 *         detected
	 */
	@Override
	public Object hasCircularReference(IUserContext userContext, IApplicationService appService) {
		// Returns the first child that is this ruleset itself or has it as a descendant. Returns
		// null when there are no children.
		CoreBean[] c = getChildren(userContext, 2);
		if (c == null || c.length == 0) {
			return null;
		}

		for (int i = 0; i < c.length; i++) {
			CoreBean bean = c[i];
			if (bean.equals(this)) {
				return bean;
			}
			if (bean.isDescandant(userContext, appService, this)) {
				return bean;
			}
		}

		return null;
	}
	
	/**
	 * Method for setting the script for the ruleset
	 * 
	 * @param script Script for the rules
	 */
	public void setScript(String script) {
		// A script ruleset has no steps, so the children are removed before the script is stored
		// in both rsScript and the body.
		super.removeAllChildren();
		this.rsScript = script;
		super.setBody(script);
		setScriptMode();
	}

	/**
	 * Method for getting the script from the ruleset
	 * 
	 * @return Script of the ruleset
	 */
	@Override
	public String getScript() {
		super.initializeChildren();
		return this.rsScript == null ? "" : rsScript;
	}

	/**
	 * Method for switching to graphical mode
	 */
	protected void setGraphicalMode() {
		super.initializeChildren();
		this.ruleSetType = RULESET_GRAPHICAL;
	}

	/**
	 * Method for switching to script mode.
	 */
	protected void setScriptMode() {
		super.initializeChildren();
		this.ruleSetType = RULESET_SCRIPT;
	}

	/**
	 * Tells if the current mode is graphical or not.
	 * 
	 * @return true for graphical ruleset, else false
	 */
	public boolean isGraphical() {
		super.initializeChildren();
		return this.ruleSetType == RULESET_GRAPHICAL;
	}

	/**
	 * Tells if the current mode is script or not.
	 * 
	 * @return true for script ruleset, else false
	 */
	@Override
	public boolean isScript() {
		super.initializeChildren();
		return this.ruleSetType == RULESET_SCRIPT;
	}

	/**
	 * Method for setting a property on the ruleset; the display mode property also switches the ruleset mode
	 */
	@Override
	public void setProperty(String key, String value) {
		super.initializeChildren();
		// Any value other than "script" switches to graphical mode, and a null key or value throws
		// NullPointerException. The mode is switched before the property is stored.
		if (key.equals("displayMode")) {
			if (value.equals("script")) {
				setScriptMode();
			} else {
				setGraphicalMode();
			}
		}
		super.setProperty(key, value);
	}

	/**
	 * Method for getting the ruleset variable usage
	 * 
	 * @return The ruleset variable usage
	 */
	public VariableUsage[] getVariableUsages() {
		if (Util.isEmpty(variableUsages)) {
			return VariableUsage.EMPTY_ARRAY;
		}
		return Util.cloneTypedArray(variableUsages);
	}

	/**
	 * Swaps the step numbers of the usages on both sides of a moved step, once for each entry in
	 * indexes. With indexes {4} and count 1, usages at step 3 become step 4 and those at step 4
	 * become step 3, so "3.2" becomes "4.2".
	 */
	public void updateVarUsageStepValuesForMove(int[] indexes, int count) {
		if (Util.isEmpty(variableUsages)) {
			return;
		}

		for(int delIndex : indexes){
			for (VariableUsage varUsage : variableUsages) {
				String vuIndexStr = varUsage.getSequenceIndex();
	
				// If it contains "_" it means we already changed the step value for that one, no need to worry about it
				// anymore
				if (vuIndexStr.indexOf("_") <= -1) {
					boolean found = false;
					int vuIndex;
					boolean hasDot = vuIndexStr.indexOf(".") > -1;
					if (hasDot) {
						vuIndex = Integer.parseInt(vuIndexStr.substring(0, vuIndexStr.indexOf(".")));
					} else {
						vuIndex = Integer.parseInt(varUsage.getSequenceIndex());
					}
					if (!found && vuIndex == delIndex - count) {
						found = true;
					}
					if (found) {
						String stepVal = null;
						stepVal = String.valueOf(vuIndex + count);
						// Usages already at the target step are moved back and marked first. The
						// outer loop then skips them instead of swapping them a second time.
						reverseTargetVarUsageStepValue(stepVal, count);
	
						if (hasDot) {
							String postDot = vuIndexStr.substring(vuIndexStr.indexOf("."));
							stepVal += postDot;
						}
						// So that these will not be messed again. Upon exiting, the "_" will be dropped
						varUsage.setStepValue((stepVal + "_"));
	
					}
				}
			}
			// Strips the markers after each index, so the next entry in indexes sees plain step
			// values again.
			resetTempSteps();
		}
	}

	/**
	 * Gives every unmarked usage at step vuIndexStr a step that is count lower, keeps any dotted
	 * suffix, and marks it with "_". With count 2, "5.1" becomes "3.1_".
	 */
	private void reverseTargetVarUsageStepValue(String vuIndexStr, int count) {
		for (VariableUsage varUsage : variableUsages) {
			String seqIndex = varUsage.getSequenceIndex();
			if (seqIndex.indexOf("_") <= -1) {
				boolean hasDot = seqIndex.indexOf(".") > -1;
				int vuIndex;
				if (hasDot) {
					vuIndex = Integer.parseInt(seqIndex.substring(0, seqIndex.indexOf(".")));
				} else {
					vuIndex = Integer.parseInt(seqIndex);
				}
				if (Integer.parseInt(vuIndexStr) == vuIndex) {
					String stepVal = String.valueOf(vuIndex - count);
					if (hasDot) {
						String postDot = seqIndex.substring(seqIndex.indexOf("."));
						stepVal += postDot;
					}
	
					varUsage.setStepValue((stepVal + "_"));
				}
			}
		}
	}

	/**
	 * Cuts each step value at its "_" marker, so "4.2_" becomes "4.2". A value that starts with
	 * "_" is left as it is, since the check is indexOf > 0.
	 */
	private void resetTempSteps() {
		for (VariableUsage varUsage : variableUsages) {
			if (varUsage.getStepValue().indexOf("_") > 0) {
				varUsage.setStepValue(varUsage.getStepValue().substring(0, varUsage.getStepValue().indexOf("_")));
			}
		}
	}

	/**
	 * Shifts the step values of the variable usages after steps are added
	 * 
	 * @param index Index after which steps were added
	 * @param count Number of steps added
	 */
	public void updateVarUsageStepValuesForAdd(int index, int count) {
		if (Util.isEmpty(variableUsages)) {
			return;
		}
		List<VariableUsage> varUsages = ArrayListCache.getArrayList();
		try {
			boolean found = false;
			for (VariableUsage varUsage : variableUsages) {
				String vuIndexStr = varUsage.getSequenceIndex();
				int vuIndex;
				// Only the part before the first dot is renumbered, and the nested suffix is kept.
				// If that part is not an int, NumberFormatException leaves the field array
				// unreplaced, but usages already visited keep their new step values.
				boolean hasDot = vuIndexStr.indexOf(".") > -1;
				if (hasDot) {
					vuIndex = Integer.parseInt(vuIndexStr.substring(0, vuIndexStr.indexOf(".")));
				} else {
					vuIndex = Integer.parseInt(varUsage.getSequenceIndex());
				}
	
				// Once one usage at or after step index + 1 is seen, every later usage in the
				// array is shifted too, whatever its step. This relies on the array being ordered
				// by step. With index 2 and count 3, steps 1 and 2 keep their numbers, 3 becomes 6
				// and "4.1" becomes "7.1".
				if (!found && vuIndex >= index + 1) {
					found = true;
				}
				if (found) {
					String stepVal = String.valueOf(vuIndex + count);
					if (hasDot) {
						String postDot = vuIndexStr.substring(vuIndexStr.indexOf("."));
						stepVal += postDot;
					}
					varUsage.setStepValue(stepVal);
				}
				varUsages.add(varUsage);
			}
			VariableUsage[] vars = varUsages.toArray(new VariableUsage[varUsages.size()]);

			variableUsages = vars;

		} finally {
			ArrayListCache.releaseList(varUsages);
		}
	}

	/**
	 * Drops the variable usages of removed steps and shifts the step values of the rest
	 * 
	 * @param indexes Indexes of the removed steps
	 */
	public void updateVarUsageStepValuesForRemove(int[] indexes) {
		// With indexes {2, 5}, usages at steps 2 and 5 are dropped, step 4 becomes 3 and "7.1"
		// becomes "5.1". Each step is lowered by the number of removed indexes below it, and the
		// order of indexes does not matter.
		if (Util.isEmpty(variableUsages)) {
			return;
		}
		List<VariableUsage> varUsages = ArrayListCache.getArrayList();
		
		int delCount = 0;
		int prevRemovedIndex = 0;
		try {
			for (VariableUsage varUsage : variableUsages) {
				boolean remove = false;
				String vuIndexStr = varUsage.getSequenceIndex();
				int vuIndex;
				boolean hasDot = vuIndexStr.indexOf(".") > -1;
				if (hasDot) {
					vuIndex = Integer.parseInt(vuIndexStr.substring(0, vuIndexStr.indexOf(".")));
				} else {
					vuIndex = Integer.parseInt(varUsage.getSequenceIndex());
				}
				
				delCount = 0;
				for(int delIndex : indexes){
	
					if (vuIndex == delIndex) {
						remove = true;
						prevRemovedIndex = delIndex;
						break;
					}
					if (delIndex < vuIndex) {
						delCount++;
					}
				}
	
				if (!remove) {
					String stepVal = String.valueOf(vuIndex - delCount);
					if (hasDot) {
						String postDot = vuIndexStr.substring(vuIndexStr.indexOf("."));
						stepVal += postDot;
					}
					varUsage.setStepValue(stepVal);
					varUsages.add(varUsage);
				}
			}
			VariableUsage[] vars = varUsages.toArray(new VariableUsage[varUsages.size()]);

			variableUsages = vars;

		} finally {
			ArrayListCache.releaseList(varUsages);
		}
	}
	
	/**
	 * Method for setting the variable usages for the ruleset
	 * 
	 * @param variables The ruleset variable usages
	 */
	public void setVariableUsages(VariableUsage[] variables) {
		// Null or empty input is stored as EMPTY_ARRAY.
		if (Util.isEmpty(variables)) {
			this.variableUsages = VariableUsage.EMPTY_ARRAY;
		} else {
			this.variableUsages = Util.cloneTypedArray(variables);
		}
	}

	/**
	 * Method for resolving all the variable usages
	 * 
	 * @param context User context for session data
	 * @param resolver Id resolver for id to name conversion
	 * @throws Exception Exception while resolving usages
	 */
	public void resolveVariableUsages(IUserContext context, IDResolver resolver) throws Exception {
		variableUsages = BeanUtils.resolveVariableUsages(context, this, variableUsages, resolver);
	}

	/**
	 * Method for updating the rule variable usage 
	 * 
	 * @param oldRuleId 	The old rule id in variable
	 * @param newRuleId		The new rule id expected 
	 */
	public void updateRuleVariableUsage(int oldRuleId, int newRuleId) {
		BeanUtils.updateRuleVariableUsage(variableUsages, oldRuleId, newRuleId);
	}

	/**
	 * Method for setting the plantype of a ruleset; the plantype is always cleared
	 */
	@Override
	public void setPlanType(String planType) {
		super.setPlanType(null);
	}

	/**
	 * Method for getting the plantype of a sequence
	 */
	@Override
	public String getPlanType() {
		return "";
	}

	/**
	 * Overriding method for clone to correctly clone ruleset
	 */
	@Override
	public Object clone() {
		SequenceBean bean = (SequenceBean) super.clone();
		bean.variableUsages = Util.cloneTypedArray(variableUsages);
		bean.ruleSetType = ruleSetType;
		bean.rsScript = rsScript;
		return bean;
	}

	/**
	 * Method for running a equality check on two ruleset
	 * 
	 * @param obj Object for equality check
	 * @return true if equal else false
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SequenceBean)) {
			return false;
		}
		return super.equals(obj);
	}

	public void updateVariableUsage(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver objectResolver) throws Exception {
		// Stored usages are merged in only when there are any. The result is sorted and its order
		// reset before it is stored.
		VariableUsage[] curUsages = createVariableUsages(userContext, appService, objectResolver, isMergeLaunchVars());

		VariableUsage[] oldUsages = getVariableUsages();
		if (oldUsages.length > 0) {
			curUsages = VariableUsage.mergeUsages(curUsages, oldUsages, getProductID(), true);
		}
		Arrays.sort(curUsages, new VariableUsageComparator());
		setVariableUsages(VariableUsage.resetRuleSetOrder(curUsages));
	}

	public VariableUsage[] createVariableUsages(IUserContext userContext, IApplicationService appService,
			ObjectIDResolver objectResolver, boolean mergeVars) throws Exception {
		ArrayList<VariableUsage> usageList = ArrayListCache.getArrayList();
		// Top-level steps are collected in child order, starting from the empty step, so they
		// become "1", "2" and so on.
		createVariableUsages(userContext, appService, getLocation(), getChildren(), "", usageList, objectResolver);
		try {
			VariableUsage[] usages;
			if (mergeVars) {
				// The merged result replaces the list only when it is not empty. Otherwise the
				// unmerged usages are returned.
				usages = VariableUsage.mergeUsages(usageList.toArray(new VariableUsage[usageList.size()]));
				if (!Util.isEmpty(usages)) {
					usageList.clear();
					Util.addToList(usageList, usages);
				}
			}
			usages = usageList.toArray(new VariableUsage[usageList.size()]);
			return usages;
		} finally {
			ArrayListCache.releaseList(usageList);
		}
	}

	/**
	 * Step strings are 1-based and dotted by nesting, so the third step of a ruleset referenced at
	 * step 2 becomes "2.3". Nested rulesets are walked recursively with the same designLocation.
	 */
	private void createVariableUsages(IUserContext userContext, IApplicationService appService, String designLocation,
			Object[] children, String step, List<VariableUsage> usageList, ObjectIDResolver objectResolver)
			throws Exception {
		boolean isShortCut = false;
		if (step.length() > 0) {
			step += ".";
		}
		for (int i = 0; i < children.length; i++) {
			String stepString = step + (i + 1);

			Object child = children[i];
			String launchApp;
			String launchPlanType;
			RuleBean rule;
			if (child instanceof IRuleReference || child instanceof RuleBean) {
				if (child instanceof IRuleReference) {
					IRuleReference ruleRef = (IRuleReference) child;
					launchApp = ruleRef.getLaunchLocation();
					launchPlanType = ruleRef.getLaunchPlanType();
					// The resolved rule, not the reference, supplies the variables and the rule's
					// own location.
					rule = (RuleBean) objectResolver.getRule(ruleRef.getId());
					isShortCut = isRuleShortCut(userContext, ruleRef);
				} else {
					rule = (RuleBean) child;
					launchApp = rule.getDeployApplication();
					launchPlanType = rule.getDeployPlanType();
					isShortCut = false;
				}
				IApplication app = appService.getApplication(getProductID(), getLocation());
				IDatabase db = null;
				if (app != null && app.supportPlanTypes()) {
					db = app.getDatabase(getPlanType());
				}

				VariableBean[] variables = rule.getVariables(userContext, appService, objectResolver.getVariableDesigner(),
						VariableFilter.getRTPFilter(), true);
				VariableUsage[] usages = VariableUsage.createUsage(variables, stepString, rule, appService, Product.getProduct(rule).getVariableUsageFilter(db));

				// Each new usage takes the order of the rule's own usage with the same name. Only
				// the first match counts, and names are compared case-sensitively.
				VariableUsage[] ruleUsages = rule.getVariableUsages();
				if(ruleUsages != null){
					for (VariableUsage ruleUsage : ruleUsages) {
						for (VariableUsage childRuleUsage : usages) {
							if(ruleUsage.getName().equals(childRuleUsage.getName())){
								childRuleUsage.setOrder(ruleUsage.getOrder());
								break;
							}
						}
					}
				}

				// A shortcut is always scoped to the rule at its launch location. Otherwise usages
				// are rescoped only when the rule lives outside the application it is launched in.
				if (isShortCut) {
					VariableUsage.setScopeToRule(usages, launchApp, launchPlanType, rule.getId(), rule.getName());
				} else {
					if (Util.compare(launchApp, designLocation, true)) {
						// ref in this application
						if (!Util.compare(rule.getLocation(), designLocation, true)) {
							VariableUsage.changeScopeToRule(usages, designLocation, launchPlanType, rule.getId(), rule.getName());
						}
					} else {
						if (!Util.compare(rule.getLocation(), launchApp, true)) {
							VariableUsage.changeScopeToRule(usages, launchApp, launchPlanType, rule.getId(), rule.getName());
						}
					}
				}
				
				if (!Util.isEmpty(usages)) {
					for (VariableUsage usage : usages) {
						// Each usage records where this step launches its rule.
						usage.setProperty("launch_application", launchApp);
						usage.setProperty("launch_plantype", launchPlanType);
					}
				}
				Util.addToList(usageList, usages);
			} else if (child instanceof IRuleSetReference) {
				SequenceBean ruleSet = (SequenceBean) objectResolver.getRuleSet(((IRuleSetReference) child).getId());
				createVariableUsages(userContext, appService, designLocation, ruleSet.getChildren(), stepString, usageList,
						objectResolver);
			}
		}
	}

	public boolean isRuleShortCut(IUserContext userContext, IReference reference) {
		if (reference instanceof IRuleReference) {
			IRuleReference ruleRef = (IRuleReference) reference;
			try {
				RuleBean rule = ruleRef.getRuleBean(userContext);
				// A rule that no longer exists counts as no shortcut, and other reference types
				// are never shortcuts.
				return isRuleShortCut(ruleRef.getLaunchLocation(), rule.getLocation(), getLocation(), ruleRef.getApplication());
			} catch (ObjectNotExistsException e) {
				return false;
			}
		}
		return false;
	}

	public boolean hasRuleShortCut(IUserContext userContext, int id) {
		Object[] kids = getChildren();
		for (Object kid : kids) {
			if (kid instanceof IRuleReference) {
				IRuleReference ruleRef = (IRuleReference) kid;
				if (ruleRef.getID() == id) {
					if (isRuleShortCut(userContext, ruleRef)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void updateRuleParameters(IUserContext userContext, boolean onlyIfMissing) {
		if (!isHFM()) {
			return;
		}
		Object[] children = getChildren();
		if (Util.isEmpty(children)) {
			return;
		}
		for (Object child : children) {
			if (child instanceof IRuleReference) {
				IRuleReference ruleRef = (IRuleReference) child;
				// With onlyIfMissing, only references without usages are refreshed. A rule that
				// resolves to null is skipped.
				if (!onlyIfMissing || Util.isEmpty(ruleRef.getVariableUsages())) {
					RuleBean orgRule = ruleRef.getRuleBean(userContext);
					if (orgRule != null) {
						ruleRef.updateVariableUsages(userContext, orgRule);
					}
				}
			}
		}
	}

	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// Without isHFM, variables come from the stored usages. With it, they come from each rule
		// reference, and the stored array is not read.
		if (!isHFM()) {
			if (!Util.isEmpty(variableUsages)) {
				for (VariableUsage usage : variableUsages) {
					usage.getVariablesUsed(context);
				}
			}
			return;
		}
		Object[] children = getChildren();
		if (Util.isEmpty(children)) {
			return;
		}
		for (Object child : children) {
			if (child instanceof IRuleReference) {
				IRuleReference ruleRef = (IRuleReference) child;
				ruleRef.getVariablesUsed(context);
			}
		}
	}

	
	/**
	 * Method for getting the variable usage for the ruleset
	 * 
	 * @param userContext 		The user context for session information
	 * @param appService 		The application service for system state
	 * @param designer 			The variable designer for obtaining variable in scope
	 * @param readOnly 			Read only flag
	 * @return					The variable beans used 
	 * @throws Exception		Exception while evaluating variable usages
	 */
	public VariableBean[] getVariables(IUserContext userContext, IApplicationService appService, VariableDesigner designer,
			boolean readOnly) throws Exception {
		// Only rulesets for which isHFM holds report variables; all others get an empty array.
		if (!isHFM()) {
			return VariableBean.EMPTY_ARRAY;
		}
		List<Object> variablelist = ArrayListCache.getArrayList();
		VariableScanContext context = new VariableScanContext(userContext, appService, getProductID(), variablelist, null);
		try {
			getVariablesUsed(context);
			Object[] vars = variablelist.toArray();
			variablelist.clear();
			// The scan yields variable beans or other objects. The other objects are looked up by
			// their toString() in this ruleset's location, and names that resolve to nothing are
			// dropped.
			for (Object var : vars) {
				if (var instanceof VariableBean) {
					variablelist.add(var);
				} else {
					// look up the variable by name in the ruleset's scope
					VariableBean vb = designer.getVariableInScope(userContext, getProductID(), getLocation(), null, -1, -1,
							var.toString(), readOnly);
					if (vb != null) {
						variablelist.add(vb);
					}
				}
			}
			if (variablelist.isEmpty()) {
				return VariableBean.EMPTY_ARRAY;
			}
			return variablelist.toArray(new VariableBean[variablelist.size()]);
		} finally {
			context.dispose();
			ArrayListCache.releaseList(variablelist);
		}
	}

	/**
	 * Comparisons ignore case. If the ruleset is in A, the launch location is A and the rule is in
	 * B, the result is true. If the launch location is C and the reference application equals the
	 * rule's location, the result is false.
	 */
	public static boolean isRuleShortCut(String launchLocation, String designLocation, String rsLocation, String refLocation) {
		if(Util.compare(launchLocation, rsLocation, true)){
			return !Util.compare(launchLocation, designLocation, true);
		}
		return !Util.compare(refLocation, designLocation, true);
	}
	
	/**
	 * Method for getting the variable usage for the specified rule in the ruleset 
	 * 
	 * @param ruleName		Name of the rule for which usages is sought
	 * @param application	Parent application of the ruleset
	 * @param planType		Plantype of the parent ruleset
	 * @param step 			Step at which the rule occurs
	 * @return				Variable usage array for the rule in the ruleset
	 */
	public VariableUsage[] getVariableUsagesForRule(String ruleName, String application, String planType, String step) {
		// Returned usages are clones with the step value cleared, and stored usages are not
		// changed. Without merge, usages match by rule name and step. With merge, the step is
		// ignored and each usage with a value is kept by its scope: GLOBAL always, APPLICATION on
		// application, PLANTYPE also on plan type, and RULE also on rule name. All comparisons
		// ignore case.
		ArrayList<VariableUsage> list = ArrayListCache.getArrayList();
		try {
			// Only null is checked here, so an empty array just yields an empty result. The
			// finally block still releases the list on this return.
			if(variableUsages == null){
				return VariableUsage.EMPTY_ARRAY;
			}
			boolean merge = isMergeLaunchVars();
			if (!merge) {
				for (VariableUsage usage : variableUsages) {
					if (Util.compare(usage.getRuleName(), ruleName, true) && Util.compare(usage.getStepValue(), step, true)) {
						
						if(Util.isEmpty(usage.getValue()) && Util.isEmpty(usage.getValidationValue())) {
							updateStringAsNumberRTPVarsIfEmpty(usage, list);
						} else {
							VariableUsage u = (VariableUsage) usage.clone();
							u.setStepValue(null);
							list.add(u);
						}
					}
				}
			} else {
				for (VariableUsage usage : variableUsages) {
					VariableUsage u = null;
					
					if(!Util.isEmpty(usage.getValue()) || !Util.isEmpty(usage.getValidationValue())) {
						switch (usage.getScopeValue()) {
						case GLOBAL:
							u = (VariableUsage) usage.clone();
							break;
						case APPLICATION:
							if (Util.compare(usage.getApplication(), application, true)) {
								u = (VariableUsage) usage.clone();
							}
							break;
						case PLANTYPE:
							if (Util.compare(usage.getApplication(), application, true)
									&& Util.compare(usage.getPlanType(), planType, true)) {
								u = (VariableUsage) usage.clone();
							}
							break;
						case RULE:
							if (Util.compare(usage.getApplication(), application, true)
									&& Util.compare(usage.getPlanType(), planType, true)
									&& Util.compare(usage.getRuleName(), ruleName, true)) {
								u = (VariableUsage) usage.clone();
							}
							break;
						default:
							break;
						}
					}
					
					if (u != null) {
						u.setStepValue(null);
						list.add(u);
					} else {
						// Usages with no value, or out of scope, can still be added through the
						// string-as-number default.
						updateStringAsNumberRTPVarsIfEmpty(usage, list);
					}
				}
			}
			return list.toArray(new VariableUsage[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Adds a copy of the usage with validation value "0" when it is a string-as-number variable without a
	 * validation value
	 * 
	 * @param usage The variable usage to check
	 * @param list The list receiving the copy
	 */
	private void updateStringAsNumberRTPVarsIfEmpty(VariableUsage usage, ArrayList<VariableUsage> list) {
		if ((usage.getValueType() == 10 || usage.getValueType() == 11) && Util.isEmpty(usage.getValidationValue())) {
			VariableUsage u = (VariableUsage) usage.clone();
			u.setStepValue(null);
			u.setValidationValue("0");
			list.add(u);
		}
	}

	/**
	 * Method for recreating and storing the variable usages of the ruleset
	 * 
	 * @param userContext The user context for user information
	 * @param appService The application for system state
	 * @param objectResolver The object id resolver for ruleset and rules
	 * @param merged Flag to set variable usages as merged or not
	 * @return The variable usages created
	 * @throws Exception Exception while creating variable usages
	 */
	public VariableUsage[] recreateVariableUsages(IUserContext userContext, IApplicationService appService, ObjectIDResolver objectResolver,
			boolean merged) throws Exception {
		// Same as updateVariableUsage, except that the caller picks the merge flag and the stored
		// usages are returned.
		VariableUsage[] curUsages = createVariableUsages(userContext, appService, objectResolver, merged);
		VariableUsage[] oldUsages = getVariableUsages();
		if (oldUsages.length > 0) {
			curUsages = VariableUsage.mergeUsages(curUsages, oldUsages, getProductID(), true);
		}
		Arrays.sort(curUsages, new VariableUsageComparator());
		curUsages = VariableUsage.resetRuleSetOrder(curUsages);
		setVariableUsages(curUsages);
		return curUsages;
	}
}
