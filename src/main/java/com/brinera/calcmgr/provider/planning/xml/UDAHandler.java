/*
 * Fills one UDA from the id and name attributes of its element, and passes nested tags to the base
 * class's generic handling by tag id.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.UDA;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * handler for single UDA definition
 */
@SuppressWarnings("nls")
public class UDAHandler extends PlanningXmlDefaultHandler {
	private UDA uda = null;

	public UDAHandler() {
		this(new UDA());
	}

	/**
	 * Lets a caller supply the UDA object to fill, while the no-argument constructor supplies a
	 * new one.
	 */
	public UDAHandler(UDA uda) {
		super(1014);
		this.uda = uda;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException{
		int tagid = getTagsID(localName);
		super.endTagElement(tagid);
	}

	public void setAttributes(Attributes attributes) {
		String text = attributes.getValue("id");
		if (!Util.isEmpty(text)) {
			uda.setId(text);
		}

		text = attributes.getValue("name");
		if (!Util.isEmpty(text)) {
			uda.setName(text);
		}
	} 

	public UDA getUDA() {
		// A UDA that is still empty after parsing is reported as null, and so is any UDA read
		// after dispose.
		if ( uda == null || uda.isEmpty() ) {
			return null;
		}
		return uda;
	}

	@Override
	public void dispose() {
		uda = null;
		super.dispose();
	}
}
