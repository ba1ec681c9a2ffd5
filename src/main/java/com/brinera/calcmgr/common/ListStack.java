package com.brinera.calcmgr.common;

import java.util.ArrayList;

/**
 * A LIFO stack on an ArrayList: the top of the stack is the end of the list.
 * Instances taken with getList() come from a cache and go back with releaseList().
 */
public class ListStack<T> extends ArrayList<T> {
	private static final long serialVersionUID = 4861263927093312371L;
	private static final int MAX_SIZE = ConfigurationManager.getProperty("LISTSTACKCACHE_MAX_COUNT", 20);
	private static final int MAX_BUFSIZE = ConfigurationManager.getProperty("LISTSTACKCACHE_MAX_SIZE", 1000);
	private static final ListStackCache cache = MAX_SIZE <= 0 ? null : new ListStackCache();

	public ListStack() {
		super();
	}

	/** Puts the item on top of the stack. */
	public T push(T item) {
		add(item);
		return item;
	}

	/** Removes and returns the top item, or null when the stack is empty. */
	public T pop() {
		return isEmpty() ? null : remove(size() - 1);
	}

	/** Returns the top item without removing it, or null when the stack is empty. */
	public T peek() {
		return isEmpty() ? null : get(size() - 1);
	}

	/**
	 * Provides an empty stack, taken from the cache if one is used
	 */
	@SuppressWarnings("unchecked")
	public static <T> ListStack<T> getList() {
		if (cache == null) {
			return new ListStack<T>();
		}
		return (ListStack<T>) cache.getObject();
	}

	/**
	 * Gives a stack back to the cache
	 */
	public static <T> void releaseList(ListStack<T> list) {
		if (cache != null) {
			cache.releaseObject(list);
		}
	}

	private static class ListStackCache extends ObjectCache<ListStack<?>> {
		private ListStackCache() {
			super("ListStack", ListStack.class, MAX_SIZE, MAX_BUFSIZE);
		}

		@Override
		protected int getItemsCount(ListStack<?> list) {
			return list != null ? list.size() : 0;
		}

		@Override
		protected void clearObject(ListStack<?> list) {
			list.clear();
		}

		@Override
		protected void initObject(ListStack<?> list) {
			list.clear();
		}
	}
}
