package com.brinera.calcmgr.common;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that give back their keys in the order they were first set, so that XML attributes
 * and localisation entries written from them keep their order.
 */
public class CProperties extends Properties {
	private static final long serialVersionUID = -2469873260744217437L;
	private Set<Object> keys = new LinkedHashSet<Object>();

	public CProperties() {
		super();
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		keys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized void putAll(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public synchronized Object remove(Object key) {
		keys.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		keys.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keys);
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(keys);
	}

	@Override
	public synchronized Object clone() {
		CProperties copy = (CProperties) super.clone();
		copy.keys = new LinkedHashSet<Object>(keys);
		return copy;
	}
}
