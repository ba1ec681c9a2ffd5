/*
 * Describes one database within an application, reachable back through getApplication. It has its
 * own outline, identity, debug and analyze permissions, and unique-name alias table, and like the
 * application it is both an IOutlineSource and an Object-keyed Map.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.interfaces.ICellFixer;

import java.util.Map;

public interface IDatabase extends IOutlineSource, Map<Object, Object> {
	public IDatabase[] EMPTY_ARRAY = new IDatabase[0];

	/**
	 * Storage codes 1 and 2 are a separate numbering from IApplication's ESSBASE_BSO and
	 * ESSBASE_ASO flags (0x0084 and 0x0044), so values from the two interfaces are not
	 * interchangeable.
	 */
	int ESSBASE_BSO = 1;

	int ESSBASE_ASO = 2;

	void setName(String dbName);

	String getId();

	void setId(String id);

	@Override
	public Object get(Object key);

	int getLibraryID();

	void invalidate();

	IApplication getApplication();

	String getMemberForMemberBlock() throws Exception;

	String getFullName();

	int getApplicationID();

	void refresh() throws Exception;

	boolean isDimensionsInitialized();

	void setDimensions(IDimension[] dims);

	IDimension[] filterExcludedDimensions(String string) throws Exception;

	IMember[] getMembers(IMember parent) throws Exception;

	boolean supportsNonUniqueMembers();

	boolean isSameType(IDatabase currentDB);

	void release();

	void getCurrentState(Object context, String databaseName);

	OptimizerWarnings generateOptmizationMessages(ICellFixer fixer, String ruleName) throws Exception;

	<T> T getApplicationInterface(Class<T> clazz) throws IllegalArgumentException;

	boolean allowDebug();

	boolean allowAnalyze();

	String getUniqueNameAliasTable();

	void setUniqueNameAliasTable(String table);

	String getCubeName();
}
