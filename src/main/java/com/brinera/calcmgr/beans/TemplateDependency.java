/*
 * Pairs a dtpName with an EXCLUSIVE or INCLUSIVE type, EXCLUSIVE by default. generateXML writes
 * the type as "Inclusive" or "Exclusive", which are the same words that setType(String) reads
 * back.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateDependency implements Cloneable, Serializable {
	
	static final long serialVersionUID = 631530832881996940L;
	
	public static final TemplateDependency[] EMPTY_ARRAY = new TemplateDependency[0];

	public static final int EXCLUSIVE = 0;
	public static final int INCLUSIVE = 1;
	public static final String EXCLUSIVE_TEXT = "EXCLUSIVE";
	public static final String INCLUSIVE_TEXT = "INCLUSIVE";

	private String dtpName;
	private int type = EXCLUSIVE;

	public String getDtpName() {
		return dtpName;
	}

	public void setDtpName(String dtpName) {
		this.dtpName = dtpName;
	}

	public int getType() {
		return type;
	}

	/**
	 * Any int is stored; a value other than 0 or 1 makes both isExclusive and isInclusive return
	 * false.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public boolean isType(int type) {
		return this.type == type;
	}

	/**
	 * Matching is case-sensitive, and any other text leaves the current type unchanged, so
	 * "inclusive" has no effect.
	 */
	public void setType(String type) {
		if (type.equals("Exclusive")) {
			this.type = EXCLUSIVE;
		} else if (type.equals("Inclusive")) {
			this.type = INCLUSIVE;
		}
	}

	public boolean isExclusive() {
		return this.type == EXCLUSIVE;
	}

	public boolean isInclusive() {
		return this.type == INCLUSIVE;
	}

	public Element generateXML(Document document) throws Exception {
		Element node = null;

		node = XmlUtil.createNode(document, null, "dependency");
		XmlUtil.createPropertyNode(document, node, "name", this.getDtpName());
		// Every type other than INCLUSIVE is written as "Exclusive".
		XmlUtil.createPropertyNode(document, node, "type", this.getType() == INCLUSIVE ? "Inclusive" : "Exclusive");

		return node;
	}

	public String toString() {
		// Every type other than EXCLUSIVE prints as INCLUSIVE. For example, type 1 with dtpName
		// "X" gives "INCLUSIVE(X)".
		if (type == EXCLUSIVE) {
			return EXCLUSIVE_TEXT + "(" + dtpName + ")";
		}
		return INCLUSIVE_TEXT + "(" + dtpName + ")";
	}

	public Object clone() {
		TemplateDependency clone = CloneObject.cloneObject(this);
		clone.dtpName = this.dtpName;
		clone.type = this.type;
		return clone;
	}
}
