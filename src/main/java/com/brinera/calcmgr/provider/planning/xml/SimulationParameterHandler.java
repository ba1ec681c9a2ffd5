/*
 * Fills one SimulationParameter from an element with tag id 2008. Its name attribute sets the
 * parameter name. Properties reported by the base handler are matched by tag id to the initial and
 * increment values.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.common.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimulationParameterHandler extends SimulationReportHandler {
	
	private SimulationParameter simulParam = new SimulationParameter();
	
	public SimulationParameterHandler() {
		super(2008);
	}

	public SimulationParameter getRunTimeParam() {
		return simulParam;
	}
	
	@Override
	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		final int tagid = getTagsID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	@Override
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		super.endTagElement(tagid);
	}
	
	@Override
	public void setAttributes(final Attributes attributes) {
		String name = attributes.getValue("name");
		// A missing or empty name leaves the property name unset.
		if (!Util.isEmpty(name)){
			this.simulParam.setPropName(name);
		}
	}
	
	@Override
	protected void setProperty(final String key, final String value)	{		
		// The property key is looked up in the same tag table as element names. Keys other than
		// those resolving to 2023 or 2024 reach the default case and are dropped.
		final int propId = getTagsID(key);
		switch(propId) {
			// initial value
			case 2023:
				this.simulParam.setPropInitValue(value);
				break;
			// increment value
			case 2024:
				this.simulParam.setPropIncrValue(value);
				break;
			default:
				break;
		}
	}
}
