/*
 * Describes a named variable reference with an integer type code chosen from three constants.
 * Script output is "variable:" followed by the name, and text search and replace work on the name
 * field. The XML form carries the name, a type attribute and any Properties entries. DTP and
 * variable replacement return the object unchanged, and the variable scan adds nothing.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.VariableScanContext;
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

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Variable represents a named, typed variable expression.
 */
public class Variable extends Properties implements IGenerator, IVariableHandler, ITextHandler {
	static final long serialVersionUID = 4099973160536483905L;

	/**
	 * The XML writer maps these codes to "str", "num" and "member".
	 */
	public static final int TYPE_STRING = 0; // default type
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_MEMBER = 2;

	public String name;
	public int type = TYPE_STRING;

	public Variable() {
	}

	public Variable(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		// A null name reads as "", so an unnamed variable produces "variable:" in script.
		return name == null ? "" : name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		buf.append("variable:");
		buf.append(getName());
		return buf;
	}

	public Object findText(SearchContext searchContext) {
		GenericLogger.entering();
		try {
			// Compares against the raw name field, not getName.
			if (searchContext.getFilter().compareTo(this.name) > -1) return this;
			return null;
		} finally {
			GenericLogger.exiting();
		}
	}

	public void replaceText(ReplacementContext context) {
		GenericLogger.entering();
		try {
			// A null name is skipped, so it stays null.
			if (this.name != null) this.name = Util.replaceText(this.name, context);
		} finally {
			GenericLogger.exiting();
		}
	}

	public Element generateXML(Document doc) throws Exception {
		Element node = XmlUtil.createNode(doc, null, "variable");
		XmlUtil.setAttribute(node, "name", this.name);
		// A code outside the three constants, for example 5, gets no type attribute.
		switch (this.type) {
		case TYPE_STRING:
			node.setAttribute("type", "str");
			break;
		case TYPE_NUMBER:
			node.setAttribute("type", "num");
			break;
		case TYPE_MEMBER:
			node.setAttribute("type", "member");
			break;
		}
		XmlUtil.createPropertyNodes(doc, node, this);
		return node;
	}

	/**
	 * Nothing here depends on DTP, so the same instance comes back unchanged.
	 */
	public Object applyDTP(DTPContext dtpContext) {
		return this;
	}

	/**
	 * No replacement is done; the same instance is returned.
	 */
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {
		return this;
	}

	/**
	 * Adds nothing to the context, so the name is never reported as a used variable.
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception {
	}
}
