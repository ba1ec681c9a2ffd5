/*
 * Holds an ordered list of included string values and a separate list of excluded values, filled
 * through add and exclude. Both lists can be read back as arrays or as comma-joined text, or
 * written as one "limits" XML element. clone replaces both list fields with the results of
 * Util.cloneArrayList.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StringListLimit implements Serializable, Cloneable {

	static final long serialVersionUID = 3096417909523691848L;
	
	protected ArrayList<String> list;
	protected ArrayList<String> excludeList;

	public StringListLimit() {
		list = new ArrayList<String>();
		excludeList = new ArrayList<String>();
	}

	/**
	 * Returns the field itself, so a caller that changes the returned list changes this object.
	 */
	public List<String> getList() {
		return list;
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
	}

	public void add(String s) {
		list.add(s);
	}

	public void exclude(String s) {
		excludeList.add(s);
	}

	public String[] getValues() {
		return list.toArray(new String[list.size()]);
	}

	public String[] getExcludedValues() {
		return excludeList.toArray(new String[excludeList.size()]);
	}

	/**
	 * The null checks cover a list that was replaced with null through setList.
	 */
	public void clear() {
		if (list != null) {
			list.clear();
		}
		if (excludeList != null) {
			excludeList.clear();
		}
	}

	public Element generateXML(Document document) throws Exception {
		Element node = XmlUtil.createNode(document, null, "limits");
		XmlUtil.setAttribute(node, "type", "list");
		// Included values are written before exclusions, each as a property child named "value" or
		// "exclude", in list order.
		for (int i = 0; i < list.size(); i++) {
			XmlUtil.createPropertyNode(document, node, "value", list.get(i).toString());
		}
		for (int i = 0; i < excludeList.size(); i++) {
			XmlUtil.createPropertyNode(document, node, "exclude", excludeList.get(i).toString());
		}
		return node;
	}

	public String toString() {
		return getListValue(list);
	}

	private String getListValue(ArrayList<String> list) {
		int count = list.size();
		// An empty list returns at once, without borrowing a buffer from the cache.
		if (count == 0) {
			return "";
		}
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			for (int j = 0; j < count; j++) {
				// A comma goes before every entry but the first, so ["a","b"] gives "a,b" with no
				// trailing comma.
				if (j != 0) {
					buf.append(",");
				}
				buf.append(list.get(j));
			}
			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	public String getLimitsValue() {
		return getListValue(list);
	}

	public String getExcludedLimitsValue() {
		return getListValue(excludeList);
	}
	
	public Object clone() {
		StringListLimit l = CloneObject.cloneObject(this);
		l.list = Util.cloneArrayList(list);
		l.excludeList = Util.cloneArrayList(excludeList);
		return l;
	}
}
