/*
 * Collects key/value pairs from repeated elements whose element name and two attribute names are
 * set in the constructor. Each start tag of that element reads the two attributes into a map, and
 * any other tag goes unchanged to the base class.
 */
package com.brinera.calcmgr.xml.handlers;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenericMapTagHandler extends XmlDefaultHandler {

	Map<String, String> map = new HashMap<String, String>();
	String elementName;
	String elementKeyName;
	String elementValueName;

	public GenericMapTagHandler(String elementName, String elementKeyName, String elementValueName) {
		this.elementName = elementName;
		this.elementKeyName = elementKeyName;
		this.elementValueName = elementValueName;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals(elementName)) {
			// A missing attribute gives a null key or value, which HashMap accepts; a repeated key
			// overwrites, so the last element wins.
			String key = attributes.getValue(elementKeyName);
			String value = attributes.getValue(elementValueName);
			map.put(key, value);
		} else {
			super.startTagElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		// All data was read from attributes at the start tag, so this end tag is not passed on to
		// the base class.
		if (localName.equals(elementName)) {
			// ignore the end of the element
		} else {
			super.endTagElement(uri, localName, qName);
		}
	}

	/**
	 * Returns the live map, not a copy; null after dispose.
	 */
	public Map<String, String> getMap() {
		return this.map;
	}

	public void dispose() {
		map = null;
		super.dispose();
	}

}
