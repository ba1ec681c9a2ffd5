/*
 * Describes one outline member as an Object-keyed Map. Typed accessors cover its ids, names,
 * aliases, parent, dimension, depth, child and descendant counts, UDAs, formula flag and storage.
 * Access to its children and descendants throws Exception, as do findMember and refresh.
 */
package com.brinera.calcmgr.metadata;

import java.util.Map;

public interface IMember extends Map<Object, Object> {
	/**
	 * Typed as CMMember[] but assignable to IMember[] through array covariance. With zero length
	 * nothing can be stored in it, so no ArrayStoreException can arise.
	 */
	public CMMember[] EMPTY_ARRAY = new CMMember[0];

	/**
	 * The id is a String, getNumericId gives a long form, and the parent id is kept as an int.
	 */
	public String getId();

	public long getNumericId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public String getUniqueName();

	public void setUniqueName(String uniqueName);

	public String getUniqueNameAlias();

	public void setUniqueNameAlias(String alias);

	public int getLibId();

	public void setLibId(int libId);

	public Object getParent();

	public void setParent(Object object);

	public int getParentId();

	public void setParentId(int id);

	public int getApplicationID();

	public int getDimensionId();

	public void setDimensionId(int dimensionId);

	public void setDimensionName(String name);

	public String getDimensionName();

	public String getAlias();

	public void setAlias(String alias);

	public String getDisplayText();

	public void setDisplayText(String displayText);

	public int getSmartListValue();

	public void setSmartListValue(int val);

	public Object get(Object key);

	public IDimension getDimension();

	public void release();

	public IProvider getProvider();

	public void setProvider(IProvider provider);

	public int getDepth();

	public void setDepth(int depth);

	public int getChildrenCount();

	public void setChildrenCount(int count);

	public void setDescendantCount(int count);

	public int getDescendantCount();

	public IMember[] getMembers() throws Exception;

	public void setMembers(IMember[] members);

	public IMember[] getDescendants(int stop) throws Exception;

	public boolean isMembersInitialized();

	public IMember findMember(String format) throws Exception;

	public void setParentName(String string);

	public void setIsFormula(boolean contains);

	public void setUDAs(UDA[] uda);

	public boolean isFormula();

	public String getParentName();

	public void refresh() throws Exception;

	public UDA[] getUDAs();

	public boolean isDynamicCalc();

	public boolean isLabelOnly();

	public void setStorage(String property);

	public String getStorageOption();
}
