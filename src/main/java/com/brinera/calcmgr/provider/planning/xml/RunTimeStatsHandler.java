/*
 * Collects the properties under a runtimestats element as name-value pairs. Every child element
 * goes to the base handler, and whatever it reports through setProperty is recorded here.
 */
package com.brinera.calcmgr.provider.planning.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the runtimestats node
 */
public class RunTimeStatsHandler extends PlanningXmlDefaultHandler {

	/**
	 * LinkedHashMap keeps the order in which properties were read. A repeated key keeps its first
	 * position but takes the last value.
	 */
	private Map<String, String> runTimeStats = new LinkedHashMap<String, String>();

	public RunTimeStatsHandler() {
		super(RUNTIMESTATS_NODE_TAG_ID);
	}
	
	public Map<String, String> getRunTimeStats() {
		// Returns a read-only view of the live map, so it must be read before dispose nulls the
		// field.
		return Collections.unmodifiableMap(this.runTimeStats);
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
	
	// stores each property read from the xml as key/value
	@Override
	protected void setProperty(final String key, final String value) {
		this.runTimeStats.put(key, value);
	}

	@Override
	public void dispose() {
		this.runTimeStats = null;
		super.dispose();
	}
}
