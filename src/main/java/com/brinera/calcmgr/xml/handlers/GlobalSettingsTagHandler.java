/*
 * Gathers the settings under a global settings element into a Properties object. It handles no
 * child tag itself: every start and end tag goes to the base class by tag id, and values arrive
 * only through setProperty.
 */
package com.brinera.calcmgr.xml.handlers;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GlobalSettingsTagHandler extends XmlDefaultHandler {
	Properties properties;

	public GlobalSettingsTagHandler() {
		this(new Properties());
	}

	public GlobalSettingsTagHandler(Properties properties) {
		// global settings tag
		super(73);
		this.properties = properties;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		super.endTagElement(tagid);
	}

	protected void setProperty(String key, String value) {
		// Properties.setProperty replaces an existing key, so a repeated setting keeps its last
		// value.
		properties.setProperty(key, value);
	}

	/**
	 * Returns the object given to the constructor, so a caller-supplied Properties is filled in
	 * place.
	 */
	public Properties getProperties() {
		return properties;
	}

	public void dispose() {
		properties = null;
		super.dispose();
	}

}
