package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is the master bean for all the log statements. Each Log statement
 * contains collection of KEY and VALUE pairs, each held in a LogInfo. It
 * implements ITextHandler as it has searching and replacement capabilities.
 */
public class LogInfoBean extends ArrayList<LogInfo> implements IGenerator, IVariableHandler, ITextHandler {

	/*
	 * Version number for this class. It should change whenever the class
	 * structure is changed. Serializable classes may otherwise become
	 * incompatible.
	 */
	static final long serialVersionUID = 1671961665712024432L;

	/**
	 * log condition
	 */
	private String logCondition = "";

	/**
	 * Is display to std out or not
	 */
	private boolean isStdDisplay = false;

	/**
	 * Is use variable
	 */
	private boolean useVariable = false;

	/**
	 * Variable name
	 */
	private String varName = "";

	/**
	 * Default constructor
	 */
	public LogInfoBean() {
		super();
	}

	/**
	 * Set boolean value of isStdDisplay
	 * 
	 * @param isStdDisplay
	 *            whether the log is displayed to std out
	 */
	public void setIsStdDisplay(boolean isStdDisplay) {
		this.isStdDisplay = isStdDisplay;
	}

	/**
	 * Set string value of isStdDisplay, "true" means yes
	 * 
	 * @param isStdDisplay
	 *            whether the log is displayed to std out
	 */
	public void setIsStdDisplay(String isStdDisplay) {
		// Only text that Util.compare matches to "true" sets the flag. Any other text clears it.
		this.isStdDisplay = Util.compare("true", isStdDisplay, true);
	}

	/**
	 * get boolean value of isStdDisplay
	 * 
	 * @return isStdDisplay whether the log is displayed to std out
	 */
	public boolean getIsStdDisplay() {
		return this.isStdDisplay;
	}

	/**
	 * set to use variable or not
	 * 
	 * @param useVariable
	 *            flag which indicates whether to use variable in log
	 */
	public void setUseVariable(boolean useVariable) {
		this.useVariable = useVariable;
	}

	/**
	 * set to use variable or not
	 * 
	 * @param useVariable
	 *            flag which indicates whether to use variable in log
	 */
	public void setUseVariable(String useVariable) {
		// Same rule as setIsStdDisplay(String): only text matching "true" sets the flag.
		this.useVariable = Util.compare("true", useVariable, true);
	}

	/**
	 * get to use variable or not
	 * 
	 * @return useVariable flag which indicates whether to use variable
	 */
	public boolean getUseVariable() {
		return this.useVariable;
	}

	/**
	 * set variable name
	 * 
	 * @param varName
	 *            name of a log variable
	 */
	public void setVariableName(String varName) {
		this.varName = varName;
	}

	/**
	 * get variable name
	 * 
	 * @return varName name of a log variable
	 */
	public String getVariableName() {
		return this.varName;
	}

	/**
	 * set log condition
	 * 
	 * @param logCond
	 *            log condition
	 */
	public void setLogCondition(String logCond) {
		this.logCondition = logCond;
	}

	/**
	 * get log condition
	 * 
	 * @return logCondition log condition
	 */
	public String getLogCondition() {
		return this.logCondition;
	}

	/**
	 * Return an array of LogInfo
	 * 
	 * @return info array of LogInfo
	 */
	public LogInfo[] getInfo() {
		// The array is sized to the list, so toArray fills and returns it. Changing the array does
		// not change the list, but the LogInfo entries themselves are shared.
		return toArray(new LogInfo[size()]);
	}

	/**
	 * Replace all the LogInfo entries with the given ones.
	 * 
	 * @param info
	 *            array of LogInfo
	 */
	public void setProperties(LogInfo[] info) {
		// The list is cleared before adding, so this replaces rather than appends. A null array
		// throws only after the clear, leaving the list empty.
		clear();
		for (int i = 0; i < info.length; i++) {
			add(info[i]);
		}
	}

	/**
	 * Add a LogInfo to the array
	 * 
	 * @param key key part of a LogInfo
	 * @param value value part of a LogInfo
	 */
	public void setProperty(String key, String value) {
		// Always appends. A repeated key adds a second entry and never updates the first.
		add(new LogInfo(key, value));
	}

	public Object applyDTP(DTPContext dtpContext) {
		return null;
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer parentBuff) {
		return null;
	}

	/**
	 * No variables are replaced; returns this bean unchanged.
	 */

	public Object replaceVariables(IApplicationService as, Map<Object, Object> map) throws Exception {
		return this;
	}

	/**
	 * Returns whether this LogInfoBean stores any information
	 * 
	 * @return boolean whether this LogInfoBean stores any information
	 */
	public boolean isEmpty() {
		// This overrides ArrayList.isEmpty with a wider meaning. A bean with no entries is still
		// not empty if any flag, the condition or the variable name is set. Callers that use it as
		// a plain list-size check get this meaning too.
		return (isStdDisplay == false && useVariable == false
				&& Util.isEmpty(varName) && Util.isEmpty(logCondition) && size() == 0);
	}

	/**
	 * Finds matching text in log condition and children
	 * 
	 * @return this bean if the log condition matches, otherwise the result of
	 *         searching the children, or null if children are not searched
	 */
	public Object findText(SearchContext sc) {
		GenericLogger.entering();
		try {
			// A match on the condition returns the bean itself, and the entries are not searched.
			// A null condition goes straight to the child check.
			if (logCondition != null && sc.getFilter().compareTo(logCondition) > -1) {
				return this;
			} else if (!sc.isSearchChildren()) {
				return null;
			}
			// search list of LogInfos
			return BeanUtils.findChildrenText(this, sc);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Replace text in the log condition and children
	 */
	public void replaceText(ReplacementContext rc) {
		GenericLogger.entering();
		try {
			// The condition is rewritten before the entries, and the same context is used for
			// both.
			if (logCondition != null)
				logCondition = Util.replaceText(logCondition, rc);
			// replace text in list of LogInfos
			BeanUtils.replaceChildrenText(rc, this);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Generate XML node for logging xml elements as listed below: <log_info>
	 * <log_condition> <std_display> <use_variable> <variable_name>
	 * 
	 * @param doc
	 *            owner document of the XML node
	 * @return Element the created XML node
	 */
	public Element generateXML(Document doc) throws Exception {
		Element node = XmlUtil.createNode(doc, null, "log_info");
		// Entries are written first. Each optional element is written only when set, so a reader
		// must treat a missing element as empty or false.
		XmlUtil.createListNodes(doc, node, this);
		if (!Util.isEmpty(logCondition))
			XmlUtil.createTextNode(doc, node, "log_condition", logCondition);
		if (isStdDisplay)
			XmlUtil.createTextNode(doc, node, "std_display", this.isStdDisplay);
		if (useVariable) {
			XmlUtil.createTextNode(doc, node, "use_variable", this.useVariable);
			// variable_name is written only under use_variable. A name kept while the flag is
			// false is dropped from the XML.
			if (!Util.isEmpty(varName))
				XmlUtil.createTextNode(doc, node, "variable_name", this.varName);
		}
		return node;
	}

	/**
	 * Called when looking for variables used by this object. Looks for the
	 * variable in the log condition, the variable name and all the LogInfo
	 * children.
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		if (logCondition != null) {
			VariableHelper.parseObjectForVariables(context, logCondition);
		}
		// The variable name is itself a variable reference, so its extracted name is added
		// directly instead of being parsed as text.
		if (!Util.isEmpty(varName))
			context.addVariable(VariableHelper.getNameFromVariable(varName));

		VariableHelper.parseObjectsForVariables(context, getInfo());
	}

	/**
	 * Clone this bean
	 */
	public Object clone() {
		// The four fields are copied explicitly after CloneObject. Their values are immutable
		// strings and primitives.
		LogInfoBean lb = CloneObject.cloneObject(this);
		lb.logCondition = this.logCondition;
		lb.isStdDisplay = this.isStdDisplay;
		lb.useVariable = this.useVariable;
		lb.varName = this.varName;
		return (lb);
	}

}
