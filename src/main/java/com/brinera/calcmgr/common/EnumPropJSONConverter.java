/*
 * Turns a JSON array of property objects into [propertyLabel, propertyName] pairs, in input order,
 * keeping only entries whose isHidden is false; on any error it prints the stack trace and returns
 * null.
 */
package com.brinera.calcmgr.common;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnumPropJSONConverter {
	
	private static final String PROP_LABEL = "propertyLabel";

	private static final String PROP_NAME = "propertyName";
	
	private static final String IS_HIDDEN = "isHidden";

	public static String[][] getEnumProperties(String json) throws Exception {
		GenericLogger.entering();
		List<String[]> enumPropsList = ArrayListCache.getArrayList();
		String[][] props = null;

		try {
			JSONArray propsArray = new JSONArray(json);
			int count = propsArray.length();

			for (int i = 0; i < count; i++) {
				JSONObject propObj = propsArray.getJSONObject(i);

				// isHidden must be present as a JSON boolean; a missing key or another type throws
				// and makes the whole result null.
				if (!(Boolean) propObj.get(IS_HIDDEN)) {
					String[] prop = { (String) propObj.get(PROP_LABEL), (String) propObj.get(PROP_NAME) };
					enumPropsList.add(prop);
				}
			}

			props = enumPropsList.toArray(new String[enumPropsList.size()][]);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ArrayListCache.releaseList(enumPropsList);
			GenericLogger.exiting();
		}

		return props;
	}
}
