/*
 * Pools reusable ArrayLists through ObjectCache. When ARRAYLISTCACHE_MAX_COUNT is zero or less, no
 * cache exists: getArrayList hands out plain ArrayLists and every releaseList call does nothing.
 * Pooled lists are CacheArrayList instances with a released flag. initObject empties and unflags a
 * list, and clearObject flags and empties it, throwing if the flag is already set. A list must not
 * be used after it is released.
 */
package com.brinera.calcmgr.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ArrayListCache extends ObjectCache<ArrayListCache.CacheArrayList<?>> {
	private static final int MAX_SIZE = ConfigurationManager.getProperty("ARRAYLISTCACHE_MAX_COUNT", 20);
	private static final int MAX_BUFSIZE = ConfigurationManager.getProperty("ARRAYLISTCACHE_MAX_SIZE", 1000);	
	/**
	 * This field is declared after both limits because static fields initialise in order. If it
	 * came first, it would see MAX_SIZE as 0 and stay null.
	 */
	private static final ArrayListCache cache = MAX_SIZE <=0 ? null : new ArrayListCache();	
	public static final String MBEAN_NAME = "ArrayList";
	
	private ArrayListCache() {
		super(MBEAN_NAME, CacheArrayList.class, MAX_SIZE, MAX_BUFSIZE);	
	}

	@Override
	protected int getItemsCount(CacheArrayList<?> arr) {
		return arr != null ? arr.size() : 0;
	}

	@Override
	protected void clearObject(CacheArrayList<?> list) {
		if(list.released) {
			throw new RuntimeException("Already released ArrayList");			
		}
		list.released = true;
		list.clear();
	}
	
	@Override
	protected void initObject(CacheArrayList<?> list){
		list.clear();
		list.released = false;
	}
	
	/**
	 * Provides an ArrayList, taken from the cache if one is used
	 */
	public static <T> ArrayList<T> getArrayList() {
		return getArrayList((Collection<T>)null);
	}
	
	/**
	 * Provides an ArrayList, taken from the cache if one is used
	 */
	public static <T> ArrayList<T> getArrayList(int minLength) {
		// The capacity hint is used only when no cache exists; a pooled list keeps whatever
		// capacity it already has.
		if(cache == null)
			return new ArrayList<T>(minLength);
		else
			return getArrayList((Collection<T>)null);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getArrayList(Collection<T> coll) {
		if(cache == null)
			return coll == null ? 
						new ArrayList<T>() 
							: new ArrayList<T>(coll);						
		else {
			CacheArrayList<T> list = (CacheArrayList<T>)cache.getObject();
			// Filling the pooled list gives the same contents that new ArrayList(coll) would.
			if(coll != null) {
				list.addAll(coll);
			}
			return list;
		}
	}
	
	public static <K, V> void releaseList(Map<K, V> map) {
		if(cache != null) {
			cache.releaseObjectsInMap(map);
		}
	}
	
	public static <T> void releaseList(T[] list) {
		if(cache != null) {
			cache.releaseObjectsArray(list);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void releaseList(Collection<T> list) {
		if(cache != null) {
			if(list instanceof CacheArrayList<?>) {
				CacheArrayList<T> cl = (CacheArrayList<T>)list;
				cache.releaseObject(cl);
			} else {
				cache.releaseObjectInCollection(list);
			}
		}
	}
	
	/**
	 * This overload behaves like the Collection one; the compiler picks it for arguments typed as
	 * List.
	 */
	public static <T> void releaseList(List<T> list) {
		if(cache != null) {
			if(list instanceof CacheArrayList<?>) {
				CacheArrayList<?> cl = (CacheArrayList<?>)list;
				cache.releaseObject(cl);
			} else {
				cache.releaseObjectInCollection(list);
			}
		}
	}

	
	public static ObjectCache<?> getCache()
	{
		return cache;
	}
	
	public static class CacheArrayList<T> extends ArrayList<T> {
		private static final long serialVersionUID = -2573655638956485501L;
		boolean released;
		public CacheArrayList()
		{
			this.released = false;
		}
		public CacheArrayList(int minLength)
		{
			super(minLength);
			this.released = false;
		}
		/**
		 * A clone starts unflagged, so it can be released on its own even if its source was
		 * already released.
		 */
		public Object clone() {
			CacheArrayList<?> arr = (CacheArrayList<?>)super.clone();
			arr.released = false;
			return arr;
		}
	}
}
