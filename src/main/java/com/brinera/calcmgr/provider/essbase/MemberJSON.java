/*
 * Serializes arrays of MemberInfo into JSON text for a member tree view, using the write-as-you-go
 * builder methods inherited from JSON, so each start call must be matched by its end call in the
 * right order. toString emits a flat array of dimension and member nodes.
 * getSearchMembersJSONString wraps search hits in a batch object with counts.
 * getLocateMemberJSONString rebuilds the nested path from a dimension down to one target member.
 * Node ids are often formed by joining the dimension id, a literal 0 and the member id as text,
 * and the ancestor list and escape buffer are pooled objects held per instance until dispose.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.xml.SAXXmlFormatter;

import java.util.List;

public class MemberJSON extends JSON {

	/**
	 * Key names written into the JSON objects; the exact spellings, including the capitalised
	 * DescendantCount, are part of the output format, so renaming one changes what readers of the
	 * output receive.
	 */
	public static final String TEXT = "text";
	public static final String ID = "id";
	public static final String MEMBERID = "memberID";
	public static final String DEFAULT_ALIAS = "defaultAlias";
	public static final String DIMENSIONCLASS = "dimensionClass";
	public static final String TOP_MEMBERID = "topMemberID";
	public static final String MEMBER_TYPE = "memberType";
	public static final String EXPANDED = "expanded";
	public static final String DEPTH = "depth";
	public static final String IS_LOADED = "isLoaded";
	public static final String _SELECTED = "_selected";
	public static final String _ANCHORED = "_anchored";
	public static final String _LEAD = "_lead";
	public static final String ICON = "icon";
	public static final String HAS_CHILDREN = "hasChildren";
	public static final String DATA = "data";
	public static final String VALUE = "value";
	public static final String CHILDREN = "children";
	public static final String DESCENDANT_COUNT = "DescendantCount";
	public static final String IS_BOLD = "isBold";
	public static final String PRIMARY_CHIILDCOUNT = "primaryChildCount";
	public static final String PARENTID = "parentID";
	public static final String DESCRIPTION = "description";
	public static final String JOB_ID = "jobID";
	public static final String TOTAL_COUNT = "totalCount";
	public static final String IS_MAX_EXCEEDED = "isMaxExceeded";
	public static final String IS_LAST_BATCH = "isLastBatch";
	public static final String MEMBERS = "members";
	public static final String DIMENSIONID = "dimensionID";
	public static final String APPLICATIONID = "applicationID";
	public static final String LIBRARYID = "libraryID";
	public static final String MEMBERCLASS = "memberClass";
	public static final String IS_PRIMARY = "isPrimary";
	public static final String IS_BASELEVEL = "isBaseLevel";
	public static final String PRIMARY_PARENTID = "primaryParentID";
	public static final String ALLOWED_ACTIONS = "allowedActions";
	public static final String LOCATE_MEMBER = "locatedMember";
        public static final String SUCCESS="success";

	/**
	 * Values compared against MemberInfo.getType(); no object is written for entries of any other
	 * type.
	 */
	public static final int MEMBER = 0;
	public static final int DIMENSION = 4;

	/**
	 * Written as the allowedActions array on every member of a search result.
	 */
	private static final String[] ALLOW_ACTIONS = { "AddChildren", "Move", "Remove", "Delete", "Rename" };
	/**
	 * Sentinel parent id that ends the ancestor walk in loadAncestors.
	 */
	private static final String ROOT_ID = "-1";
	/**
	 * Placed between dimension id and member id when building combined ids, e.g. dimension 3 and
	 * member 12 give 3012.
	 */
	private static final String ZERO = "0";

	/**
	 * Combined ids of the ancestors found by loadAncestors, read by isAncestor; taken from a pool
	 * and handed back in dispose.
	 */
	private List<String> ancesList = ArrayListCache.getArrayList();
	/**
	 * Scratch buffer passed to the XML escaper; pooled and handed back in dispose.
	 */
	private StringBuilder builder = StringBufferCache.getBuffer();

	/**
	 * Writes a JSON array with one object per dimension or member entry; a null or empty array
	 * gives an empty array. Only member nodes get a parentID and a data list holding the name
	 * written through addKeyHTMLValue.
	 */
	public String toString(MemberInfo[] members) {
		int parentId = -1;
		super.startArray();
		if (members != null && members.length > 0) {
			for (int i = 0; i < members.length; i++) {
				MemberInfo member = members[i];
				// The separator goes before every entry after the first, so no comma trails the
				// last element.
				if (i != 0)
					super.valueSeparator();

				if (member.getType() == DIMENSION) {
					super.startObject();
					super.addKeyValue(TEXT, member.getDimName(), true);
					super.addKeyValue(ID, member.getDimId(), true);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true);
					super.addKeyValue(DEFAULT_ALIAS, member.getAlias(), true);
					super.addKeyValue(EXPANDED, false, true);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true);
					super.addKeyValue(DESCENDANT_COUNT, member.getDescendantCount(), true);
					super.addKeyValue(IS_BOLD, false, true);
					super.addKeyValue(PRIMARY_CHIILDCOUNT, member.getChildrenCount(), true);
					super.addKeyValue(DEPTH, 0, false);
					super.endObject();
				} else if (member.getType() == MEMBER) {
					super.startObject();
					// Combined parent id is built as text and then parsed: dimension 3 with parent
					// 12 gives "3012", then 3012.
					parentId = new Integer(member.getDimId() + ZERO + member.getParentId());
                    String text = member.getUniqueName();
					super.addKeyValue(TEXT, text, true);
					super.addKeyValue(ID, member.getUniqueName(), true);
					super.addKeyValue(MEMBERID, member.getUniqueName(), true);
					super.addKeyValue(PARENTID, parentId, true);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true);
					super.addKeyValue(DEFAULT_ALIAS, member.getAlias(), true);
					super.addKeyValue(EXPANDED, false, true);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true);
					super.addKeyValue(IS_BOLD, false, true);
					// Member depth is shifted down by one, so a member at depth 1 is written as 0.
					super.addKeyValue(DEPTH, member.getDepth() - 1, true);
					super.addKeyValue(DESCRIPTION, member.getDescription(), true);
					super.addKeyValue(DESCENDANT_COUNT, member.getDescendantCount(), true);
					super.addKeyValue(PRIMARY_CHIILDCOUNT, member.getChildrenCount(), true);
					super.addKey(DATA, false);
					super.startArray();
					super.startObject();
					super.addKeyHTMLValue(VALUE, member.getName(), false);
					super.endObject();
					super.endArray();
					super.endObject();
				}

			}
		}
		super.endArray();
		return super.toString();

	}

	/**
	 * Writes one batch object with jobID -1, totalCount equal to the array length, isMaxExceeded
	 * false and isLastBatch true, then a members array. A null or empty input yields the same
	 * header with totalCount 0 and an empty members array.
	 */
	public String getSearchMembersJSONString(MemberInfo[] searchMemArr) {

		super.startObject();
		int memId = -1;
		int parentId = -1;
		String memberName = null;

		if (searchMemArr != null && searchMemArr.length != 0) {
			for (int i = 0; i < searchMemArr.length; i++) {
				MemberInfo member = searchMemArr[i];
				// The header keys and the opening of the members array are written once, on the
				// first entry; later entries only get a separator.
				if (i == 0) {
					super.addKeyValue(JOB_ID, -1, true, false);
					super.addKeyValue(TOTAL_COUNT, searchMemArr.length, true, false);
					super.addKeyValue(IS_MAX_EXCEEDED, false, true, false);
					super.addKeyValue(IS_LAST_BATCH, true, true, false);
					super.addKey(MEMBERS, false);
					super.startArray();
				} else
					super.valueSeparator();
				
				if (member.getType() == MEMBER) {
					memberName = member.getUniqueName();
					// Here id and memberID are the member's own id, not the dimension-prefixed
					// form used in getLocateMemberJSONString.
					memId = new Integer(member.getId());
					parentId = member.getParentId();
					super.startObject();
					super.addKeyValue(TEXT, memberName, true, false);
					super.addKeyValue(ID, memId, true, false);
					super.addKeyValue(MEMBERID, memId, true, false);
					super.addKeyValue(PARENTID, parentId, true, false);
					super.addKeyValue(DIMENSIONID, member.getDimId(), true, false);
					super.addKeyValue(APPLICATIONID, -1, true, false);
					super.addKeyValue(LIBRARYID, -1, true, false);
					super.addKeyValue(MEMBERCLASS, member.getDimName(), true, false);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true, false);
					super.addKeyValue(IS_LOADED, member.hasChildren(), true, false);
					super.addKeyValue(_SELECTED, false, true, false);
					super.addKeyValue(_ANCHORED, false, true, false);
					super.addKeyValue(_LEAD, false, true, false);
					// For search hits, expanded and isLoaded both mirror hasChildren.
					super.addKeyValue(EXPANDED, member.hasChildren(), true, false);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true, false);
					super.addKeyValue(IS_BOLD, false, true, false);
					super.addKeyValue(IS_PRIMARY, true, true, false);
					super.addKeyValue(IS_BASELEVEL, false, true, false);
					super.addKeyValue(PRIMARY_CHIILDCOUNT, member.getChildrenCount(), true, false);
					super.addKeyValue(PRIMARY_PARENTID, parentId, true, false);
					super.addKeyValue(DEPTH, member.getDepth() - 1, true, false);
					super.addKeyValue(DESCRIPTION, member.getDescription(), true);
					super.addKeyValue(DESCENDANT_COUNT, member.getDescendantCount(), true);
					super.addKey(ALLOWED_ACTIONS, false);
					super.addArray(ALLOW_ACTIONS);
					super.valueSeparator();
					super.addKey(DATA, false);
					super.startArray();
					super.startObject();
					// The display name is XML-escaped through the shared builder rather than
					// written with addKeyHTMLValue as in toString.
					super.addKeyValue(VALUE, SAXXmlFormatter.escapeXMLString(builder, member.getName(), true), false, false);
					super.endObject();
					super.endArray();
					super.endObject();
				}
			}
			super.endArray();
		} else {
			super.addKeyValue(JOB_ID, -1, true, false);
			super.addKeyValue(TOTAL_COUNT, 0, true, false);
			super.addKeyValue(IS_MAX_EXCEEDED, false, true, false);
			super.addKeyValue(IS_LAST_BATCH, true, true, false);
			super.addKey(MEMBERS, false);
			super.startArray();
			super.endArray();
		}
		super.endObject();
		return super.toString();

	}

	/**
	 * Builds an object holding success, a locatedMember tree, and the request's dimensionID,
	 * memberID and parentID. The tree nests the dimension node, then a node for its top member,
	 * then the members in array order, opening a children list under each ancestor of memberId.
	 * memberId is compared with the combined dimension-0-id form. The nesting and the ancestor
	 * walk both read the array front to back, parents before children. With no entries the result
	 * is only an empty children list under locatedMember.
	 */
	public String getLocateMemberJSONString(int memberId, int parentId, int dimId, MemberInfo[] locatedMem) {
		String currParent = null;
		String memberName = null;
		String tmpMemParent = null;

		boolean openedDimObj = false;
		boolean dimChildKeyAdded = false;

		int memId = -1;
		int tmpParentId = -1;
		int dimId1 = -1;

		if (null != locatedMem && locatedMem.length > 0) {
			// ancesList must be filled before writing, since the expanded flags and children lists
			// below depend on it; the last entry's combined id is passed as the stop id.
			loadAncestors("" + memberId, locatedMem.length - 1,
					locatedMem[locatedMem.length - 1].getDimId() + "0"
							+ locatedMem[locatedMem.length - 1].getId(),
					locatedMem);

			super.startObject();
			// Names of member nodes whose children list is still open; any left at the end of the
			// loop are closed after it.
			List<String> parentsWithChildNode = ArrayListCache.getArrayList();

			for (int i = 0; i < locatedMem.length; i++) {
				MemberInfo member = locatedMem[i];

				if (i == 0) {
                                        super.addKeyValue(SUCCESS, true, true, false);
					super.addKey(LOCATE_MEMBER, false);
				}

				// Combined id, e.g. dimension 3 and member 45 give 3045; used as node id, as
				// topMemberID on the dimension, and in ancestor checks.
				memId = new Integer(member.getDimId() + "0" + member.getId());

				// A dimension entry writes two objects: the dimension itself at depth 0, then one
				// for its top member with memberID set to the combined id, placed in the first
				// object's children list when the dimension has children.
				if (member.getType() == DIMENSION) {
					super.startObject();
					openedDimObj = true;
					dimId1 = member.getDimId();
					super.addKeyValue(TEXT, member.getDimName(), true, false);
					super.addKeyValue(ID, dimId1, true, false);
					super.addKeyValue(MEMBERID, dimId1, true, false);
					super.addKeyValue(DEFAULT_ALIAS, member.getAlias(), true,false);
					super.addKeyValue(DIMENSIONCLASS, member.getDimName(), true, false);
					super.addKeyValue(TOP_MEMBERID, memId, true, false);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true, false);
					super.addKeyValue(EXPANDED, true, true, false);
					super.addKeyValue(DEPTH, 0, true, false);
					super.addKeyValue(IS_LOADED, member.hasChildren(), true, false);
					super.addKeyValue(_SELECTED, false, true, false);
					super.addKeyValue(_ANCHORED, false, true, false);
					super.addKeyValue(_LEAD, false, true, false);
					super.addKeyValue(ICON, true, true, false);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true, false);
					super.startArray(DATA);
					super.startObject();
					super.addKeyValue(VALUE, SAXXmlFormatter.escapeXMLString(builder, member.getName(), true), false, false);
					super.endObject();
					super.endArray();

					if (member.hasChildren()) {
						// The dimension's name becomes currParent, so members whose getParent()
						// matches it are written as its direct children.
						currParent = member.getName();
						super.valueSeparator();
						super.addKey(CHILDREN, false);
						dimChildKeyAdded = true;
						super.startArray();
					}
					super.startObject();

					openedDimObj = true;
					super.addKeyValue(TEXT, member.getDimName(), true, false);
					super.addKeyValue(ID, dimId1, true, false);
					super.addKeyValue(MEMBERID, memId, true, false);
					super.addKeyValue(DEFAULT_ALIAS, member.getAlias(), true,false);
					super.addKeyValue(DIMENSIONID, dimId1, true, false);
					super.addKeyValue(DIMENSIONCLASS, member.getDimName(), true, false);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true, false);
					super.addKeyValue(EXPANDED, member.hasChildren(), true, false);
					super.addKeyValue(DEPTH, 0, true, false);
					super.addKeyValue(IS_LOADED, member.hasChildren(), true, false);
					super.addKeyValue(_SELECTED, false, true, false);
					super.addKeyValue(_ANCHORED, false, true, false);
					super.addKeyValue(_LEAD, false, true, false);
					super.addKeyValue(ICON, true, true, false);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true, false);
					super.startArray(DATA);
					super.startObject();
					super.addKeyValue(VALUE, SAXXmlFormatter.escapeXMLString(builder, member.getName(), true), false, false);
					super.endObject();
					super.endArray();

					if (member.hasChildren()) {
						currParent = member.getName();
						super.valueSeparator();
						super.addKey(CHILDREN, false);
						dimChildKeyAdded = true;
						super.startArray();
					}
				} else if (member.getType() == MEMBER) {
					memberName = member.getUniqueName();
					tmpMemParent = member.getParent();

					// Before a member is written, currParent's open children list is closed, with
					// its object and a separator, when this member is not its child and no later
					// entry is. Only one level is closed per member, matched by name through
					// getParent.
					if (currParent != null && (!tmpMemParent.equals(currParent)) && (!anotherChildWithParent(currParent, i, locatedMem))) {
						super.endArray();
						
						parentsWithChildNode.remove(currParent);
						super.endObject();
						super.valueSeparator();
						currParent = null;
					}
					// Same combined form for the parent: dimension 3 with parent 7 gives 307.
					tmpParentId = new Integer(member.getDimId() + ZERO + member.getParentId());
					super.startObject();
					super.addKeyValue(TEXT, memberName, true, false);
					super.addKeyValue(ID, memId, true, false);
					super.addKeyValue(MEMBERID, memId, true, false);
					super.addKeyValue(DEFAULT_ALIAS, member.getAlias(), true, false);
					super.addKeyValue(PARENTID, tmpParentId, true, false);
					super.addKeyValue(DIMENSIONID, member.getDimId(), true, false);
					super.addKeyValue(MEMBERCLASS, member.getDimName(), true, false);
					super.addKeyValue(MEMBER_TYPE, member.getTypeString(), true, false);
					super.addKeyValue(IS_LOADED, member.hasChildren(), true, false);
					super.addKeyValue(_SELECTED, false, true, false);
					super.addKeyValue(_ANCHORED, false, true, false);
					super.addKeyValue(_LEAD, false, true, false);
					// Expanded only for members that have children and lie on the path collected
					// by loadAncestors.
					super.addKeyValue(EXPANDED, (member.hasChildren() && isAncestor("" + memId)),true, false);
					super.addKeyValue(HAS_CHILDREN, member.hasChildren(), true, false);
					super.addKeyValue(IS_BOLD, false, true, false);
					super.addKeyValue(DEPTH, member.getDepth() - 1, true, false);
					super.addKeyValue(DESCRIPTION, member.getDescription(), true, false);
					super.addKeyValue(DESCENDANT_COUNT, member.getDescendantCount(), true, false);
					super.startArray(DATA);
					super.startObject();
					super.addKeyValue(VALUE, SAXXmlFormatter.escapeXMLString(member.getName(), true), false, false);
					super.endObject();
					super.endArray();
					// Ancestors with children open a children list, so the following entries nest
					// inside them and the name becomes currParent.
					if (isAncestor("" + memId) && member.hasChildren()) {
						super.valueSeparator();
						super.addKey(CHILDREN, false);
						super.startArray();

						// When this node is the target memberId itself, the list is closed at
						// once, leaving an empty children list that the final replaceAll strips.
						if (memId == memberId) {
							super.endArray();
							super.endObject();

							// A comma follows only if entries remain and either no parent list is
							// open or a later entry still belongs to currParent; otherwise the
							// closing step at the top of the next member writes it.
							if ((i < locatedMem.length - 1) && (currParent == null || anotherChildWithParent(currParent, i, locatedMem)))
								super.valueSeparator();

						} else {
							parentsWithChildNode.add(member.getName());
							currParent = member.getName();
						}
					} else {
						super.endObject();

						if (i < locatedMem.length - 1 && (currParent == null || anotherChildWithParent(currParent, i, locatedMem))) {
							super.valueSeparator();
						}
					}
				}
			}
			// Closes every member children list still open, one array and one object each.
			for (int k = 0; k < parentsWithChildNode.size(); k++) {
				super.endArray();
				super.endObject();
			}
			ArrayListCache.releaseList(parentsWithChildNode);

			// The closing order mirrors the dimension branch: the top member's children list and
			// object first, then the dimension's children list and object.
			if (dimChildKeyAdded)
				super.endArray();
			if (openedDimObj) {
				super.endObject();

				if (dimChildKeyAdded) {
					super.endArray();
					super.endObject();
				}
				// The caller's dimensionID, memberID and parentID are echoed at the outer level,
				// only when a dimension node was written.
				super.valueSeparator();
				super.addKeyValue(DIMENSIONID, dimId, true, false);
				super.addKeyValue(MEMBERID, memberId, true, false);
				super.addKeyValue(PARENTID, parentId, false, false);
			}

			super.endObject();
			// Strips each literal ,children:[] from the text; the pattern matches only that exact
			// spelling, with no quotes or spaces around the key.
			return super.toString().replaceAll(",children:\\[\\]", "");
		} else {
			super.startObject();
			super.addKey(LOCATE_MEMBER, false);
			super.startObject();
			super.addKey(CHILDREN, false);
			super.startArray();
			super.endArray();
			super.endObject();
			super.endObject();
			return super.toString();

		}
	}

	/**
	 * True when any entry after index has getParent() equal to parent; a null parent gives false.
	 */
	private boolean anotherChildWithParent(String parent, int index, MemberInfo[] locatedMem) {
		for (int j = index + 1; j < locatedMem.length; j++) {
			if (parent != null && parent.equals(locatedMem[j].getParent()))
				return true;
		}
		return false;
	}

	/**
	 * Recursive walk towards the root: finds the entry whose combined id equals memId, adds its
	 * combined parent id to ancesList, then repeats from that entry's index with the parent id. It
	 * stops when no entry matches, the parent is -1, or the parent id equals lastChildId. Example:
	 * 3012 with parent 7 adds 307; 307 with parent 2 adds 302; 302 with parent -1 stops.
	 */
	private void loadAncestors(String memId, int startIndex, String lastChildId,
			MemberInfo[] locatedMem) {
		MemberInfo member = null;
		String parentId = ROOT_ID;
		int prntId = -1;
		int currentIndex = -1;
		// The search includes startIndex itself and moves only towards lower indexes, so an
		// ancestor placed after its descendant is not found.
		for (int i = startIndex; i >= 0; i--) {
			if ((locatedMem[i].getDimId() + "0" + locatedMem[i].getId()).equals(memId)) {
				member = locatedMem[i];
				prntId = member.getParentId();
				if (prntId != -1) {
					parentId = member.getDimId() + "0" + prntId + "";
					ancesList.add(parentId);
				}
				currentIndex = i;
				break;
			}
		}
		if (parentId.equals(lastChildId) || parentId.equals(ROOT_ID))
			return;
		else
			loadAncestors(parentId, currentIndex, lastChildId, locatedMem);
	}

	/**
	 * Ids are compared as text, so the combined form must match exactly what loadAncestors stored.
	 */
	private boolean isAncestor(String memId) {
		return ancesList.contains(memId);

	}

	/**
	 * Returns the pooled buffer and list and nulls the fields, so a second call does nothing;
	 * serializing after dispose would reach the nulled fields.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (builder != null) {
			StringBufferCache.releaseBuffer(builder);
			builder = null;
		}
		if(ancesList!= null)
		{
		   ArrayListCache.releaseList(ancesList);
		   ancesList = null;
		}
	}
}
