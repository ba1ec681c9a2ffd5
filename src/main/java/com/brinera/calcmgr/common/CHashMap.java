/*
 * A HashMap that by default lowercases String keys in put, get, containsKey and remove, so keys
 * that differ only in case share one entry. For example, put("Sales", v) stores the value under
 * "sales", and get("SALES") finds it. keySet therefore shows the lowercased forms, and keys of
 * other types pass through unchanged.
 */
package com.brinera.calcmgr.common;

import java.util.HashMap;

public class CHashMap<K, V> extends HashMap<K, V> {
	static final long serialVersionUID = -8153510941029935568L;
	/**
	 * null turns key conversion off and TRUE lowercases. FALSE would uppercase, but
	 * setCaseSensitive only ever sets null or TRUE.
	 */
	protected Boolean toLower = Boolean.TRUE;
	
	public CHashMap() {
		super();		
	}
	
	public CHashMap(int count) {
		super(count);		
	}
	
	public CHashMap(boolean caseSensitive) {
		super();
		setCaseSensitive(caseSensitive);
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		toLower = caseSensitive ? null : Boolean.TRUE;  
	}

	/**
	 * values must be at least as long as keys; any extra values are ignored.
	 */
	public CHashMap(K[] keys, V[] values)
	{
		for(int i=0; i<keys.length; i++)
			put(keys[i], values[i]);
	}	
	
	public boolean containsKey(Object key) {
		return super.containsKey(updateKey(key));
	}

	
	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		return super.put((K)updateKey(key), value);
	}
	
	public V get(Object key) {
		return super.get(updateKey(key));
	}
	
	public Object get(Object key, Object defaultValue){
		if(key != null){
			Object val = get(key);
			if(val == null){
				return defaultValue;
			}else{
				return val;
			}
		}
		// A null key gives null here, whereas getString, getInteger and getBoolean return the
		// default.
		return null;
	}
	
	public String getString(Object key, String defaultValue){
		if(key != null){
			Object val = get(key);
			if(val == null){
				return defaultValue;
			}else{
				return val.toString();
			}
		}
		return defaultValue;
	}
	
	public int getInteger(Object key, int defaultValue){
		if(key != null){
			Object val = get(key);
			if(val == null){
				return defaultValue;
			}
			if(val instanceof Number){
			    return ((Number)val).intValue();
			}
			return defaultValue;
		}
		return defaultValue;
	}
	
	public boolean getBoolean(Object key, boolean defaultValue){
		if(key != null){
			Object val = get(key);
			if(val == null){
				return defaultValue;
			}
			if(val instanceof Boolean){
			    return ((Boolean)val).booleanValue();
			}
			return defaultValue;
		}
		return defaultValue;
	}
	
	/**
	 * With createKey set, a missing or null-valued key is stored with defaultValue, so later get
	 * calls return that value.
	 */
	public Object get(K key, V defaultValue, boolean createKey){
		if(key != null){
			V val = get(key);
			if(val == null){
				if(createKey){
					put(key,defaultValue);
				}
				return defaultValue;
			}
			return val;
		}
		return null;
	}

	public V remove(Object key) {
		return super.remove(updateKey(key));
	}

	private Object updateKey(Object key) {
		if(key != null && toLower != null && key instanceof String) {
			return toLower ? ((String)key).toLowerCase() : ((String)key).toUpperCase();
		}
		return key;
	}
}
