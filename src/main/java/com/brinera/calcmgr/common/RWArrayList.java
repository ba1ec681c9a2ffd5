package com.brinera.calcmgr.common;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A list guarded by a read/write lock: several threads may read it while one thread changes it.
 */
public class RWArrayList<T> {
	private final ArrayList<T> list;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public RWArrayList() {
		list = new ArrayList<T>();
	}

	public RWArrayList(int capacity) {
		list = new ArrayList<T>(Math.max(capacity, 0));
	}

	public boolean add(T item) {
		lock.writeLock().lock();
		try {
			return list.add(item);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Adds the item unless the list already holds maxSize items.
	 * 
	 * @return true if the item was added
	 */
	public boolean add(T item, int maxSize) {
		lock.writeLock().lock();
		try {
			if (list.size() >= maxSize) {
				return false;
			}
			return list.add(item);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes and returns the last item, or null when the list is empty.
	 */
	public T removeEnd() {
		lock.writeLock().lock();
		try {
			return list.isEmpty() ? null : list.remove(list.size() - 1);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void clear() {
		lock.writeLock().lock();
		try {
			list.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public int size() {
		lock.readLock().lock();
		try {
			return list.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	public Object[] toArray() {
		lock.readLock().lock();
		try {
			return list.toArray();
		} finally {
			lock.readLock().unlock();
		}
	}
}
