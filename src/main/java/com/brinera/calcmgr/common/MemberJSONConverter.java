/*
 * Turns JSON text into arrays of CMMember objects. getMembers reads an object holding a "members"
 * array, while getListMembers reads a bare array and also stamps each member with the caller's
 * dimension. Both collect into a pooled list from ArrayListCache, which is returned to the pool in
 * finally whether parsing succeeds or not.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IMember;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberJSONConverter {
	private static final String TEXT = "text";
	private static final String DEFAULT_ALIAS = "defaultAlias";
	private static final String MEMBERS = "members";
	private static final String PRIMARY_CHILD_COUNT = "primaryChildCount";

	private static final String ID = "id";
	private static final String LIST_ID = "listID";
	private static final String MEMBER_TYPE = "memberType";
	private static final String DEPTH = "depth";

	public static IMember[] getMembers(String json) throws Exception {
		GenericLogger.entering();
		// The pooled list goes back to the pool in finally, so toArray must copy it into a new
		// array before that happens.
		List<IMember> searchResults = ArrayListCache.getArrayList();
		IMember[] members = IMember.EMPTY_ARRAY;
		try {

			// Malformed JSON, a missing "members" key, or a value of the wrong type (a numeric
			// "text" breaks the String cast) is caught below, and the caller gets the empty array
			// rather than a partial result.
			JSONObject jsonObject = new JSONObject(json);

			JSONArray membersArray = jsonObject.getJSONArray(MEMBERS);
			int count = membersArray.length();

			for (int i = 0; i < count; i++) {
				JSONObject memObj = membersArray.getJSONObject(i);

				IMember mem = new CMMember();
				if (memObj.has(TEXT)) {
					mem.setName((String) memObj.get(TEXT));
					mem.setUniqueName((String) memObj.get(TEXT));
				}

				if (memObj.has(DEFAULT_ALIAS)) {
					mem.setAlias((String) memObj.get(DEFAULT_ALIAS));
				}

				if (memObj.has(PRIMARY_CHILD_COUNT)) {
					mem.setChildrenCount((Integer) memObj.get(PRIMARY_CHILD_COUNT));
				}

				searchResults.add(mem);
			}

			members = searchResults.toArray(new IMember[searchResults.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ArrayListCache.releaseList(searchResults);
			GenericLogger.exiting();
		}
		return members;
	}

	public static IMember[] getListMembers(String json, String dimensionName, int dimensionId) throws Exception {
		GenericLogger.entering();
		List<IMember> searchResults = ArrayListCache.getArrayList();
		IMember[] members = IMember.EMPTY_ARRAY;
		try {

			JSONArray membersArray = new JSONArray(json);
			int count = membersArray.length();

			for (int i = 0; i < count; i++) {
				JSONObject memObj = membersArray.getJSONObject(i);

				IMember mem = new CMMember();
				if (memObj.has(TEXT)) {
					// String.valueOf accepts any JSON value, so a text of 42 becomes "42" where
					// getMembers would fail the cast.
					mem.setName(String.valueOf(memObj.get(TEXT)));
					mem.setUniqueName(String.valueOf(memObj.get(TEXT)));
				}

				// Every member takes the caller's dimension, whatever the JSON holds.
				mem.setDimensionId(dimensionId);
				mem.setDimensionName(dimensionName);

				if (memObj.has(ID)) {
					mem.setId(String.valueOf(memObj.get(ID)));
				}

				if (memObj.has(LIST_ID)) {
					// listID and memberType have no typed setter, so they are stored on the member
					// under the same keys.
					mem.put(LIST_ID, memObj.get(LIST_ID));
				}

				if (memObj.has(MEMBER_TYPE)) {
					mem.put(MEMBER_TYPE, memObj.get(MEMBER_TYPE));
				}

				if (memObj.has(DEPTH)) {
					// A depth that is not an Integer fails the cast, and the whole call returns
					// the empty array.
					mem.setDepth((Integer) memObj.get(DEPTH));
				}

				searchResults.add(mem);
			}

			members = searchResults.toArray(new IMember[searchResults.size()]);
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		} finally {
			ArrayListCache.releaseList(searchResults);
			GenericLogger.exiting();
		}
		return members;
	}
}
