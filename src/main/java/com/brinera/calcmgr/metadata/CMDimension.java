/*
 * Holds one dimension's attributes as entries in the map it extends, keyed by IDimension
 * constants, with typed getters that fall back to defaults when a key is unset. The owning
 * application and the optional plan type decide which provider is used, whether toString shows the
 * name or the alias, how HFM abbreviations are derived, and where associated dimensions are looked
 * up. Members live in a CMMembers holder bound to this dimension. The copy constructor takes the
 * attributes and any already-loaded members from a cached dimension. Descendant listing walks
 * members depth-first into a size-capped list.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * com.brinera.calcmgr.metadata.CMDimension
 *
 * Category: public
 */
public class CMDimension extends CHashMap<Object, Object> implements Comparable<Object>, IDimension {

    static final long serialVersionUID = 1558537550846030906L;

    /* Internal structures for holding dimension details from provider plugin */
    protected CMMembers members = null;
    /**
     * Owning application, or null when built without a parent. When a plan type is set this is the
     * plan type's application, so the application-kind checks in toString, getAbrrevation and
     * isCustom still apply.
     */
    protected IApplication application = null;

    /**
     * Owning database. When set, it takes precedence over the application for provider and
     * dimension lookups.
     */
    protected IDatabase planType = null;

    /**
     * Public constructor
     */
    public CMDimension() {
        // The holder is given this dimension so members can refer back to their owner.
        members = new CMMembers(this);
    }

    /**
     * Public constructor
     * @param name
     */
    public CMDimension(final String name) {
        members = new CMMembers(this);
        setName(name);
    }

    /**
     * Copy constructor, used to create dimension objects from copying another IDimension object
     * @param parent
     * @param cachedDimension
     */
    public CMDimension(final Object parent, final IDimension cachedDimension) {
        members = new CMMembers(this);
        // The parent may be an application, a database or null. Any other object type throws
        // IllegalArgumentException before anything is copied.
        if (parent instanceof IApplication) {
            application = (IApplication) parent;
        } else if (parent instanceof IDatabase) {
            planType = (IDatabase) parent;
            // A plan-type parent also supplies the application, so both links are set.
            application = planType.getApplication();
        } else if (parent != null) {
            throw new IllegalArgumentException();
        }

        members = new CMMembers(this);

        if (cachedDimension != null) {
            // Util.copyMap fills this map from the cached dimension, which carries over its stored
            // attributes such as name, ID and class.
            Util.copyMap(cachedDimension, this);

            // Only members the cached dimension has already loaded are carried over, so copying
            // does not start a load. Any failure here is ignored, and the copy keeps just its
            // attributes.
            if (cachedDimension.isMembersInitialized()) {
                try {
                    members.setMembers(cachedDimension.getMembers());
                } catch (final Throwable t) {
                }
            }
        }
    }

    /** @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        // A positive ID is used as the hash. Otherwise the upper-cased display string is hashed,
        // for example ID -1 with name "Account" hashes "ACCOUNT". Equal objects share an ID, so
        // both take the same branch.
        if (getDimensionID() > 0) {
            return getDimensionID();
        }

        return (toString().toUpperCase().hashCode());
    }

    /** @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (! (o instanceof CMDimension)) {
            return false;
        }

        final CMDimension dim = (CMDimension) o;

        // Both the ID and the display string must match, ignoring case. Because toString may
        // return the alias, two dimensions with the same name but different aliases are unequal
        // outside Planning and Essbase.
        return ((getDimensionID() == dim.getDimensionID()) && toString().equalsIgnoreCase(dim.toString()));
    }

    /** @see java.lang.Comparable#compareTo(java.lang.Object) */
    @Override
    public int compareTo(final Object o) {
        if (o == this) {
            return 0;
        }

        if (! (o instanceof CMDimension)) {
            // Anything that is not a CMDimension sorts after this one.
            return -1;
        }

        final CMDimension dim = (CMDimension) o;
        // Ordering is by ID first, for example IDs 3 and 7 give -4, so 3 sorts first.
        final int result = getDimensionID() - dim.getDimensionID();
        if (result != 0) {
            return result;
        }

        // Equal IDs, including two unset -1 values, fall back to the display string, ignoring
        // case.
        return toString().compareToIgnoreCase(dim.toString());
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getAbrrevation() */
    @Override
    public String getAbrrevation() {
        // A stored abbreviation, set explicitly or cached by an earlier call, is returned as is.
        String abr = super.getString(ABR_KEY, null);
        if (abr != null) {
            return abr;
        }

        // For HFM the symbol is looked up by the lower-cased dimension class. A class missing from
        // the map falls back to the double-quoted name followed by "#".
        if ((application != null) && application.isHFM()) {
            abr = IHFMApplication.dimensionSymbolMap.get(getDimensionClass().toLowerCase());
            if (abr == null) {
                abr = Util.dQuoteString(getName()) + "#";
            }

            // The derived value is cached under ABR_KEY, so later calls return it from the first
            // check.
            super.put(ABR_KEY, abr);
            return abr;
        }

        // Outside HFM an unset abbreviation yields an empty string, which is not cached.
        return "";
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setAbrrevation(java.lang.String) */
    @Override
    public void setAbrrevation(final String abr) {
        super.put(ABR_KEY, abr);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getDimensionID() */
    @Override
    public int getDimensionID() {
        // Returns -1 when unset. hashCode treats only positive IDs as real ones.
        return super.getInteger(ID_KEY, -1);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setDimensionID(int) */
    @Override
    public void setDimensionID(final int id) {
        super.put(ID_KEY, Integer.valueOf(id));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getLibraryID() */
    @Override
    public int getLibraryID() {
        return super.getInteger(LIBID_KEY, -1);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setLibraryID(int) */
    @Override
    public void setLibraryID(final int libId) {
        super.put(LIBID_KEY, Integer.valueOf(libId));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getName() */
    @Override
    public String getName() {
        return super.getString(NAME_KEY, "");
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setName(java.lang.String) */
    @Override
    public void setName(final String name) {
        super.put(NAME_KEY, name);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getOrigName() */
    @Override
    public String getOrigName() {
        // Falls back to the current name until an original name is stored.
        return super.getString(ORIGNAME_KEY, getName());
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setOrigName(java.lang.String) */
    @Override
    public void setOrigName(final String name) {
        super.put(ORIGNAME_KEY, name);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getDimensionClass() */
    @Override
    public String getDimensionClass() {
        return super.getString(DIM_CLASS_KEY, "");
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setDimensionClass(java.lang.String) */
    @Override
    public void setDimensionClass(final String dimClass) {
        super.put(DIM_CLASS_KEY, dimClass);
    }

    /** @see java.lang.Object#toString() */
    @Override
    public String toString() {
        // Planning and Essbase always display the name. Other applications, or no application,
        // prefer the alias.
        if ((application != null) && (application.isPlanning() || application.isEssbase())) {
            return getName();
        }

        final String alias = getAlias();
        // getAlias already returns the name when no alias is stored, so this branch catches an
        // alias stored as empty.
        if (Util.isEmpty(alias)) {
            return getName();
        }

        return alias;
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isType(java.lang.String) */
    @Override
    public boolean isType(final String type) {
        return Util.compare(getDimensionClass(), type, true);
    }
    
    /** @see com.brinera.calcmgr.metadata.IDimension#isAttributeDimension() */
    @Override
    public boolean isAttributeDimension() {
    	// getAssociatedAttributeDimensions uses this check to filter associated dimensions.
    	return Util.compare(getDimensionClass(), "attribute", true);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getInternalName() */
    @Override
    public String getInternalName() {
        return super.getString(INT_NAME_KEY, "");
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setInternalName(java.lang.String) */
    @Override
    public void setInternalName(final String internalName) {
        super.put(INT_NAME_KEY, internalName);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getDensity() */
    @Override
    public int getDensity() {
        // Returns 0 when unset. isDense accepts only 1 and isSparse only 2, so an unset density is
        // neither.
        return super.getInteger(DENSITY_KEY, 0);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setDensity(int) */
    @Override
    public void setDensity(final int density) {
        super.put(DENSITY_KEY, Integer.valueOf(density));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getOrderIndex() */
    @Override
    public int getOrderIndex() {
        // Returns -1 when no order index is stored.
        return super.getInteger(ORDER_INDEX_KEY, -1);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setOrderIndex(int) */
    @Override
    public void setOrderIndex(final int order) {
        super.put(ORDER_INDEX_KEY, Integer.valueOf(order));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isSmartList() */
    @Override
    public boolean isSmartList() {
        return Util.compare(getDimensionClass(), "SmartList", true);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getPerfIndex() */
    @Override
    public int getPerfIndex() {
        // Returns -1 when no performance index is stored.
        return super.getInteger(PERF_INDEX_KEY, -1);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setPerfIndex(int) */
    @Override
    public void setPerfIndex(final int perfIndex) {
        super.put(PERF_INDEX_KEY, Integer.valueOf(perfIndex));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isExcluded() */
    @Override
    public boolean isExcluded() {
        return super.getBoolean(EXCLUDED_KEY, false);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setExcluded(boolean) */
    @Override
    public void setExcluded(final boolean excluded) {
        super.put(EXCLUDED_KEY, excluded ? Boolean.TRUE : Boolean.FALSE);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getAlias() */
    @Override
    public String getAlias() {
        // Defaults to the name, so callers always get a non-empty label when a name is set.
        return super.getString(ALIAS_KEY, getName());
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setAlias(java.lang.String) */
    @Override
    public void setAlias(final String name) {
        super.put(ALIAS_KEY, name);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isDense() */
    @Override
    public boolean isDense() {
        return getDensity() == 1;
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isSparse() */
    @Override
    public boolean isSparse() {
        return getDensity() == 2;
    }

    /**  @see com.brinera.calcmgr.metadata.IDimension#getAssociatedDims() */
    @Override
    public String[] getAssociatedDims() {
        // The stored value must be a String[]. When nothing is stored, the shared empty array is
        // returned.
        return (String[]) super.get(ASSOC_DIMS_KEY, Util.EMPTY_STRINGS);
    }

    /**  @see com.brinera.calcmgr.metadata.IDimension#setAssociatedDims(java.lang.String[]) */
    @Override
    public void setAssociatedDims(final String[] associatedDims) {
        super.put(ASSOC_DIMS_KEY, associatedDims);
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#getApplicationID()
     */
    @Override
    public int getApplicationID() {
        return super.getInteger(APPID_KEY, -1);
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#setApplicationID(int)
     */
    @Override
    public void setApplicationID(final int id) {
        super.put(APPID_KEY, Integer.valueOf(id));
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getApplication() */
    @Override
    public IApplication getApplication() {
        return application;
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getPlanType() */
    @Override
    public IDatabase getPlanType() {
        return planType;
    }

    /**
     * Sets the owning application
     * @param application
     */
    public void setApplication(final IApplication application) {
        this.application = application;
    }

    /**
     * Sets the owning plan type and takes the application from it
     * @param planType
     */
    public void setPlanType(final IDatabase planType) {
        this.planType = planType;
        // planType must be non-null. The application is always replaced by the plan type's own
        // application.
        this.application = planType.getApplication();
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isMembersInitialized() */
    @Override
    public boolean isMembersInitialized() {
        return members.isMembersInitialized();
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getMembers() */
    @Override
    public IMember[] getMembers() throws Exception {
        return (members.getMembers());
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#getDescendants(int)
     */
    @Override
    public IMember[] getDescendants(final int maxCount) throws Exception {
        // maxCount caps the result. A negative value means no limit.
        final List<Object> list = getControlledList(maxCount);
        try {
            // Planning plan types ask the provider for the dimension's descendants by name and ID.
            // Other cases walk the member tree held by this dimension.
            if ((getPlanType() != null) && getPlanType().isPlanning()) {
                processDescendants(list, getPlanType().getProvider().getDescendants(this, getName(), String.valueOf(getDimensionID()), -1));
            } else {
                processDescendants(list, getMembers());
            }

            // The capped list is copied into an array before the finally block clears it.
            return list.toArray(new IMember[list.size()]);
        } finally {
            list.clear();
        }
    }

    /**
     * Recursively process the members, finding descendants of each member until maxCount limit (if non-negative) is reached.
     * @param list
     * @param members
     * @return true if limit not reached
     * @throws Exception
     */
    static boolean processDescendants(final List<Object> list, final IMember[] members) throws Exception {
        // The walk is pre-order: each member is added before its children, and the first refused
        // add stops the whole walk. Example: maxCount 2 and tree A(B, C) gives [A, B], because C
        // is refused and false propagates up.
        for (final IMember member : members) {
            if (!list.add(member)) {
                return false;
            }

            if (!processDescendants(list, member.getMembers())) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param maxCount
     * @return A list of controlled size
     */
    static List<Object> getControlledList(final int maxCount) {
        final List<Object> list = new ArrayList<Object>() {
            static final long serialVersionUID = -7951307421209501294L;

            /** @see java.util.AbstractCollection#add(java.lang.Object) */
            @Override
            public boolean add(final Object o) {
                // Once the size reaches maxCount, add reports false instead of growing. Only this
                // single-element add is capped, and it is the only insertion processDescendants
                // uses.
                if ((maxCount >= 0) && (super.size() == maxCount)) {
                    return false;
                }

                super.add(o);
                return true;
            }

        };

        return list;

    }

    /** @see com.brinera.calcmgr.metadata.IDimension#refresh() */
    @Override
    public void refresh() throws Exception {
        // Unloaded members are left alone, so refresh never triggers a first load.
        if (members.isMembersInitialized()) {
            members.refreshMembers(true);
        }
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#releaseMembers() */
    @Override
    public void releaseMembers() {
        // The old holder is released and a fresh one installed, so later member calls still have a
        // holder.
        if (members != null) {
            members.release();
        }

        members = new CMMembers(this);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setMembers(com.brinera.calcmgr.metadata.IMember[]) */
    @Override
    public void setMembers(final IMember[] members) {
        // A null array is ignored and the current members are kept. Otherwise each member gets
        // this dimension as parent before the holder takes the array.
        if (members != null) {
            for (final IMember member : members) {
                member.setParent(this);
            }

            this.members.setMembers(members);
        }
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#findMember(java.lang.String) */
    @Override
    public IMember findMember(final String name) throws Exception {
        return members.findMember(name);
    }


    /**
     * @see com.brinera.calcmgr.metadata.IDimension#hasAssociatedAttributeDimension()
     */
    @Override
    public boolean hasAssociatedAttributeDimension() throws Exception {
        // This resolves and filters every associated dimension on each call.
        return (getAssociatedAttributeDimensions().length > 0);
    }

    /**
     * @return The list of attribute IDimension objects associated with this dimension
     * @throws Exception
     */
    public IDimension[] getAssociatedAttributeDimensions() throws Exception {
        // The list is borrowed from ArrayListCache and returned in finally. The result is copied
        // to an array first, so the pooled list never leaves this method.
        final ArrayList<IDimension> list = ArrayListCache.getArrayList();
        final IDimension[] assDims = getAssociatedDimensions();
        try {
            for (final IDimension assDim : assDims) {
                // Null entries, meaning associated names that did not resolve, are skipped.
                if ((assDim != null) && assDim.isAttributeDimension()) {
                    list.add(assDim);
                }
            }

            return list.toArray(new IDimension[list.size()]);
        } finally {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * @return The list of IDimension object s associated with this dimension
     * @throws Exception
     */
    public IDimension[] getAssociatedDimensions() throws Exception {
        // Each name is resolved through the plan type if present, otherwise the application. With
        // neither, the shared empty array is returned even when names are stored, and names that
        // fail to resolve leave null slots.
        final String[] dims = getAssociatedDims();
        final IDimension[] assDims = new IDimension[dims.length];
        for (int i = 0; i < dims.length; i++) {
            if (planType != null) {
                assDims[i] = planType.findDimension(dims[i]);
            } else if (application != null) {
                assDims[i] = application.findDimension(dims[i]);
            } else {
                return IDimension.EMPTY_ARRAY;
            }
        }

        return assDims;
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#getAttributesForDimension()
     */
    @Override
    public String[] getAttributesForDimension() throws Exception {
        // The result is the flattened member names of every associated attribute dimension, in
        // dimension order then member order.
        final IDimension[] assDims = getAssociatedAttributeDimensions();
        final ArrayList<String> list = ArrayListCache.getArrayList();
        try {
            for (final IDimension assDim : assDims) {
                final IMember[] members = assDim.getMembers();
                // Null or empty member arrays add nothing.
                if (!Util.isEmpty(members)) {
                    for (final IMember member : members) {
                        list.add(member.getName());
                    }
                }
            }

            return list.toArray(new String[list.size()]);
        } finally {
            ArrayListCache.releaseList(list);
        }

    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getProvider() */
    @Override
    public IProvider getProvider() {
        // The plan type's provider is preferred. Returns null when the dimension has no owner.
        if (planType != null) {
            return planType.getProvider();
        } else if (application != null) {
            return application.getProvider();
        }

        return null;
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#isType(java.lang.String[])
     */
    @Override
    public boolean isType(final String[] dimensionTypes) {
        // A null or empty type list never matches.
        if (Util.isEmpty(dimensionTypes)) {
            return false;
        }

        for (final String dimensionType : dimensionTypes) {
            // getDimensionClass defaults to "", so this comparison never runs on null.
            if (getDimensionClass().equalsIgnoreCase(dimensionType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#isName(java.lang.String[])
     */
    @Override
    public boolean isName(final String[] names) {
        if (Util.isEmpty(names)) {
            return false;
        }

        for (final String name : names) {
            // This matches the display string, the alias outside Planning and Essbase, not
            // necessarily the name.
            if (toString().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Generates the DOM structure of a dimension.
     * @param document
     * @return XML element for the given IDimension
     */
    @Override
    public Element generateXML(final Document document) {
        Element dimNode = null;

        // On HFM, reading the symbol may derive and cache an abbreviation as a side effect.
        dimNode = document.createElement("DimensionMap");
        dimNode.setAttribute("alias", getAlias());
        dimNode.setAttribute("name", getOrigName());
        dimNode.setAttribute("symbol", getAbrrevation());

        return dimNode;
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#isTimeDimension()
     */
    @Override
    public boolean isTimeDimension() {
        return Util.compare(getDimensionClass(), ("Time"), true);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#setUDAs(com.brinera.calcmgr.metadata.UDA[]) */
    @Override
    public void setUDAs(final UDA[] udas) {
        super.put(UDAS_KEY, udas);
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getUDAs() */
    @Override
    public UDA[] getUDAs() {
        // The stored value must be a UDA[]. An unset value yields the shared empty array.
        final UDA[] udas = (UDA[]) super.get(UDAS_KEY);
        if (udas == null) {
            return UDA.EMPTY_ARRAY;
        }

        return udas;
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#isUDA(java.lang.String) */
    @Override
    public boolean isUDA(final String uda) {
        final UDA[] udas = getUDAs();
        if (!Util.isEmpty(udas)) {
            for (final UDA ud : udas) {
                // The comparison ignores case. A null argument never matches, since
                // equalsIgnoreCase(null) is false.
                if (ud.toString().equalsIgnoreCase(uda)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#setAttributeDimensionType(int)
     */
    @Override
    public void setAttributeDimensionType(final int type) {
        super.put(ATTR_TYPE_KEY, Integer.valueOf(type));
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#getAttributeDimensionType()
     */
    @Override
    public int getAttributeDimensionType() {
        // Returns -1 when no attribute type is stored.
        return super.getInteger(ATTR_TYPE_KEY, -1);
    }

    /** 
     * @see com.brinera.calcmgr.metadata.IDimension#isDynamicCalc()
     */
    @Override
    public boolean isDynamicCalc() {
        // Both dynamic storage variants count. An unset option is null and matches neither string.
        final String option = (String) super.get(IDimension.STORAGE_KEY);
        return ("DynamicCalc".equalsIgnoreCase(option) || "DynamicCalcAndStore".equalsIgnoreCase(option));
    }

    @Override
    public boolean isLabelOnly() {
        final String option = (String) super.get(IDimension.STORAGE_KEY);
        return ("LabelOnly".equalsIgnoreCase(option));
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#setStorage(java.lang.String)
     */
    @Override
    public void setStorage(final String storageOption) {
        super.put(IDimension.STORAGE_KEY, storageOption);
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#getStorageOption()
     */
    @Override
    public String getStorageOption() {
        return (String) super.get(IDimension.STORAGE_KEY);
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#setStorageMemberCount(long)
     */
    @Override
    public void setStorageMemberCount(final long count) {
        super.put(IDimension.STORAGEMEMCOUNT_KEY, Long.valueOf(count));
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#getStorageMemberCount()
     */
    @Override
    public long getStorageMemberCount() {
        // The stored value must be a Long. Returns 0 when unset.
        final Long l = (Long) super.get(IDimension.STORAGEMEMCOUNT_KEY);
        if (l != null) {
            return l.longValue();
        }

        return 0;
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#setMemberCount(long)
     */
    @Override
    public void setMemberCount(final long memCount) {
        super.put(IDimension.MEMCOUNT_KEY, Long.valueOf(memCount));
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#getMemberCount()
     */
    @Override
    public long getMemberCount() {
        // Returns 0 when no member count is stored.
        final Long l = (Long) super.get(IDimension.MEMCOUNT_KEY);
        if (l != null) {
            return l.longValue();
        }

        return 0;
    }

    /**
     * @see com.brinera.calcmgr.metadata.IDimension#isCustom()
     */
    @Override
    public boolean isCustom() {
        // HFM and Planning count the Custom and Generic classes as custom, and Essbase counts the
        // class None. Without an application the answer is false.
        if ((application != null) && application.isHFM()) {
            return ("Custom".equalsIgnoreCase(getDimensionClass()) || "Generic".equalsIgnoreCase(getDimensionClass()));
        } else if ((application != null) && application.isPlanning()) {
            return ("Custom".equalsIgnoreCase(getDimensionClass()) || "Generic".equalsIgnoreCase(getDimensionClass()));
        } else if ((application != null) && application.isEssbase()) {
            return ("None".equalsIgnoreCase(getDimensionClass()));
        }

        return false;
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#getCurrentState(java.lang.Object, java.lang.String) */
    @Override
    public void getCurrentState(final Object stream, final String indent) {
        try {
            // The dump writes a header, every stored key and value, and the member count. Any
            // failure is swallowed, so this method never throws.
            StreamWriter.writeln(stream, indent + "Dimension cached info for " + getName());   

            final Iterator<Object> it = this.keySet().iterator();
            while(it.hasNext()) {
                final Object key = it.next();
                StreamWriter.writeln(stream, indent + "  Key: " + key + " Value: " + Util.toString(get(key)));
            }

            if ((members != null) && members.isMembersInitialized()) {
                // Members are counted only when already loaded, so dumping state does not start a
                // load.
                StreamWriter.writeln(stream, indent + "  Members Cached: " + members.getMembers().length);
            } else {
                StreamWriter.writeln(stream, indent + "  Members Cached: 0");
            }
        } catch (final Throwable t) {
        }   
    }

    /** @see com.brinera.calcmgr.metadata.IDimension#release() */
    @Override
    public void release() {
        // Unlike releaseMembers, no new holder is installed, and members stays null. Member
        // methods dereference it, so this must be the last call on the instance.
        if (members != null) {
            members.release();
            members = null;
        }

        application = null;
        planType = null;

        // After clearing, every getter returns its default value.
        super.clear();
    }
}
