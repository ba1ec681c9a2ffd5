package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.SliceTagHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class representing a set of dimensions and members.
 */
public class Slice extends Properties implements IGenerator, IVariableHandler,
		ITextHandler {
	/**
	 * Fixed serialization id. Slice extends Properties, so its settings (use_var, var_name,
	 * is_exclude, timer) are entries of the slice itself. The dimensions are held apart from them
	 * in the dimensions field.
	 */
	static final long serialVersionUID = -2309657947584064703L;

	/**
	 * collection of dimensions
	 */
	public ArrayList<Dimension> dimensions = null;

	/**
	 * class default constructor
	 */
	public Slice() {
	}

	/**
	 * constructs an object with a dimension
	 * 
	 * @param dim
	 *            dimension to add
	 */
	public Slice(Dimension dim) {
		// A null dimension is ignored and leaves dimensions null.
		addDimension(dim);
	}

	/**
	 * constructs an object with a collection of dimensions
	 * 
	 * @param dims
	 *            array of dimensions
	 */
	public Slice(Dimension[] dims) {
		addDimensions(dims);
	}

	/**
	 * get all of the dimensions in the slice
	 * 
	 * @return array of Dimension objects
	 */
	public Dimension[] getDimensions() {
		// A null list means no dimensions. Callers get an empty array, never null.
		if (dimensions == null)
			return Dimension.EMPTY_ARRAY;

		return dimensions.toArray(new Dimension[dimensions.size()]);
	}

	/**
	 * get all of the dimensions in the slice which have member text
	 * 
	 * @return array of Dimension objects
	 */
	public Dimension[] getNonEmptyDimensions() {
		if (dimensions == null)
			return Dimension.EMPTY_ARRAY;

		// The list is borrowed from ArrayListCache and released in finally, after toArray has
		// already copied its contents.
		ArrayList<Dimension> dims = ArrayListCache.getArrayList();
		try {
			for (Dimension dim : dimensions) {
				if (!Util.isEmpty(dim.getMemberText())) {
					dims.add(dim);
				}
			}
			return dims.toArray(new Dimension[dims.size()]);
		} finally {
			ArrayListCache.releaseList(dims);
		}
	}

	/**
	 * get all of the dimensions in the slice which have member text
	 * 
	 * @return array of String objects containing the dimension names
	 */
	public String[] getNonEmptyDimensionNames() {
		if (dimensions == null)
			return Util.EMPTY_STRINGS;

		ArrayList<String> dims = ArrayListCache.getArrayList();
		try {
			for (Dimension dim : dimensions) {
				if (!Util.isEmpty(dim.getMemberText())) {
					dims.add(dim.getName());
				}
			}
			return dims.toArray(new String[dims.size()]);
		} finally {
			ArrayListCache.releaseList(dims);
		}
	}

	/**
	 * clear out (remove) all of the dimensions in the collection
	 */
	public void clear() {
		if (dimensions != null) {
			dimensions.clear();
			// Only the dimensions are dropped. Property entries such as use_var or var_name stay
			// in place. Nulling the field lets the next add start a fresh list.
			dimensions = null;
		}
	}

	/**
	 * find a dimension by name
	 * 
	 * @param dimension
	 *            name of the dimension
	 * @return matching Dimension object, or null if not found
	 */
	public Dimension findDimension(String dimension) {
		if (dimensions == null)
			return null;
		for (Dimension dm : dimensions) {
			// Names match case-insensitively, and the first match wins. A null argument matches
			// nothing, because equalsIgnoreCase(null) is false.
			if (dm.getName().equalsIgnoreCase(dimension)) {
				return dm;
			}
		}
		return null;
	}

	/**
	 * add a member to a desired dimension
	 * 
	 * @param dimension
	 *            name of the dimension
	 * @param member
	 *            name of the member
	 */
	public void addMember(String dimension, String member) {
		// The named dimension is created on first use, so repeated calls with one name add members
		// to the same Dimension.
		Dimension dm = findDimension(dimension);
		if (dm == null) {
			dm = new Dimension(dimension);
			addDimension(dm);
		}
		dm.addMember(member);
	}

	/**
	 * compute if this object is empty
	 * 
	 * @return true if the object is empty, false otherwise
	 */
	public boolean isEmpty() {
		// A slice that uses a variable always counts as non-empty, even with no dimensions or an
		// empty var_name.
		if (isUseVariable())
			return false;

		Dimension[] dimensions = getDimensions();
		if (Util.isEmpty(dimensions))
			return true;
		for (Dimension dim : dimensions) {
			if (!Util.isEmpty(dim.getMemberText())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * add a new dimension to the collection
	 * 
	 * @param dim
	 *            Dimension object
	 */
	public void addDimension(Dimension dim) {
		// A null dimension is skipped. Duplicates are not checked, so the same dimension can be
		// added twice.
		if (dim != null) {
			if (dimensions == null)
				this.dimensions = new ArrayList<Dimension>();
			dimensions.add(dim);
		}
	}

	/**
	 * add a collection of new dimension to the collection
	 * 
	 * @param dims
	 *            array of dimension objects
	 */
	public void addDimensions(Dimension[] dims) {
		// A non-null but empty array still creates the list, which leaves dimensions non-null but
		// empty.
		if (dims != null) {
			if (dimensions == null)
				this.dimensions = new ArrayList<Dimension>();
			Util.addToList(this.dimensions, dims);
		}
	}

	/**
	 * get a string representation of this object
	 * 
	 * @return string representation of this object
	 */
	public String toString() {
		if (dimensions == null)
			return "";
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			for (int i = 0; i < dimensions.size(); i++) {
				// Dimensions are joined with ".". For example, two dimensions printing as "A" and
				// "B" give "A.B".
				if (i != 0)
					buf.append(".");
				buf.append(dimensions.get(i).toString());
			}
			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * get the CalcScript for this object
	 * 
	 * @return CalcScript for this object
	 */
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent,
			CalcScriptStringBuffer buf) {
		// In variable mode only the variable reference is written and the dimensions are ignored.
		// An empty var_name writes nothing.
		if (isUseVariable()) {
			if (!Util.isEmpty(getUserVariableName())) {
				buf.append(VariableHelper
						.getReferenceFromVariable(getUserVariableName()), false);
			}
		} else {
			BeanUtils.getChildrenCalcScript(this, parent, dimensions, buf, ",");
		}
		return buf;
	}

	/**
	 * search for a text
	 * 
	 * @param searchContext
	 *            information for searching any text that matches the filter
	 * @return this object or null if no match.
	 */
	public Object findText(SearchContext searchContext) {
		// A variable-name hit returns this slice without searching the dimensions. A hit means
		// compareTo returned 0 or more.
		if (isUseVariable() && !Util.isEmpty(getUserVariableName())
				&& searchContext.getFilter().compareTo(getUserVariableName()) > -1)
			return this;
		return BeanUtils.findChildrenText(dimensions, searchContext);
	}

	/**
	 * replace an text
	 * 
	 * @param context
	 *            information for replacing any text that matches the filter
	 */
	public void replaceText(ReplacementContext context) {
		// In variable mode the var_name property is also rewritten. The dimensions are processed
		// in both modes.
		if (isUseVariable()) BeanUtils.replaceText(this, "var_name", context);
		BeanUtils.replaceChildrenText(context, dimensions);
	}

	/**
	 * generate an XML element for this object
	 * 
	 * @param doc
	 *            parent document for the new element
	 * @return new element representing this object
	 */
	public Element generateXML(Document doc) throws Exception {
		return generateXML(doc, "slice");
	}

	/**
	 * generate an XML element for this object
	 * 
	 * @param doc
	 *            parent document for the new element
	 * @param tag
	 *            xml tag name for the generated element
	 * @return new element representing this object
	 */
	public Element generateXML(Document doc, String tag) throws Exception {
		Element node = null;
		// A null tag yields a null element and writes nothing.
		if (tag != null) {
			node = XmlUtil.createNode(doc, null, tag);
			// Property nodes are written before the dimension nodes.
			XmlUtil.createPropertyNodes(doc, node, this);
			XmlUtil.createSeqListNodes(doc, node, dimensions);
		}
		return node;
	}

	/**
	 * Applies the DTP context to the dimensions of this object.
	 * 
	 * @param dtpContext
	 *            information for the DTP
	 * @return this object
	 */
	public Object applyDTP(DTPContext dtpContext) {
		TemplateHelper.applyDTP(dtpContext, dimensions);
		return this;
	}

	/**
	 * return cloned version of Slice.
	 * 
	 * @return cloned version of Slice.
	 */
	public Object clone() {
		// dimensions is reassigned after the object clone, so the copy's list comes from
		// Util.cloneArrayList rather than from the generic copy.
		Slice dm = CloneObject.cloneObject(this);
		dm.dimensions = Util
				.cloneArrayList(this.dimensions);
		return dm;
	}

	/**
	 * compute all of the variables used by this object and add to the
	 * VariableScanContext
	 * 
	 * @param context
	 *            contains params or output for received during the scan
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// var_name is reported whenever it is set, even when use_var is false.
		String variable = getUserVariableName();
		if (!Util.isEmpty(variable))
			context.addVariable(VariableHelper.getNameFromVariable(variable));
		if (dimensions != null) {
			VariableHelper.parseObjectsForVariables(context, dimensions
					.toArray());
		}
	}

	/**
	 * Replaces all variables found in the dimensions of this object.
	 * 
	 * @param service
	 *            contains the service provider for variables
	 * @return object with the variables replaced
	 */
	public Object replaceVariables(IApplicationService service,
			Map<Object, Object> variables) throws Exception {
		// Only the dimensions are processed here. The var_name property is left unchanged.
		if (dimensions != null) {
			VariableHelper.callReplaceVariables(service, dimensions, variables);
		}
		return this;
	}

	/**
	 * indicates if the object should be excluded
	 * 
	 * @return true if excluded, false otherwise
	 */
	public boolean isExclude() {
		return PropertyUtil.getBooleanProperty(this, "is_exclude", false);
	}

	/**
	 * get if this object uses a variable
	 * 
	 * @return if this uses a variable object
	 */
	public boolean isUseVariable() {
		return PropertyUtil.getBooleanProperty(this, "use_var", false);
	}

	/**
	 * gets the name of the variable
	 * 
	 * @return name of the variable
	 */
	public String getUserVariableName() {
		return getProperty("var_name");
	}

	/**
	 * removes any leading and ending blanks from any string member in the slice
	 * 
	 * @return this object
	 */
	public Slice trim() {
		if (dimensions != null) {
			for (int i = 0; i < dimensions.size(); i++) {
				dimensions.get(i).trim();
			}
		}
		return this;
	}

	/**
	 * sets a new name value pair in this object; a null value removes the key.
	 * 
	 * @param key
	 *            name of the property
	 * @param value
	 *            string value for the property
	 */
	public Object setProperty(String key, String value) {
		// Properties rejects null values with a NullPointerException, so a null value removes the
		// key instead of storing it.
		if (value != null) {
			return super.setProperty(key, value);
		} else {
			return super.remove(key);
		}
	}

	/**
	 * Initializes a slice object from xml. The xml is parsed and the
	 * attributes of this object are initialized from the xml.
	 * 
	 * @param xml
	 *            xml document
	 */
	public void importXML(Object xml) throws Exception {
		// Empty input is skipped and leaves the slice unchanged. If parse throws, dispose is not
		// reached.
		if (!Util.isObjectEmpty(xml)) {
			GenericLogger.entering();
			try {
				SliceTagHandler handler = new SliceTagHandler(this);
				XmlUtil.parse(handler, xml);
				handler.dispose();
			} finally {
				GenericLogger.exiting();
			}
		}
	}

	/**
	 * enables/disables execution timer.
	 * 
	 * @param isTimerEnabled
	 *            true if execution timer is enabled, false otherwise.
	 */
	public void setTimerEnabled(boolean isTimerEnabled) {
		// Stored as the string "true" or "false", which is what the boolean read expects.
		setProperty("timer", Boolean.toString(isTimerEnabled));
	}

	/**
	 * returns if execution timer is enabled
	 * 
	 * @return true if execution timer is enabled, false otherwise.
	 */
	public boolean isTimerEnabled() {
		return PropertyUtil.getBooleanProperty(this, "timer", false);
	}
}
