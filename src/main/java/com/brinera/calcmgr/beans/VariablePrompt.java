/*
 * Stores the settings for asking a user for a variable value. Text settings live as string
 * properties in the inherited Properties table under fixed keys, while the dimension, limit and id
 * are kept in fields. generateXML writes the properties, then the dimension, then the limit under
 * one generic_prompt node. Variable scanning and replacement look only at the dimension.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the properties used for prompting the user for a variable value.
 */
public class VariablePrompt extends Properties implements IVariableHandler {
	static final long serialVersionUID = -1835212378643489335L;
	public static final VariablePrompt[] EMPTY_ARRAY = new VariablePrompt[0];
    /**
     * Held in a field rather than the property table, so generateXML writes it through its own
     * XmlUtil.generateXML call and not as a property.
     */
    protected Object limit = null;
    protected Dimension dimension = null;
    /**
     * Stays -1 until setId is called.
     */
    protected int id = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

	public Object getLimit() {
		return limit;
	}

	public void setLimit(Object limit) {
		this.limit = limit;
	}

    public Element generateXML(Document aDoc) throws Exception {
		GenericLogger.entering();
		try {
			Element oNode = XmlUtil.createNode(aDoc, null, "generic_prompt");
			XmlUtil.createPropertyNodes(aDoc, oNode, this);
			XmlUtil.generateXML(oNode, dimension, aDoc);
			XmlUtil.generateXML(oNode, limit, aDoc);
			return oNode;
		} finally {
			GenericLogger.exiting();
		}
	}
	
	public void setPromptText(String text) {
		super.setProperty("prompt_text", text);
	}

	public String getPromptText() {
		return super.getProperty("prompt_text");
	}

	public void setDynamicMemberParent(String text) {
		super.setProperty("dynamicMemberParent", text);
	}

	public String getDynamicMemberParent() {
		return super.getProperty("dynamicMemberParent");
	}

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension d) {
		dimension = d;
	}

	/**
	 * Only the stored text "true", in any letter case, counts as true; a missing key or any other
	 * text gives false.
	 */
	public boolean isUseLastValue() {
		return getProperty("useLastValue", "false").equalsIgnoreCase("true");
	}

	/**
	 * Reads the showHideEssbase key with the same rule as isUseLastValue.
	 */
	public boolean isHideVar() {
		return super.getProperty("showHideEssbase", "false")
				.equalsIgnoreCase("true");
	}

	/**
	 * After CloneObject builds the copy, the dimension and limit are reassigned from the Util
	 * clone helpers and id is set explicitly; a field added to this class needs the same treatment
	 * here.
	 */
	public Object clone() {
		VariablePrompt vp = CloneObject.cloneObject(this);
        vp.dimension = Util.cloneTypedObject(dimension);
        vp.limit = Util.cloneObject(limit);
        vp.id = id;
		return vp;
	}

	public void getVariablesUsed(VariableScanContext context) throws Exception{
		if(dimension != null)
			VariableHelper.parseObjectForVariables(context, dimension);
	}
	
	/**
	 * Only the dimension is processed; the prompt text properties are left as they are, and this
	 * same object is returned.
	 */
	public Object replaceVariables(IApplicationService appService, Map<Object,Object> variableMap)
			throws Exception {
		if(dimension != null){
			VariableHelper.callReplaceVariables(appService, dimension, variableMap);
		}
		return this;
	}
}
