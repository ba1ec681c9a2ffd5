/*
 * Base handler for HFM XML that maps element names to the numeric tag IDs the SAX subclasses
 * compare against. Each subclass passes its own node ID to the constructor, and importXML installs
 * the shared name-to-ID map before parsing so lookups by local name resolve to these constants.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.util.HashMap;

public class HFMXmlDefaultHandler extends XmlDefaultHandler {

	public static final int HFM_APPLICATIONS_NODE_ID = 1001;
	public static final int HFM_APPLICATION_PROP_TAG_ID = 1002;
	public static final int HFM_DIMENSIONS_NODE_TAG_ID = 1003;
	public static final int HFM_DIMENSION_NODE_TAG_ID = 1004;
	public static final int HFM_MEMBERS_NODE_TAG_ID = 1005;
	public static final int HFM_MEMBER_NODE_TAG_ID = 1006;

	protected static final String APPLICATIONS_NODE = "applications";
	
	/**
	 * Static and filled once in the static initializer, so every handler instance shares the same
	 * map.
	 */
	private static HashMap<String, Integer> hfmTagsMap = new HashMap<String, Integer>();
	
	static {
		hfmTagsMap.put(APPLICATIONS_NODE, new Integer(HFM_APPLICATIONS_NODE_ID));
		hfmTagsMap.put("application", new Integer(HFM_APPLICATION_PROP_TAG_ID));
		hfmTagsMap.put("dimensions", new Integer(HFM_DIMENSIONS_NODE_TAG_ID));
		hfmTagsMap.put("dimension", new Integer(HFM_DIMENSION_NODE_TAG_ID));
		hfmTagsMap.put("members", new Integer(HFM_MEMBERS_NODE_TAG_ID));
		hfmTagsMap.put("member", new Integer(HFM_MEMBER_NODE_TAG_ID));
	}
	
	public HFMXmlDefaultHandler(int tagID) {
		super(tagID);
	}

	@Override
	public void importXML(Object xml) throws Exception {
		// The map must be installed before the base parse starts, or tag lookups during parsing
		// would not find the HFM element names.
		this.setTagsMap(hfmTagsMap);
		super.importXML(xml);
	}

}
