package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;

import java.util.HashMap;

/**
 * A per-thread cache for the results of calls to Provider methods such as
 * validateMember(...) during a single validation run.
 * 
 */
public class ProviderCache {

	/**
	 * Read once when the class loads. When true, addCache and clear do nothing, so getCache always
	 * returns null.
	 */
	private static boolean disabled = ConfigurationManager
			.getProperty("DISABLE_PROVIDERCACHE", false);	
	
	private HashMap<CacheKey, Object> validMemberMap = new HashMap<CacheKey, Object>();

	/**
	 * Counts the creating addCache call; each nested addCache adds one and each clear removes one.
	 */
	private int refCount = 1;

	/**
	 * Starts out null, so getCache returns null until addCache has run on this thread.
	 */
	private static final ThreadLocal<ProviderCache> providerCache = new ThreadLocal<ProviderCache>()
	{

		@Override
		protected ProviderCache initialValue() 
		{
			return null;
		}
		
		// Disposes the cache before dropping it, so remove also empties the map.
		@Override
		public void remove()
		{
			ProviderCache cache = super.get();
			if (cache != null)
			{
				cache.dispose();
			}
			super.remove();
		}
	};
	
	

	/**
	 * Get the current ProviderCache object for this thread. If no cache object
	 * has been created, this method will return null.
	 * 
	 * @return The ProviderCache object for this thread, or null if none exists.
	 */
	public static ProviderCache getCache() {		
		return providerCache.get();
	}

	/**
	 * Get the ProviderCache object for this thread, and create a new object if
	 * necessary. This method should be called at the start of validation and
	 * methods for accessing the cache should not be called unless this method
	 * has already been called for this run. For each call to this method,
	 * clear() should be called once.
	 * 
	 * @return The ProviderCache object that already existed for this thread, or
	 *         null if a new one was created or caching is disabled
	 */
	public static ProviderCache addCache() {

		if (!disabled) {
			ProviderCache cache = providerCache.get();

			if (cache == null) {
				providerCache.set(new ProviderCache());
			} else {
				cache.refCount++;
			}
			// Null tells the caller it created the cache and is the outermost user.
			return cache;
		} else
			return null;

	}

	/**
	 * Removes the current ProviderCache object for this thread, and releases
	 * all cached methods, once every call to addCache has been matched by a
	 * call to this method.
	 * 
	 */
	public static void clear() {
		if (!disabled) {
			ProviderCache cache = providerCache.get();
			if (cache != null) {
				--cache.refCount;
				// Only the clear that balances the first addCache drops the cache. Later clears
				// find null and do nothing.
				if (cache.refCount <= 0) {
					providerCache.set(null);
					cache.dispose();
				}
			}
		}
	}

	/*
	 * Private constructor
	 */
	private ProviderCache() {

	}
	
	/**
	 * The method name is part of the key, so entries from different lookups never meet even though
	 * they share one map and are cast to different types.
	 */
	private CacheKey getKey(String key, 
			String appName, String cubeName, 
			String param1, String param2, 
			String param3)
	{
		return new CacheKey(key, appName, cubeName, param1, param2, param3);
	}

	public Boolean validateMember(IDatabase database, String member) {
		// validMemberMap is null after dispose. Getters then report a miss and setters do nothing,
		// so a disposed instance behaves as an empty cache.
		if (validMemberMap != null)
			return (Boolean) validMemberMap.get(getKey("validateMember",
					database.getApplicationName(), database.getName(), member,
					null, null));
		return null;
	}

	public void setValidateMember(IDatabase database, String member,
			boolean valid) {
		if (validMemberMap != null)
			validMemberMap.put(getKey("validateMember",
					database.getApplicationName(), database.getName(), member,
					null, null), valid ? Boolean.TRUE : Boolean.FALSE);
	}

	public Integer evaluateFunctionMemberCount(String appName, String cubeName, String dimName, String funcExp) {
		if (validMemberMap != null)
			return (Integer) validMemberMap.get(getKey("evaluateFunctionMemberCount",
					appName, cubeName, dimName, funcExp,	null));
		return null;
	}

	public void setEvaluateFunctionMemberCount(String appName, String cubeName, String dimName, String funcExp, int count) {
		if (validMemberMap != null)
			validMemberMap.put(getKey("evaluateFunctionMemberCount",
					appName, cubeName, dimName, funcExp, null), new Integer(count));
	}	
	
	public Object[] validateAndGetMember(IDatabase database,
			String dimensionName, String member) throws Exception {
		if (validMemberMap != null)
			return (Object[]) validMemberMap.get(getKey("validateAndGetMember",
					database.getApplicationName(), database.getName(),
					dimensionName, member, null));
		return null;
	}

	public void setValidateAndGetMember(IDatabase database,
			String dimensionName, String member, String status, Object id) {
		if (validMemberMap != null)
			validMemberMap.put(getKey("validateAndGetMember",
					database.getApplicationName(), database.getName(),
					dimensionName, member, null), new Object[] { status, id });
	}

	public Boolean isLevel0Descendant(IDatabase database, IDimension dimension,
			String member, String ancestor) {
		if (validMemberMap != null)
			return (Boolean) validMemberMap.get(getKey("isLevel0Descendant",
					database.getApplicationName(), database.getName(),
					dimension.getName(), member, ancestor));
		return null;

	}

	public void setIsLevel0Descendant(IDatabase database,
			IDimension dimension, String member, String ancestor,
			boolean result) {
		if (validMemberMap != null)
			validMemberMap.put(getKey("isLevel0Descendant",
					database.getApplicationName(), database.getName(),
					dimension.getName(), member, ancestor),
					result ? Boolean.TRUE : Boolean.FALSE);

	}

	public void dispose() {
		if (validMemberMap != null) {
			validMemberMap.clear();
			validMemberMap = null;
		}
	}
	
	/**
	 * application and cube must be non-null, or hashCode throws.
	 */
	private class CacheKey
	{
		String key;
		String application;
		String cube;
		String param1;
		String param2;
		String param3;
		
		private CacheKey(String key, String application, String cube, String param1, String param2, String param3)
		{
			this.key = key;
			this.application = application;
			this.cube = cube;
			this.param1 = param1;
			this.param2 = param2;
			this.param3 = param3;
		}
		
		@Override
		public int hashCode()
		{
			// Hashes key, application, cube and only the first non-null of param1 and param2.
			// Fields left out affect only collisions, because equals still compares all six.
			int result = key.hashCode();
			result = result*31 + application.hashCode();
			result = result*31 + cube.hashCode();
			if (param1 != null)
			{
				result = result*31 + param1.hashCode();
			}
			else if (param2 != null)
			{
				result = result*31 + param2.hashCode();
			}
			
			return result;
		}
		
		@Override
		public boolean equals(Object object)
		{
			if (this == object)
			{
				return true;
			}
			else if (!(object instanceof CacheKey))
			{
				return false;
			}
			CacheKey key = (CacheKey)object;
			
			return (Util.compare(this.key, key.key, false) &&
				Util.compare(this.application, key.application, false) && 
				Util.compare(this.cube, key.cube, false) &&
				Util.compare(this.param1, key.param1, false) &&
				Util.compare(this.param2, key.param2, false) &&
				Util.compare(this.param3, key.param3, false));
		}
	}
}
