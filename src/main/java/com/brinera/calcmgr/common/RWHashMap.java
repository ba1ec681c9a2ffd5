package com.brinera.calcmgr.common;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A HashMap guarded by a read/write lock. Single reads and writes take the lock themselves;
 * a caller that reads in several steps (iterating keySet()) holds readLock() around them.
 */
public class RWHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 2280465730871625946L;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public RWHashMap() {
		super();
	}

	public void readLock() {
		lock.readLock().lock();
	}

	public void readUnlock() {
		lock.readLock().unlock();
	}

	/**
	 * Returns the value of a key already in the map and stores the new value in its place.
	 * A key that is not in the map is left out: null is returned.
	 */
	public V getSet(K key, V newValue) {
		lock.writeLock().lock();
		try {
			if (!super.containsKey(key)) {
				return null;
			}
			return super.put(key, newValue);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public V get(Object key) {
		lock.readLock().lock();
		try {
			return super.get(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		lock.readLock().lock();
		try {
			return super.containsKey(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public int size() {
		lock.readLock().lock();
		try {
			return super.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public V put(K key, V value) {
		lock.writeLock().lock();
		try {
			return super.put(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public V remove(Object key) {
		lock.writeLock().lock();
		try {
			return super.remove(key);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void clear() {
		lock.writeLock().lock();
		try {
			super.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}
}
