/*
 * Turns request parameter maps into MemberInfo arrays for three member-selector operations:
 * listing the members under a clicked member or the dimension root, locating a member with its
 * siblings and ancestors, and searching members by a property value. Each JSON method calls its
 * array counterpart and serializes the result through a MemberJSON that is disposed in a finally
 * block. Request values may arrive as arrays, so get takes the first element, getText turns it
 * into a string and getInt parses it with a default. The instance keeps state between calls: the
 * last search value and dimension id, and the member just located. Failures are logged and give
 * MemberInfo.EMPTY_ARRAY.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * This class acts as a batch member select service facade
 * returning members in json format
 * 
 */
public class MemberSelectorHandler {
	
	/**
	 * Type codes passed to MemberInfo.setType: MEMBER for ordinary members and DIMENSION for the
	 * top member of a dimension.
	 */
	public static final int MEMBER=0;
	public static final int DIMENSION=4;
	public static final int PROPERTIES_LENGTH = 2;
	/**
	 * Joined between dimension id and member id to build composite ids, so dimension 3 and member
	 * 42 give "3042".
	 */
	private static final String ZERO = "0";
	
	/**
	 * Last search value and dimension id seen by findEssbaseMembers, shared by calls on this
	 * instance and compared before each lookup.
	 */
	private String searchValue = null;
	private int searchDimId = -1;
	/**
	 * Set by locateEssbaseMember and read right afterwards by locateEssbaseMemberJSON, so the JSON
	 * method depends on the call order.
	 */
	private MemberInfo curmember;
	
	private static final String TEXT = "text";
	private static final String PARENT_ID = "parentID";
	private static final String MEMBER_ID = "memberID";
	private static final String MEMBER_NAME = "memberName";
	private static final String MEMBER_UNQ_NAME = "memberUniqueName";
	private static final String SEARCH_PROPERTY = "searchProperty";
	private static final String PROPERTY_VALUE = "propertyValue";
	/**
	 * When searchProperty equals this, ignoring case, the property to search is read from
	 * propertyName instead.
	 */
	private static final String PROPERTY_TEXT = "Property";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String DIMENSION_ID = "dimensionID";
	private static final String NUM_ROWS = "numRows";
	
	/**
	 * The MemberJSON is disposed even if building or serializing the members throws.
	 */
	public String getChildrenMembersJSON(IDatabase database, Map<?, ?> reqParams) {
		String jsonStr = null;
		MemberJSON memberJSON = new MemberJSON();
		try{
			MemberInfo[] members = getChildrenMembers(database,reqParams);
			jsonStr = memberJSON.toString(members);
		} finally {
			memberJSON.dispose();
		}
		return jsonStr;
	}
	
	public MemberInfo[] getChildrenMembers(IDatabase database, Map<?, ?> reqParams) {
		MemberInfo[] memInfo = null;
		try{
			String clickedMember = getText(reqParams,TEXT);
			int dimensionID = getInt(get(reqParams,DIMENSION_ID),-1);
			int numRows = getInt(get(reqParams,NUM_ROWS),-1);
			IDimension dimension = database.findDimension(dimensionID);
			String dimName = dimension.getName();
			IMember [] mems=null;
			IMember member=null;
			// With no clicked member, the dimension root is returned alone in a one-element array;
			// otherwise the clicked member is given the dimension as parent before
			// database.getMembers is asked for its members.
			if(clickedMember==null){
				//first member get the dimension as the parent
				member = database.getMember(dimName, null);
				if(member != null) {
					mems = new IMember[]{member};
				}
			} else {
				member = database.getMember(dimName, clickedMember);
				if(member != null) {
					member.setParent(dimension);
					mems = database.getMembers(member);
				}
			}
			if(mems==null) mems = IMember.EMPTY_ARRAY;
			Object parent = null;
			String name = null;
			
			// A missing or unparsable numRows becomes -1 and returns every member; 10 requested
			// with 4 found gives 4; 0 gives an empty array.
			if(numRows < 0 || numRows > mems.length)
				numRows = mems.length;
			
			memInfo = new MemberInfo[numRows];
			for(int i=0;i<numRows;i++){
				member=mems[i];
				name=member.getName();
				MemberInfo mbrInfo = memInfo[i]= new MemberInfo(name,MEMBER,dimension);
				mbrInfo.setId(member.getId());
				mbrInfo.setUniqueName(member.getUniqueName());
				mbrInfo.setAlias(member.getAlias());
				parent=member.getParentName();
				mbrInfo.setChildrenCount(member.getChildrenCount());
				mbrInfo.setDescendantCount(member.getDescendantCount());
				mbrInfo.setDescription(member.getDisplayText());
				if (member.getParentId() != -1) {
					mbrInfo.setParentId(member.getParentId());
					mbrInfo.setType(MEMBER);
				} else {
					//no parent: treat as the dimension and use its own id as parent id
					mbrInfo.setParentId(getInt(member.getId(), -1));
					mbrInfo.setType(DIMENSION);
				}
				if(parent!=null) mbrInfo.setParent((String)parent);
				mbrInfo.setDepth(member.getDepth());
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			memInfo = MemberInfo.EMPTY_ARRAY;
		}
		return memInfo;
	}
	
	public String locateEssbaseMemberJSON(IDatabase database, Map<?, ?> reqParams) {
		String jsonStr = "";
		MemberInfo[] mi = locateEssbaseMember(database, reqParams);
		if (mi != null){
			int dimId = curmember.getDimId();
			int memId = getInt(curmember.getId(),-1);
			// prntId falls back to the member's own id when no parentID was sent or it did not
			// parse, because getInt then returned -1.
			int prntId = curmember.getParentId()==-1 ? memId : curmember.getParentId();
			MemberJSON memJSON = new MemberJSON();
			try {
				jsonStr = memJSON.getLocateMemberJSONString(memId,prntId,dimId,mi);
			} finally {
				memJSON.dispose();
			}
		}
		return jsonStr;
	}
	
	public MemberInfo[] locateEssbaseMember(IDatabase database, Map<?, ?> reqParams) {
		IDimension dimension = null;
		try {
			int dimensionID = getInt(get(reqParams,DIMENSION_ID),-1);
			String parentID = getText(reqParams,PARENT_ID);
			String memberID	= getText(reqParams,MEMBER_ID);
			// curmember is replaced before the lookup so that locateEssbaseMemberJSON can read it
			// afterwards.
			curmember = new MemberInfo(getText(reqParams,MEMBER_NAME),memberID);

			curmember.setParentId(getInt(parentID,-1));
			curmember.setDimId(dimensionID);
			curmember.setUniqueName(getText(reqParams,MEMBER_UNQ_NAME));
			dimension = database.findDimension(dimensionID);
			return findEssMemSiblAnces(database, dimension, curmember);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			return MemberInfo.EMPTY_ARRAY;
		}
	}
	
	public String findEssbaseMembersJSON(IDatabase database, Map<?, ?> reqParams) {
		String jsonStr = null;
		MemberJSON memberJSON = new MemberJSON();
		try {
			MemberInfo[] memResult = findEssbaseMembers(database, reqParams);
			jsonStr = memberJSON.getSearchMembersJSONString(memResult);
		} finally {
			memberJSON.dispose();
		}
		return jsonStr;
	}
	
	public MemberInfo[] findEssbaseMembers(IDatabase database, Map<?, ?> reqParams) {
		try {
			IDimension dimension = null;
			IMember[] mems = IMember.EMPTY_ARRAY;
			MemberInfo[] searchResultMemInfo = null;
			
			String searchCriteria = getText(reqParams,SEARCH_PROPERTY);
			String searchValue = getText(reqParams,PROPERTY_VALUE);
			int dimensionID = getInt(get(reqParams,DIMENSION_ID),-1);
			
			if(PROPERTY_TEXT.equalsIgnoreCase(searchCriteria))
				searchCriteria=getText(reqParams,PROPERTY_NAME);
			
			//only call api if its different from what was cached
			if (searchValue != null && (!searchValue.equals(this.searchValue) || dimensionID != searchDimId)) {
						this.searchValue = searchValue;
						try {
							dimension = database.findDimension(dimensionID);
							IEssbaseApplication essApp = database.getApplication().getInterface(IEssbaseApplication.class);
							mems = essApp.getMembersLike(database, dimension, searchCriteria, searchValue);
						} catch (Throwable t) {
							GenericLogger.logStackTrace(t);
							return MemberInfo.EMPTY_ARRAY;
						}
			}
			
			searchResultMemInfo = new MemberInfo[mems.length];
			IMember  member = null;
			Object parent = null;
			String name = null;
			String memId = null;
			
			for (int i=0; i < mems.length; i++){
				member = mems[i];
				// Composite id: dimension 3 and member id 42 give "3042".
				memId = member.getDimensionId()+ ZERO + member.getId();
				name = member.getName();				
				MemberInfo mbrInfo = searchResultMemInfo[i]=new MemberInfo(name,MEMBER,dimension);
				mbrInfo.setId(memId);
				mbrInfo.setUniqueName(member.getUniqueName());
				parent = member.getParentName();
				mbrInfo.setChildrenCount(member.getChildrenCount());				
				int parentId;
				// The parent id falls back to the member's own id and is then prefixed the same
				// way, so parent 7 in dimension 3 gives 307; a non-numeric own id yields -1,
				// "30-1" fails to parse, and the parent id becomes -1.
				if (member.getParentId() == -1)
					parentId = getInt(member.getId(), -1);
				else
					parentId = member.getParentId();
				mbrInfo.setParentId(getInt(member.getDimensionId()+ ZERO + parentId,-1));
				if (parent != null) mbrInfo.setParent((String)parent);
				mbrInfo.setDepth(member.getDepth());
				mbrInfo.setType(MEMBER);
				mbrInfo.setDescription(member.getDisplayText());
				mbrInfo.setDescendantCount(member.getDescendantCount());
				mbrInfo.setAlias(member.getAlias());
			}  //end for			
		    return searchResultMemInfo;
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			return MemberInfo.EMPTY_ARRAY;
		}
	}
	
	/**
	 * Loads siblings and ancestors by unique name through IEssbaseApplication. Unlike the other
	 * mappers, the parent id is copied unchanged, and the member whose name equals the dimension
	 * name is typed DIMENSION.
	 */
	private MemberInfo[] findEssMemSiblAnces(IDatabase database, IDimension dimension, MemberInfo memInfo){
		IMember[] members = null;
		
		try {
			IEssbaseApplication essApp = database.getApplication().getInterface(IEssbaseApplication.class);
			members = essApp.getMembersSiblAnces(database,dimension, memInfo.getUniqueName());
		} catch(Throwable t) {
			GenericLogger.logStackTrace(t);
			return MemberInfo.EMPTY_ARRAY;
		}
		
		String dimName = dimension.getName();
		IMember member=null;
		Object parent = null;
		MemberInfo info;
		MemberInfo[] siblAncesMemInfo = null;
		String name = null;
		siblAncesMemInfo = new MemberInfo[members.length];
		for(int i=0;i<members.length;i++){
			member=members[i];
			name=member.getName();
			siblAncesMemInfo[i] = info = new MemberInfo(name,MEMBER,dimension);
			info.setId(member.getId());
			info.setUniqueName(member.getUniqueName());
			info.setDescription(member.getDisplayText());
			info.setDescendantCount(member.getDescendantCount());
			parent=member.getParentName();
			info.setChildrenCount(member.getChildrenCount());
			info.setParentId(member.getParentId());
			if(parent!=null) {
				info.setParent((String)parent);
			}
			info.setDepth(member.getDepth());
			if(name.equals(dimName)){
				info.setType(DIMENSION);
			} else {
				info.setType(MEMBER);
			}
			info.setAlias(member.getAlias());
		}
		return siblAncesMemInfo;
	}
	
	/**
	 * Parses value.toString(); null or unparsable input gives the default, so "12" gives 12 while
	 * " 12" or "abc" give the default because parseInt does not trim.
	 */
	private int getInt(Object value, int defaultValue){
		if(value==null) 
			return defaultValue;
		try{
			return Integer.parseInt(value.toString());
		} catch (NumberFormatException nfe){
			return defaultValue;
		}
	}
	
	private String getText(Map<?, ?> map, String key){
		Object o = get(map,key);
		if(o!=null){
			return o.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * A request map may hold an array for each key, and only its first element is used. An empty
	 * array makes Array.get throw ArrayIndexOutOfBoundsException, which every public caller
	 * catches and turns into an empty result.
	 */
	private Object get(Map<?, ?> map, String key){
		 Object o = map.get(key);
         if(o==null) return o;
         if(!o.getClass().isArray()) return o;
         return  Array.get(o,0);		
	}	
}
