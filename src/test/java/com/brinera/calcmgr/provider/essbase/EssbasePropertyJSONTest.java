/*
 * Builds an EssbasePropertyJSON, parses its toString with org.json and checks the second of its
 * two entries; dispose runs in finally, so it also runs when an assertion fails.
 */
package com.brinera.calcmgr.provider.essbase;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The member selector's enum properties, read back with org.json as EnumPropJSONConverter does. */
public class EssbasePropertyJSONTest {

	@Test
	public void enumPropertiesAreReadBackByOrgJson() {
		EssbasePropertyJSON json = new EssbasePropertyJSON();
		try {
			JSONArray props = new JSONArray(json.toString());

			assertEquals(2, props.length());
			JSONObject alias = props.getJSONObject(1);
			// isHidden must come back as a JSON boolean, not the string "false".
			assertEquals(Boolean.FALSE, alias.get("isHidden"));
			assertEquals("Alias", alias.get("propertyLabel"));
			assertEquals("Alias", alias.get("propertyName"));
		} finally {
			json.dispose();
		}
	}
}
