/*
 * Wraps a single value, held in the public source field, that may be a String, VariableBean,
 * Slice, Function or Constant. Each operation checks the value's runtime type. A String is handled
 * directly, while other objects are delegated through IGenerator or ITextHandler or passed to
 * BeanUtils, TemplateHelper and VariableHelper. Methods that rewrite the value store the helper's
 * result back into source. The inherited Properties entries are written as property nodes in the
 * XML.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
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

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a source value: a string, variable, slice, function or constant.
 */
public class Source extends Properties implements IGenerator, IVariableHandler, ITextHandler {
	static final long serialVersionUID = 3284851337887036870L;
	/**
	 * Being public, this field can be assigned directly, skipping the type checks in setValue.
	 */
	public Object source = null;

	public Source() {
	}

	public Source(Object value) {
		this.source = value;
	}

	public Object getValue() {
		return source;
	}

	/**
	 * The checks are separate ifs, so each one runs. Example: an Integer matches none of them and
	 * source keeps its previous value, while null clears it.
	 */
	public void setValue(Object value) {
		if (value == null) {
			this.source = null;
			return;
		}
		if (value instanceof String) {
			// The cast selects the typed overload at compile time, so this does not recurse back
			// into the Object version.
			setValue((String) value);
		}
		if (value instanceof VariableBean) {
			setValue((VariableBean) value);
		}
		if (value instanceof Slice) {
			setValue((Slice) value);
		}
		if (value instanceof Function) {
			setValue((Function) value);
		}
		if (value instanceof Constant) {
			setValue((Constant) value);
		}
	}

	public void setValue(String value) {
		this.source = value;
	}

	public void setValue(VariableBean variable) {
		this.source = variable;
	}

	public void setValue(Slice slice) {
		this.source = slice;
	}

	public void setValue(Function function) {
		this.source = function;
	}

	public void setValue(Constant constant) {
		this.source = constant;
	}

	public String toString() {
		return source != null ? source.toString() : "";
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		if (source != null) {
			// A value that is neither a String nor an IGenerator adds nothing to the buffer.
			if (source instanceof String) {
				buf.append(source.toString(), false);
			} else if (source instanceof IGenerator) {
				((IGenerator) source).generateCalcScript(parent, buf);
			}

		}
		return buf;
	}
	
	public Object findText(SearchContext searchContext) {
		GenericLogger.entering();
		try {
			if (source instanceof String) {
				// A non-negative result from the filter's compareTo counts as a match, and the
				// holder is returned, not the string.
				if (searchContext.getFilter().compareTo(source) > -1) return this;
				return null;
			} else if (source instanceof ITextHandler) {
				// A hit inside the nested value is reported as this Source.
				return ((ITextHandler) source).findText(searchContext) != null ? this : null;
			}
			return null;	
		} finally {
			GenericLogger.exiting();
		}
	}

	public void replaceText(ReplacementContext context) {
		GenericLogger.entering();
		try {
			// Whatever the helper returns replaces the stored value.
			source = BeanUtils.replaceText(source, context);
		} finally {
			GenericLogger.exiting();
		}
	}

	public Element generateXML(Document doc) throws Exception {
		Element node = XmlUtil.createNode(doc, null, "source");
		XmlUtil.createPropertyNodes(doc, node, this);
		// A String value gets no child element, so only property nodes describe it here.
		if (!(source instanceof String)) XmlUtil.generateXML(node, source, doc);
		return node;
	}

	public Object applyDTP(DTPContext dtpContext) {
		if (source instanceof String) {
			source = TemplateHelper.applyDTP(dtpContext, (String) source);
		} else {
			// Non-string values go through callApplyDTP, and its result replaces source.
			source = TemplateHelper.callApplyDTP(dtpContext, source);
		}
		return this;
	}

	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {
		if (source != null) source = VariableHelper.callReplaceVariables(service, source, variables);
		return this;
	}

	public void getVariablesUsed(VariableScanContext context) throws Exception {
		if (source != null) VariableHelper.parseObjectForVariables(context, source);
	}

	public Object clone() {
		Source object = CloneObject.cloneObject(this);
		// The value is reassigned from Util.cloneObject rather than keeping the reference from the
		// base copy.
		object.source = Util.cloneObject(this.source);
		return object;
	}

	public Source trim() {
		// Only String and Slice values are trimmed; other types are left as they are.
		if (source instanceof String) {
			source = ((String) source).trim();
		} else if (source instanceof Slice) {
			((Slice) source).trim();
		}
		return this;
	}

	public boolean isEmpty() {
		return Util.isEmpty(source, false);
	}
}
