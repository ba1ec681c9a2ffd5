package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The common implementation for {@code IMember}.
 */
public class CMMember extends CHashMap<Object, Object> implements IMember, Comparable<Object> {

	static final long serialVersionUID = -2353026702604294275L;

	/** The key for the ID. */
	public static final Integer ID_KEY = new Integer(1);

	/** The key for the parent ID. */
	public static final Integer PARENT_ID_KEY = new Integer(2);

	/** The key for the object library ID. */
	public static final Integer LIB_ID_KEY = new Integer(3);

	/** The key for the name. */
	public static final Integer NAME_KEY = new Integer(4);

	/** The key for the dimension ID. */
	public static final Integer DIM_ID_KEY = new Integer(5);

	/** The key for the alias. */
	public static final Integer ALIAS_KEY = new Integer(6);

	/** The key for the display text. */
	public static final Integer DISPLAY_TXT_KEY = new Integer(7);

	/** The key for the smartlist value. */
	public static final Integer VALUE_KEY = new Integer(8);

	/** The key for depth. */
	public static final Integer DEPTH_KEY = new Integer(9);

	/** The key for the provider specific unique member name. */
	public static final Integer UNIQ_NAME_KEY = new Integer(10);

	/** The key for the number of children. */
	public static final Integer CHILD_COUNT_KEY = new Integer(11);

	/** The key for the parent dimension name. */
	public static final Integer DIM_NAME_KEY = new Integer(12);

	/** The key for the parent name. */
	public static final Integer PARENT_NAME_KEY = new Integer(13);

	/** The key for isFormula. */
	public static final Integer IS_FORMULA_KEY = new Integer(14);

	/** The key for the UDAs. */
	public static final Integer UDAS_KEY = new Integer(15);

	/** The key for the number of descendants. */
	public static final Integer DESCENDANT_COUNT_KEY = new Integer(16);

	/** The key for the storage option. */
	public static final Integer STORAGE_KEY = new Integer(17);
	
	/**
	 * The key for the unique name alias. A null or empty alias is never stored; setUniqueNameAlias
	 * removes the entry instead.
	 */
	public static final Integer UNIQ_NAME_ALIAS_KEY = new Integer(18);

	/** The parent object. */
	protected Object parent;

	/** The members of this member. */
	protected CMMembers members = null;

	/** The <code>IProvider</code> object. */
	protected IProvider provider = null;

	/** Creates <code>CMMember</code>. */
	public CMMember() {
	}

	/**
	 * Creates <code>CMMember</code>.
	 * @param parent The parent object, e.g., {@code IDimension} or {@code IMember}.
	 */
	public CMMember(Object parent) {
		this(parent, null);
	}

	/**
	 * Creates <code>CMMember</code>.
	 * @param parent The parent object, e.g., {@code IDimension} or {@code IMember}.
	 * @param cachedMember The cached {@code IMember} object.
	 */
	public CMMember(Object parent, IMember cachedMember) {
		this.parent = parent;

		// Only null, IDimension or IMember parents are accepted, because every inherited attribute
		// below (parent ID, dimension, provider, names) walks the parent chain through these two
		// types alone.
		if (this.parent != null && !(this.parent instanceof IDimension) && !(this.parent instanceof IMember)) {
			throw new IllegalArgumentException();
		}

		// Copies every attribute of the cached member. Children are copied only if the cached
		// member has already loaded them. Each child becomes a new CMMember parented to this one,
		// so the copy repeats down every loaded level.
		if (cachedMember != null) {
			Util.copyMap(cachedMember, this);
			if (cachedMember.isMembersInitialized()) {
				// A failure while copying children is ignored. The copied attributes stay, and
				// children not installed are fetched from the provider on first access.
				try {
					this.members = new CMMembers(this);
					this.members.setMembers(cachedMember.getMembers());
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * Returns a hashcode value for this member.
	 * @return The hashcode value for this member.
	 */
	public int hashCode() {
		// Uses only the ID and the lower-cased name, so members that equals treats as equal (name
		// ignoring case, whatever the parent) share a hash code. ID and name default to empty
		// strings when unset.
		int result = getId().hashCode();
		result = result * 31 + getName().toLowerCase().hashCode();
		return result;
	}

	/**
	 * Returns if the specified object is equal to this member. All of ID, name, and parent ID attributes are
	 * checked. The name is compared in a case insensitive manner.  
	 * @param o The <code>IMember</code> object.
	 * @return {@code true} if all of the above checks are true.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof CMMember)) {
			return false;
		}

		CMMember mbr = (CMMember) o;
		// The parent ID here is the effective one from getParentId, so a member without a stored
		// parent ID is compared by its parent's ID.
		return Util.compare(getId(), mbr.getId(), false) &&
		       Util.compare(getName(), mbr.getName(), true) &&
		       getParentId() == mbr.getParentId();
	}

	/**
	 * Compares this object with the specified object.
	 * @param o The object to be compared.
	 * @return {@code 0}, if both objects are equal. Negative or positive value, depending on whether this object is less than or 
	 * greater than the specified object.
	 */
	public int compareTo(Object o) {
		// Any object that is not a CMMember sorts after this one.
		if (!(o instanceof CMMember)) {
			return -1;
		}

		CMMember mbr = (CMMember) o;
		
		// Orders by ID ignoring case, then parent ID, then name ignoring case.
		int result = getId().compareToIgnoreCase(mbr.getId());
		if (result != 0) {
			return result;
		}
		
		result = getParentId() - mbr.getParentId();
		if (result != 0) {
			return result;
		}

		result = getName().compareToIgnoreCase(mbr.getName());
		return result;
	}

	/**
	 * Returns the parent object.
	 * @return The parent object.
	 */
	public Object getParent() {
		return this.parent;
	}

	/**
	 * Sets the parent object.
	 * @param parent The parent object.
	 */
	public void setParent(Object parent) {
		this.parent = parent;
	}

	/**
	 * Returns the ID of the member.
	 * @return The ID of the member.
	 */
	public String getId() {
		return super.getString(ID_KEY, "");
	}

	/**
	 * Returns the numeric ID of the member.
	 * @return The numeric ID of the member.
	 */
	public long getNumericId() {
		// Empty or non-numeric IDs give -1, e.g. "42" gives 42, but "" and "A42" both give -1.
		try {
			String id = getId();
			if (id.length() > 0) {
				return Long.parseLong(id);
			} else {
				return -1;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Sets the ID of the member.
	 * @param id The ID of the member.
	 */
	public void setId(String id) {
		super.put(ID_KEY, id);
	}

	/**
	 * Returns the name of the member.
	 * @return The name of the member.
	 */
	public String getName() {
		return super.getString(NAME_KEY, "");
	}

	/**
	 * Sets the name of the member.
	 * @param name The name of the member.
	 */
	public void setName(String name) {
		super.put(NAME_KEY, name);
	}
	
	/**
	 * Sets the provider specific unique member name.
	 * @param name The provider specific unique member name.
	 */
	public void setUniqueName(String name) {
		super.put(UNIQ_NAME_KEY, name);
	}

	/**
	 * Returns the provider specific unique member name. If the unique name is not available,
	 * the member name (issues the call to {@link #getName()}) is returned.
	 * @return The provider specific unique member name.
	 */
	public String getUniqueName() {
		// The name is looked up as the default even when a unique name is stored.
		String name = super.getString(UNIQ_NAME_KEY, getName());
		return name;
	}

	/**
	 * Returns the string representation of this member.
	 * @return The string representation of this member.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Returns the object library ID.
	 * @return The object library ID.
	 */
	public int getLibId() {
		return super.getInteger(LIB_ID_KEY, -1);
	}

	/**
	 * Sets the object library ID.
	 * @param libId The object library ID.
	 */
	public void setLibId(int libId) {
		super.put(LIB_ID_KEY, new Integer(libId));
	}

	/**
	 * Returns the parent ID of the member.
	 * @return The parent ID of the member.
	 */
	public int getParentId() {
		// A stored -1 counts as unset. The ID is then taken from the parent: a dimension's ID, or
		// a parent member's numeric ID cast to int, which keeps only its low 32 bits. Without such
		// a parent, -1 is returned.
		int id = super.getInteger(PARENT_ID_KEY, -1);
		if ( id == -1 ) {
			if ( parent instanceof IDimension )
				return ((IDimension)parent).getDimensionID();
			else if ( parent instanceof IMember )
				return (int)((IMember)parent).getNumericId();
		}
		return id;
	}

	/**
	 * Sets the parent ID of the member.
	 * @param parentId The parent ID of the member.
	 */
	public void setParentId(int parentId) {
		super.put(PARENT_ID_KEY, new Integer(parentId));
	}

	/**
	 * Returns the application ID. 
	 * @return The application ID.
	 */
	public int getApplicationID() {
		// Walks upward: members go to their parent, dimensions and databases to their application,
		// stopping at the first IApplication. Returns -1 if the chain ends or reaches any other
		// type.
		Object p = this.parent;
		while (p != null) {
			if (p instanceof IMember) {
				p = ((IMember) p).getParent();
			} else if (p instanceof IDimension) {
				p = ((IDimension) p).getApplication();
			} else if (p instanceof IDatabase) {
				p = ((IDatabase) p).getApplication();
			} else if (p instanceof IApplication) {
				return ((IApplication) p).getApplicationID();
			} else {
				break;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the dimension ID of the member.
	 * @return The dimension ID of the member.
	 */
	public int getDimensionId() {
		// A stored -1 counts as unset. The ID is then inherited from the parent dimension,
		// recursing through parent members.
		int id = super.getInteger(DIM_ID_KEY, -1);
		if ( id == -1 ) {
			if ( parent instanceof IDimension )
				return ((IDimension)parent).getDimensionID();
			else if ( parent instanceof IMember )
				return ((IMember)parent).getDimensionId();
		}
		return id;
	}

	/**
	 * Sets the dimension ID of the member.
	 * @param dimensionId The dimension ID of the member.
	 */
	public void setDimensionId(int dimensionId) {
		if (dimensionId == -1) {
			super.put(DIM_ID_KEY, new Integer(dimensionId));
		} else {
			super.put(DIM_ID_KEY, new Integer(dimensionId));
		}
	}

	/**
	 * Returns the alias of the member.
	 * @return The alias of the member.
	 */
	public String getAlias() {
		return super.getString(ALIAS_KEY, "");
	}

	/**
	 * Sets the alias of the member.
	 * @param alias The alias of the member.
	 */
	public void setAlias(String alias) {
		super.put(ALIAS_KEY, alias);
	}

	/**
	 * Returns the display text of the member.
	 * @return The display text of the member.
	 */
	public String getDisplayText() {
		return super.getString(DISPLAY_TXT_KEY, "");
	}

	/**
	 * Sets the display text of the member.
	 * @param displayText The display text of the member.
	 */
	public void setDisplayText(String displayText) {
		super.put(DISPLAY_TXT_KEY, displayText);
	}

	/**
	 * Returns the smart list value of the member.
	 * @return The smart list value of the member.
	 */
	public int getSmartListValue() {
		return super.getInteger(VALUE_KEY, -1);
	}

	/**
	 * Sets the smart list value of the member.
	 * @param smartListValue The smart list value of the member.
	 */
	public void setSmartListValue(int smartListValue) {
		super.put(VALUE_KEY, new Integer(smartListValue));
	}

	/**
	 * Returns the <code>IProvider</code> object.
	 * @return The <code>IProvider</code> object.
	 */
	public IProvider getProvider() {
		// An explicitly set provider wins. Otherwise it is inherited up the parent chain, and is
		// null without a parent.
		if (this.provider != null) {
			return this.provider;
		}

		if (parent instanceof IDimension) {
			return ((IDimension) parent).getProvider();
		} else if (parent instanceof IMember) {
			return ((IMember) parent).getProvider();
		}
		return null;
	}

	/**
	 * Sets the <code>IProvider</code> object.
	 * @param provider The <code>IProvider</code> object.
	 */
	public void setProvider(IProvider provider) {
		this.provider = provider;
	}

	/**
	 * Returns the parent <code>IDimension</code> object.
	 * @return The parent <code>IDimension</code> object.
	 */
	public IDimension getDimension() {
		if (parent instanceof IDimension) {
			return (IDimension) parent;
		} else if (parent instanceof IMember) {
			return ((IMember) parent).getDimension();
		}
		return null;
	}

	/**
	 * Sets the dimension name.
	 * @param name The dimension name.
	 */
	public void setDimensionName(String name) {
		super.put(DIM_NAME_KEY, name);
	}

	/**
	 * Returns the dimension name.
	 * @return The dimension name.
	 */
	public String getDimensionName() {
		// A stored name, even an empty one, is kept. Only a missing one is inherited from the
		// parent dimension or parent member, and null is returned when neither exists.
		String name = super.getString(DIM_NAME_KEY, null);
		if (name == null) {
			if (parent instanceof IDimension) {
				return ((IDimension) parent).getName();
			} else if (parent instanceof IMember) {
				return ((IMember) parent).getDimensionName();
			}
		}
		return name;
	}

	/**
	 * Sets the parent name.
	 * @param name The parent name.
	 */
	public void setParentName(String name) {
		super.put(PARENT_NAME_KEY, name);
	}

	/**
	 * Returns the parent name.
	 * @return The parent name.
	 */
	public String getParentName() {
		// For a top-level member, the parent name is the dimension's name.
		String name = super.getString(PARENT_NAME_KEY, null);
		if (name == null) {
			if (parent instanceof IDimension) {
				return ((IDimension) parent).getName();
			} else if (parent instanceof IMember) {
				return ((IMember) parent).getName();
			}
		}
		return name;
	}

	/**
	 * Releases the resources held by this member object. Dereference other objects to allow garbage collection.
	 * Destroys all map entries and the members associated with this member.
	 */
	public void release() {
		// Releases the whole child tree and clears all attributes, so getters return their
		// defaults afterwards. The provider field is kept.
		if (this.members != null) {
			this.members.release();
			this.members = null;
		}

		this.parent = null;
		super.clear();
	}

	/**
	 * Returns the member depth.
	 * @return The member depth.
	 */
	public int getDepth() {
		return super.getInteger(DEPTH_KEY, -1);
	}

	/**
	 * Sets the member depth.
	 * @param depth The member depth.
	 */
	public void setDepth(int depth) {
		super.put(DEPTH_KEY, new Integer(depth));
	}

	/**
	 * Returns the number of children.
	 * @return The number of children.
	 */
	public int getChildrenCount() {
		return super.getInteger(CHILD_COUNT_KEY, -1);
	}

	/**
	 * Sets the number of children.
	 * @param count the number of children.
	 */
	public void setChildrenCount(int count) {
		super.put(CHILD_COUNT_KEY, new Integer(count));
	}

	/**
	 * Returns the number of descendants.
	 * @return The number of descendants.
	 */
	public int getDescendantCount() {
		return super.getInteger(DESCENDANT_COUNT_KEY, -1);
	}

	/**
	 * Sets the number of descendants.
	 * @param count The number of descendants.
	 */
	public void setDescendantCount(int count) {
		super.put(DESCENDANT_COUNT_KEY, new Integer(count));
	}

	/**
	 * Returns if the member is initialized for children.
	 * @return {@code true} if the member is initialized for children.
	 */
	public boolean isMembersInitialized() {
		return this.members != null && this.members.isMembersInitialized();
	}

	/**
	 * Sets if the member is a formula member.
	 * @param isFormula {@code true} if the member is a formula member.
	 */
	public void setIsFormula(boolean isFormula) {
		super.put(IS_FORMULA_KEY, isFormula ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Returns if the member is a formula member.
	 * @return {@code true} if the member is a formula member.
	 */
	public boolean isFormula() {
		return super.getBoolean(IS_FORMULA_KEY, false);
	}

	/**
	 * Returns the children of the member.
	 * @return The children of the member.
	 * @throws Exception The exception.
	 */
	public IMember[] getMembers() throws Exception {
		// A child count of exactly 0, or a numeric ID of 0 or less (which includes an empty or
		// non-numeric ID), returns no children without asking the provider. An unknown count (-1)
		// still loads.
		if (getChildrenCount() == 0 || getNumericId() <= 0) {
			return IMember.EMPTY_ARRAY;
		}

		if (this.members == null) {
			this.members = new CMMembers(this);
		}
		return this.members.getMembers();
	}

	/**
	 * Returns the descendants of the member.
	 * @return The descendants of the member.
	 * @throws Exception The exception.
	 */
	public IMember[] getDescendants(int maxCount) throws Exception {
		// An UnsupportedOperationException while creating the child holder is ignored; getMembers
		// below creates it again if needed.
		try {
			if (this.members == null) {
				this.members = new CMMembers(this);
			}
		} catch (UnsupportedOperationException e) {
		}

		// The list is cleared in the finally block only after toArray has copied it, so the
		// returned array is unaffected.
		List<Object> list = CMDimension.getControlledList(maxCount);
		try {
			CMDimension.processDescendants(list, getMembers());
			return list.toArray(new IMember[list.size()]);
		} finally {
			list.clear();
		}
	}

	/**
	 * Sets the member children. An array of child members.
	 * @param members The member children.
	 */
	public void setMembers(IMember[] members) {
		// A null array is ignored and the current children are kept. The given members are
		// re-parented to this member, but the stored children are new copies made by
		// CMMembers.setMembers. That call also marks them loaded, so no provider fetch follows.
		if (members != null) {
			if (this.members == null) {
				this.members = new CMMembers(this);
			}

			for (int i = 0; i < members.length; i++) {
				members[i].setParent(this);
			}
			this.members.setMembers(members);
		}
	}

	/**
	 * Returns the child <code>IMember</code> object given the name of the child member.
	 * @param name The name of the child member.
	 * @return The <code>IMember</code> object.
	 * @throws Exception The exception.
	 */
	public IMember findMember(String name) throws Exception {
		// Unlike getMembers, this does not check the child count or ID first, so it may load
		// children from the provider.
		if (this.members == null) {
			this.members = new CMMembers(this);
		}
		return this.members.findMember(name);
	}

	/**
	 * Refreshes the member.
	 * @throws Exception The exception.
	 */
	public void refresh() throws Exception {
		// Only reloads children that are already loaded; it never triggers a first load.
		if (this.members != null && this.members.isMembersInitialized()) {
			this.members.refreshMembers(true);
		}
	}
	
	/**
	 * Releases the member children immediately.
	 */
	public void releaseMembers() {
		// The next getMembers or findMember call fetches the children again.
		if (this.members != null) {
			this.members.release();
		}
		this.members = null;
	}

	/**
	 * Sets the UDAs of the member.
	 * @param udas The UDAs of the member.
	 */
	public void setUDAs(UDA[] udas) {
		super.put(UDAS_KEY, udas);
	}

	/**
	 * Returns the UDAs of the member.
	 * @return The UDAs of the member.
	 */
	public UDA[] getUDAs() {
		// Never returns null.
		UDA[] udas = (UDA[]) super.get(UDAS_KEY);
		if (udas == null) {
			return UDA.EMPTY_ARRAY;
		}
		return udas;
	}

    /**
     * Returns if this member is Dynamic Calc.
     *
     * @return {@code true} if this member is Dynamic Calc.
     */
    public boolean isDynamicCalc() {
        // Storage is kept under IDimension.STORAGE_KEY, the key that setStorage and
        // getStorageOption also use. The match ignores case, and an unset option gives false.
        String option = (String) super.get(IDimension.STORAGE_KEY);
        return "DynamicCalc".equalsIgnoreCase(option) || "DynamicCalcAndStore".equalsIgnoreCase(option);
    }
    
    /**
     * Returns if the member is a label-only member.
     * @return {@code true} if the member is a label-only member.
     */
    public boolean isLabelOnly() {
        String option = (String) super.get(IDimension.STORAGE_KEY);
        return "LabelOnly".equalsIgnoreCase(option);
    }
    
    /**
     * Sets the member storage option (e.g., DynamicCalc and etc.)
     * @param storageOption The member storage option.
     */
    public void setStorage(String storageOption) {
    	super.put(IDimension.STORAGE_KEY, storageOption);
    }

    /**
     * Returns the member storage option (e.g., DynamicCalc and etc.).
     * @return The member storage option.
     */
    public String getStorageOption() {
    	return (String)super.get(IDimension.STORAGE_KEY);
    }
    
	/**
	 * Returns the unique name alias.
	 * @return The unique name alias.
	 */
	public String getUniqueNameAlias() {
		// Null when unset. Unlike getUniqueName, this does not fall back to the name.
		return super.getString(UNIQ_NAME_ALIAS_KEY, null);
	}

	/**
	 * Sets the unique name alias. A {@code null} or empty alias removes it.
	 * @param alias The unique name alias.
	 * @see #getUniqueNameAlias()
	 * @see #setUniqueName(String)
	 */
	public void setUniqueNameAlias(String alias) {
		if (alias != null && !alias.isEmpty()) {
			super.put(UNIQ_NAME_ALIAS_KEY, alias);
		} else {
			super.remove(UNIQ_NAME_ALIAS_KEY);
		}
	}
	
	/**
	 * Creates a map of {@code IMember} objects keyed by name(s).
	 * @param members The array of {@code IMember} objects.
	 * @return The map.
	 */
	public static Map<String, IMember> createMap(IMember[] members) {
		// The map comes from CHashMapCache and goes back through CHashMapCache.releaseMap. Each
		// member is keyed by its name and, if non-empty, its alias. A later member with the same
		// key overwrites an earlier one. Null or empty input gives an empty map.
		CHashMap<String, IMember> map = CHashMapCache.getMap();
		if (!Util.isEmpty(members)) {
			String alias;
			for (IMember member : members) {
				map.put(member.getName(), member);
				if (!Util.isEmpty(alias = member.getAlias())) {
					map.put(alias, member);
				}
			}
		}
		return map;
	}
	
	/**
	 * Returns an array of member names that are not members of the given outline.
	 * @param outline The {@code IOutlineSource} object.
	 * @param mbrs The {@code IMember} objects of the outline.
	 * @param members The member names to be validated.
	 * @return An array of member names that are not members of the given outline. Null is not returned.
	 */
	public static String[] getInvalidMembers(IOutlineSource outline, IMember[] mbrs, String[] members) {
		// A name is valid if it matches any member name or alias. Invalid names keep their input
		// order and their duplicates.
		Map<String, IMember> map = createMap(mbrs);
		ArrayList<String> list = ArrayListCache.getArrayList();
		
		try {
			for (String member : members) {
				if (map.get(member) == null) {
					list.add(member);
				}
			}
			
			if (list.size() == 0) {
				return Util.EMPTY_STRINGS;
			}
			return list.toArray(new String[list.size()]);
		} finally {
			// Both pooled collections go back to their caches only after toArray has copied the
			// result.
			CHashMapCache.releaseMap(map);
			ArrayListCache.releaseList(list);
		}
	}
}
