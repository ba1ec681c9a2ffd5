/*
 * Fills one SimulationRuntimeParameter from the name and value attributes of a runtimeParameter
 * element, and passes any nested tags straight to the base class's generic start and end handling
 * by tag id.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationRuntimeParameter;
import com.brinera.calcmgr.common.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SimulationRuntimeParamHandler.java
 * Handles runtime parameters
 * i.e.<runtimeParameter name=? value=?> </runtimeParameter>
 */
@SuppressWarnings("nls")
public class SimulationRuntimeParamHandler extends SimulationReportHandler {

	private	SimulationRuntimeParameter runTimeParam = new SimulationRuntimeParameter();

	public SimulationRuntimeParamHandler() {
		super(RUNTIMEPARAM_NODE_ID);
	}

	/**
	 * Returns the same object each time, and the parent handler appends it to its list at this
	 * element's end tag.
	 */
	public SimulationRuntimeParameter getRunTimeParam() {
		return this.runTimeParam;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		super.endTagElement(tagid);
	}

	@Override
	public void setAttributes(Attributes attributes) {
		String name = attributes.getValue("name");
		String value = attributes.getValue("value");

		// Empty attributes are skipped, so a parameter that lacks one attribute keeps that field's
		// initial value.
		if (!Util.isEmpty(name)) {
			this.runTimeParam.setName(name);
		}
		if (!Util.isEmpty(value)) {
			this.runTimeParam.setValue(value);
		}
	}
}
