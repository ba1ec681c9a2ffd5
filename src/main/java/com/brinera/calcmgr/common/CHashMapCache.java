/*
 * Pools CHashMaps through ObjectCache, in the same way ArrayListCache pools lists. When
 * HASHMAP_CACHE_MAX_COUNT is zero or less, getMap builds new maps and every release call does
 * nothing. Pooled maps are CCachedHashMap instances with a released flag. clearObject sets the
 * flag and throws if it is already set; initObject resets it.
 */
package com.brinera.calcmgr.common;

import java.util.Collection;
import java.util.Map;

public class CHashMapCache extends ObjectCache<CHashMapCache.CCachedHashMap<?,?>> {	
	
	public static class CCachedHashMap<K, V> extends CHashMap<K, V> {
		private static final long serialVersionUID = 7064321383233588716L;
		boolean released ;
		public CCachedHashMap() {
			super();
			this.released = false;
		}

		public CCachedHashMap(int initialCapacity) {
			super(initialCapacity);
			this.released = false;
		}

		public CCachedHashMap(boolean caseSensitive) {
			super(caseSensitive);
			this.released = false;
		}

		/**
		 * A clone starts unflagged, so it can be released independently of its source.
		 */
		public Object clone() {
			CCachedHashMap<?,?> map = (CCachedHashMap<?,?>)super.clone();
			map.released = false;
			return map;
		}
	}

	private static final int MAX_SIZE = ConfigurationManager.getProperty("HASHMAP_CACHE_MAX_COUNT", 20);
	private static final int MAX_BUFSIZE = ConfigurationManager.getProperty("HASHMAP_CACHE_MAX_SIZE", 1000);
	public static final String MBEAN_NAME = "HashMap";
	/**
	 * This field is declared after both limits because static fields initialise in order. If it
	 * came first, it would see MAX_SIZE as 0 and stay null.
	 */
	private static final CHashMapCache cache = MAX_SIZE <=0 ? null : new CHashMapCache();
	
	private CHashMapCache() {
		super(MBEAN_NAME, CCachedHashMap.class, MAX_SIZE, MAX_BUFSIZE);
	}

	@Override
	protected int getItemsCount(CCachedHashMap<?, ?> map) {
		return map != null ? map.size() : 0;
	}

	@Override
	protected void clearObject(CCachedHashMap<?, ?> map) {
		if(map.released) {
			throw new RuntimeException("Already released CHashMap");			
		}
		map.released = true;
		map.clear();
	}	

	@Override
	protected void initObject(CCachedHashMap<?, ?> map){
		map.clear();	
		map.released = false;
	}
	
	public static <K, V> CHashMap<K, V> getMap() {
		return getMap(false);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> CHashMap<K, V> getMap(boolean caseSensitive) {
		if(cache == null)
			return new CHashMap<K, V>(caseSensitive);
		else {
			CCachedHashMap<K, V> map = (CCachedHashMap<K, V>)cache.getObject();
			// A reused map may still carry the previous borrower's setting, so case sensitivity is
			// set on every hand-out.
			map.setCaseSensitive(caseSensitive);
			return map;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> void releaseMap(Map<K, V> map) {
		if(cache != null && map != null) {			
			// Only CCachedHashMap instances go back into the pool. Any other map gets
			// releaseObjectsInMap, the same call releaseChildren makes.
			if(map instanceof CCachedHashMap<?,?>) {
				cache.releaseObject((CCachedHashMap<K,V>)map);
			} else { 
				cache.releaseObjectsInMap(map);
			}
		}
	}
	
	public static <K, V> void releaseChildren(Map<K, V> map) {
		if(cache != null && map != null) {
			cache.releaseObjectsInMap(map);
		}
		
	}
	
	public static <K, V> void releaseMap(Collection<V> collection) {
		if(cache != null && collection != null) {			
			cache.releaseObjectInCollection(collection);
		}
	}
	
	public static ObjectCache<?> getCache()
	{
		return cache;
	}
}
