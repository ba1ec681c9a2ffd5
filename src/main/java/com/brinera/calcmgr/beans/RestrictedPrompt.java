/*
 * A template prompt whose choices are a fixed list of name/value pairs. The inherited value holds
 * the selected name, and toString and toLogger look that name up in the list to show its paired
 * text. The dependency methods do nothing or report none, so it never depends on other prompts.
 * generateXML writes the attributes, properties, current value and every pair under one
 * restricted_prompt element.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictedPrompt extends TemplatePrompt {

	static final long serialVersionUID = -7934454475824072555L;

	private ArrayList<RestrictedPromptValue> prompts = new ArrayList<RestrictedPromptValue>();

	public RestrictedPrompt() {
		// 7 is the default type code; the other constructor lets callers pick it.
		type = 7;
	}

	public RestrictedPrompt(int type) {
		this.type = type;
	}

	public void addValue(String name, String promptValue) {
		prompts.add(new RestrictedPromptValue(name, promptValue));
	}

	public void addValue(RestrictedPromptValue prmpt) {
		prompts.add(prmpt);
	}

	public void clearValues() {
		prompts.clear();
	}

	public RestrictedPromptValue[] getValues() {
		// Returns a new array on each call; the pair objects in it are the ones held in the list.
		return prompts.toArray(new RestrictedPromptValue[prompts.size()]);
	}

	public void setValues(RestrictedPromptValue[] items) {
		prompts.clear();
		Util.addToArrayList(prompts, items);
	}

	public String getPromptValue(String ih_promtName) {
		// Linear search for the first pair with a matching name, or an empty string when none
		// matches; the name must not be null.
		for (int i = 0; i < prompts.size(); i++) {
			RestrictedPromptValue prp = prompts.get(i);
			if (ih_promtName.equals(prp.getName()))
				return prp.getValue();
		}

		return "";
	}

	public RestrictedPromptValue getPrompt(String ih_promtName) {
		for (int i = 0; i < prompts.size(); i++) {
			RestrictedPromptValue prp = prompts.get(i);
			if (prp.getName().equals(ih_promtName)) {
				return prp;
			}
		}
		return null;
	}

	public Element generateXML(Document intfDoc) throws Exception {
		Element prompt = XmlUtil.createNode(intfDoc, null, "restricted_prompt");
		XmlUtil.setAttribute(prompt, "name", getName());
		XmlUtil.setAttribute(prompt, "type", getTypeString());
		XmlUtil.setAttribute(prompt, "isPrompt", isPrompt() ? "yes" : "no");

		XmlUtil.createPropertyNodes(intfDoc, prompt, this);

		// The value element is left out when no value is set.
		if (value != null)
			XmlUtil.createTextNode(intfDoc, prompt, "value", value.toString());

		XmlUtil.createListNodes(intfDoc, prompt, prompts);

		return prompt;

	}

	public int getType() {
		return type;
	}

	public Object clone() {
		// The list that super.clone set is replaced by Util.cloneArrayList of this list.
		RestrictedPrompt o = (RestrictedPrompt) super.clone();
		o.prompts = Util.cloneArrayList(prompts);
		return o;
	}

	public String toString(IOutlineSource otl) {
		if (value != null) {
			return getPromptValue(value.toString());
		}

		return "";
	}

	/**
	 * Pairs [("A","Alpha")] with value "A" give "Alpha"; an unknown name or no value gives an
	 * empty string.
	 */
	public String toString() {
		if (value != null) {
			return getPromptValue(value.toString());
		}

		return "";
	}

	public Object applyDTP(DTPContext dtpContext) {
		return this;
	}

	public boolean evaluateCondition(Object ih_value, IOutlineSource ih_otl, Map<String, TemplatePrompt> ih_prompts) throws Exception {
		// Compares the inherited value string with the argument by equals, so a non-String
		// argument never matches.
		return getValueString().equals(ih_value);
	}

	//
	// template dependency
	//
	public void clearDependencies() {

	}

	public void addDependency(TemplateDependency ih_dep) {
	}

	public void setDependencies(TemplateDependency[] ih_depends) {
	}

	public TemplateDependency[] getDependencies() {
		return TemplateDependency.EMPTY_ARRAY;
	}

	public boolean hasDependency() {
		return false;
	}

	public boolean hasDependencyOn(String ih_promptName) {
		return false;
	}

	public void updateDependancies(Map<String,TemplatePrompt> ih_TemplatePrompts) {

	}

	protected Element createRootNode(Document intfDoc) {
		return XmlUtil.createNode(intfDoc, null, "restricted_prompt");
	}
	
	public String toLogger() {
		// The builder is borrowed from StringBufferCache and released in finally, even if building
		// the text throws.
		StringBuilder buf = StringBufferCache.getBuffer();
		try{
			buf.append("Name: " + getName());
			if (value != null)
				buf.append(" Value: " + value);
			if (value != null)
				buf.append(" Value String: " + getPromptValue(value.toString()));
			return buf.toString();
		}finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}
}
