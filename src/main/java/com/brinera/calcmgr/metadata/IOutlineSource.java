/*
 * Common outline view shared by IApplication and IDatabase, which both extend it. It covers
 * dimension lookup by name, id, type or member, attribute and smart-list dimensions, hidden-member
 * checks, product tests, source type and a loaded flag. Dimension and member lookups throw
 * Exception, while the product and capability tests return plain booleans.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.interfaces.IValidateMember;

public interface IOutlineSource extends IValidateMember {
	public String getName();

	public String getApplicationName();

	public IApplication getApplication();

	public String getDatabaseName();

	public IDimension[] getDimensions() throws Exception;

	public IDimension[] getDimensions(String[] names) throws Exception;

	public IDimension[] getDimensionsWithAttributes() throws Exception;

	public IDimension[] getAttributeDimensions() throws Exception;

	public IDimension[] getAttributeDimensions(String name) throws Exception;

	public IDimension findDimension(String dimName) throws Exception;

	public IDimension findDimensionByType(String type) throws Exception;

	public String getDimensionForMember(String mbr) throws Exception;

	public IDimension findDimension(int id) throws Exception;

	public IDimension[] getSmartList() throws Exception;

	public IDimension getSmartList(String alias) throws Exception;

	public IDimension[] getNonExcludedDimensions() throws Exception;

	public IMember getMember(String dim, String mem) throws Exception;

	public boolean isHFM();

	public boolean isPlanning();

	public boolean isEssbase();

	public boolean isClassic();

	public boolean isASO();

	public boolean isBSO();

	public int getProductID();

	public IDimension getHiddenMemberDimension(String member);

	public boolean isHiddenMember(String mem);

	public boolean isHiddenMember(String member, String dim);

	/**
	 * Despite the "is" prefix, returns an IDimension rather than a boolean, unlike the two
	 * isHiddenMember overloads above.
	 */
	public IDimension isHiddenDimension(String dimName);

	public IProvider getProvider();

	public boolean supportsOutlineFormula();

	public boolean supportsMetadataLoopInTemplate();

	public boolean supportsCurrency();

	public int getSourceType();

	public void setSourceType(int src);

	public void setLoaded(boolean loadedState);

	public boolean isLoaded();
}
