package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One entry (display name and value) of the list of a restricted template prompt.
 */
public class RestrictedPromptValue implements IXMLGenerator {
	private String name;
	private String value;

	public RestrictedPromptValue() {
	}

	public RestrictedPromptValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return true when the entry has no name
	 */
	public boolean isEmpty() {
		return name == null || name.length() == 0;
	}

	public Element generateXML(Document doc) throws Exception {
		Element item = XmlUtil.createNode(doc, null, "restricted_prompt_item");
		XmlUtil.createPropertyNode(doc, item, "prompt", name);
		XmlUtil.createPropertyNode(doc, item, "value", value);
		return item;
	}
}
