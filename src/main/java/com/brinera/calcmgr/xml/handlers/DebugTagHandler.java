/*
 * Parses debug output into a map of DebugLineData keyed by line name. Each LineData start creates
 * a new entry from its attributes and makes it the current one. Each value start adds a value
 * element to that current entry. Only start tags are handled, using this class's own static id
 * table. The map comes from CHashMapCache and is returned to it in dispose.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.DebugLineData;
import com.brinera.calcmgr.common.CHashMapCache;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class DebugTagHandler extends XmlDefaultHandler {
	static final String baseTag = "DebugData";
	static final String LINE_DATA_TAG = "LineData";
	static final String VALUE_TAG = "value";

	public static final String NAME_ATTR = "name";
	public static final String TIME_ATTR = "time";
	public static final String COUNT_ATTR = "count";
	public static final String VALUE_ATTR = "value";
	public static final String AFTER_ATTR = "after";
	public static final String AFTERVAL_ATTR = "afterVal";
	public static final String MAXED_ATTR = "maxedout";

	final static int baseTag_ID = 1;
	final static int LINE_DATA_TAG_ID = 2;
	final static int VALUE_TAG_ID = 3;

	static final Map<String, Integer> tagIds = new HashMap<String, Integer>();
	static {
		// These ids equal the constants above so the switch can use the constants as case labels.
		tagIds.put(baseTag, new Integer(1));
		tagIds.put(LINE_DATA_TAG, new Integer(2));
		tagIds.put(VALUE_TAG, new Integer(3));
	}

	private DebugLineData lineData;
	private Map<String, DebugLineData> hashmap = CHashMapCache.getMap(true);

	public Map<String, DebugLineData> getHash()
	{
		return hashmap;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		// A SAX parser without namespace processing can give an empty localName, so qName is used
		// instead.
		if (localName == null || localName.isEmpty())
		{
			localName = qName;
		}

		Integer tagid = tagIds.get(localName);

		// Tags missing from the table are ignored entirely.
		if (tagid != null)
		{
			switch (tagid)
			{
				case baseTag_ID:
					break;

				case LINE_DATA_TAG_ID:
				{
					lineData = new DebugLineData(attributes);
					// A repeated name replaces the earlier entry in the map.
					hashmap.put(lineData.getName(), lineData);
					break;
				}

				case VALUE_TAG_ID:
					// A value needs a preceding LineData and attaches to the most recently started
					// one; before any LineData, lineData is null.
					lineData.add(DebugLineData.ValueElem.getValueElem(attributes));
					break;
			}
		}
	}

	@Override
	public void dispose()
	{
		// The map goes back to the cache once; getHash returns null after dispose.
		if(hashmap != null) {
			CHashMapCache.releaseMap(hashmap);
		}
		hashmap = null;
	}
}
