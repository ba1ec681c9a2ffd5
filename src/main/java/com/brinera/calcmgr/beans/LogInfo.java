package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LogInfo stores KEYs-VALUE pairs for log system variables
 */
public class LogInfo implements Cloneable, Serializable, IVariableHandler,
		ITextHandler {

	/*
	 * Version number for this class. It should change whenever the class
	 * structure is changed. Serializable classes may otherwise become
	 * incompatible.
	 */
	static final long serialVersionUID = -2803012801414726788L;

	/**
	 * key of a log replacement variable
	 */
	private String key;

	/**
	 * value of a log replacement variable
	 */
	private String value;

	/**
	 * Default constructor
	 */
	public LogInfo() {
	}

	/**
	 * Constructor
	 * 
	 * @param key
	 *            key part of a LogInfo
	 * @param value
	 *            value part of a LogInfo
	 */
	public LogInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            The key to set.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Finds matching text in key, value pair
	 * 
	 * @return the LogInfo if the key or value contain the text in the
	 *         SearchContext, null otherwise
	 */
	public Object findText(SearchContext sc) {
		GenericLogger.entering();
		try {
			// A filter result of 0 or more counts as a match. The key is tested first, so the
			// value is consulted only when the key misses.
			if (sc.getFilter().compareTo(key) > -1) {
				return this;
			}

			if (sc.getFilter().compareTo(value) <= -1) {
				return null;
			}
			return this;
		} finally {
			GenericLogger.exiting();
		}

	}

	/**
	 * Replace text in the key/value pair
	 */
	public void replaceText(ReplacementContext rc) {
		GenericLogger.entering();
		try {
			// Key and value are matched and replaced independently, so one call can change both.
			if (rc.getFilter().compareTo(key) > -1)
				setKey(Util.replaceText(key, rc));

			if (rc.getFilter().compareTo(value) > -1)
				setValue(Util.replaceText(value, rc));
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Generate XML node
	 * 
	 * @param doc
	 *            owner document of the XML node
	 * @return Element the created XML node
	 * @throws Exception
	 */
	public Element generateXML(Document doc) throws Exception {
		return (XmlUtil.createPropertyNode(doc, null, key, value));
	}

	/**
	 * called when looking for variables used by this object.
	 */

	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// Null parts are skipped, so a half-filled pair can still be scanned.
		if (key != null) {
			VariableHelper.parseObjectForVariables(context, key);
		}
		if (value != null) {
			VariableHelper.parseObjectForVariables(context, value);
		}
	}

	/**
	 * No variables are replaced; returns this object unchanged.
	 */

	public Object replaceVariables(IApplicationService as, Map<Object, Object> map) throws Exception {
		return this;
	}

	/**
	 * Clone this object
	 */
	public Object clone() {
		// Key and value are copied by reference after CloneObject. Strings are immutable, so
		// sharing them between the copies needs no deep copy.
		LogInfo li = CloneObject.cloneObject(this);
		li.key = this.key;
		li.value = this.value;
		return (li);
	}
}
