/*
 * Pairs a key with a value fixed at construction; the inherited setValue throws
 * UnsupportedOperationException.
 */
package com.brinera.calcmgr.common;

import java.util.AbstractMap;

/**
 * An immutable key and value pair.
 */
public class KeyValue<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {
	private static final long serialVersionUID = -3702614573150957211L;

	/**
	 * One shared zero-length array that can stand for any empty result without a new allocation.
	 */
	@SuppressWarnings("rawtypes")
	public static final KeyValue[] EMPTY_ARRAY = new KeyValue[0];

	public KeyValue(K key, V value) {
		super(key, value);
	}
}
