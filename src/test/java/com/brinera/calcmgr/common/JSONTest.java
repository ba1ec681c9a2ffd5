/*
 * Writes one object with every kind of value through the program's JSON writer, parses the text
 * back with org.json and checks that each value returns unchanged. The second test does the same
 * for AdfJSON, which writes a null string as an empty string rather than as JSON null. Each test
 * releases its writer in finally, so dispose runs even when an assertion fails.
 */
package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The JSON text the designer sends: what org.json reads back from it. */
public class JSONTest {
	/**
	 * The text holds an apostrophe, double quotes, a backslash, a newline, a closing script tag
	 * and non-ASCII characters, which are the characters a JSON string must escape or carry.
	 */
	private static final String TEXT = "it's \"quoted\", a \\ back\nslash, </script> and \u00e9\u20ac";

	@Test
	public void stringsNumbersArraysAndPropertiesReadBack() {
		Properties p = new Properties();
		p.setProperty("plan type", TEXT);
		JSON json = new JSON();
		try {
			json.startObject();
			json.addKeyValue("text", TEXT, true);
			// In org.json, isNull below is true both for JSON null and for a missing key, so this
			// only checks that no other value was written under none.
			json.addKeyValue("none", (String) null, true, true);
			json.addKeyValue("count", 3, true);
			json.addKeyValue("time", 12345678901L, true);
			json.addKeyValue("tile", new Object[] { "img", Integer.valueOf(1), Boolean.TRUE, null }, true);
			json.addKeyValue("props", p, true);
			json.addArray("ids", new int[] { 4, 5 });
			json.endObject();

			JSONObject o = new JSONObject(json.toString());
			assertEquals(TEXT, o.getString("text"));
			assertTrue(o.isNull("none"));
			assertEquals(3, o.getInt("count"));
			assertEquals(12345678901L, o.getLong("time"));
			JSONArray tile = o.getJSONArray("tile");
			assertEquals("img", tile.getString(0));
			assertEquals(1, tile.getInt(1));
			assertTrue(tile.getBoolean(2));
			assertTrue(tile.isNull(3));
			assertEquals(TEXT, o.getJSONObject("props").getString("plan type"));
			assertEquals(5, o.getJSONArray("ids").getInt(1));
			// the formatted text is the same JSON
			assertEquals(o.toString(), new JSONObject(json.getString(true)).toString());
		} finally {
			json.dispose();
		}
	}

	@Test
	public void adfJsonWritesEmptyTextForNoValue() {
		AdfJSON json = new AdfJSON();
		try {
			json.startObject();
			// No fourth flag is passed here, but AdfJSON still writes an empty string for the null
			// value.
			json.addKeyValue("name", (String) null, true);
			json.addKeyValue("label", TEXT);
			json.endObject();

			JSONObject o = new JSONObject(json.toString());
			assertEquals("", o.getString("name"));
			assertEquals(TEXT, o.getString("label"));
		} finally {
			json.dispose();
		}
	}
}
