package com.brinera.calcmgr.common;

import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.common.mbeans.ObjectCacheMXBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class ObjectCache.
 * 
 * @param <T>
 *            the generic type
 */
public abstract class ObjectCache<T> implements ObjectCacheMXBean {

	/** The name. */
	protected String name;

	/** The out count. */
	protected long outCount = 0;

	/** The in count. */
	protected long inCount = 0;

	/** The dis card count. */
	protected long disCardCount = 0;

	/** The over flow count. */
	protected long overFlowCount = 0;

	/** The avg size. */
	protected long avgSize = -1;

	/** The max size. */
	protected int maxSize;

	/** The max items. */
	protected int maxItems;

	/** The stack. */
	protected RWArrayList<SoftReference<T>> stack;

	/** The object class. */
	protected Class<?> objectClass;

	/** The alloc map. */
	protected Map<String, String> allocMap = null;

	/**
	 * Instantiates a new object cache.
	 * 
	 * @param name
	 *            the name
	 * @param objectClass
	 *            the object class
	 * @param maxSize
	 *            the max size
	 * @param maxItems
	 *            the max items
	 */
	public ObjectCache(String name, Class<?> objectClass, int maxSize, int maxItems) {
		// Pools reusable instances of objectClass through soft references, so the garbage
		// collector may reclaim idle ones. Subclasses define how to measure, clear and initialise
		// an instance.
		this.name = name;
		this.maxItems = maxItems;
		this.maxSize = maxSize;
		// maxSize bounds how many objects are parked. maxItems bounds the item count an object may
		// have and still be taken back.
		stack = new RWArrayList<SoftReference<T>>(maxSize);
		this.objectClass = objectClass;
		// The cache is handed to MBeansManager before any subclass constructor has run.
		MBeansManager.getInstance().registerMBean(this.name, this);
	}

	/**
	 * Sets the track.
	 * 
	 * @param on
	 *            the new track
	 */
	public void setTrack(boolean on) {
		// Turning tracking off drops all recorded allocation sites. Turning it on starts with an
		// empty map, so objects handed out earlier are not tracked.
		if (!on) {
			if (allocMap != null) {
				allocMap.clear();
				allocMap = null;
			}
		} else {
			if (allocMap == null) {
				allocMap = new ConcurrentHashMap<String, String>();
			}
		}
	}

	/**
	 * Gets the object.
	 * 
	 * @return the object
	 */
	protected T getObject() {
		T object = null;
		try {
			SoftReference<T> ref = stack.removeEnd();

			// References whose objects were already collected are discarded until a live one turns
			// up or the stack is empty.
			while (ref != null) {
				object = ref.get();
				if (object == null) {
					ref = stack.removeEnd();
				} else
					break;
			}

			// outCount is bumped before creation, so a failed instantiation still counts. In that
			// case initObject is skipped and null is returned.
			if (object == null) {
				outCount++;
				object = (T) objectClass.newInstance();
			} else {
				inCount++;
			}
			// Runs for both new and reused objects.
			initObject(object);
		} catch (InstantiationException ex) {
			// instantiation failed, null is returned
		} catch (IllegalAccessException ex) {
			// instantiation failed, null is returned
		}
		if (allocMap != null && object != null) {
			// The key matches the one releaseObject removes.
			String objectID = Integer.toHexString(System.identityHashCode(object));
			String stackTrace = printStackTrace(new Throwable());
			allocMap.put(objectID, stackTrace);
		}
		return object;
	}

	/**
	 * Prints the stack trace.
	 * 
	 * @param t
	 *            the t
	 * @return the string
	 */
	private String printStackTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter stream = new PrintWriter(stringWriter);
		StackTraceElement[] trace = t.getStackTrace();

		// Walks inward from the outermost frame and stops at the first application frame. Frames
		// 0–2, starting with getObject itself, are always left out. For example, with 10 frames
		// and the outermost application frame at index 6, frames 3–6 are printed. With no match,
		// nothing is printed.
		int count = trace.length - 1;
		for (; count >= 3; count--) {
			String tr = trace[count].toString();
			if (tr.startsWith("com.brinera.calcmgr")) {
				break;
			}
		}

		for (int i = 3; i <= count; i++) {
			stream.println("\tat " + trace[i]);
		}

		return stringWriter.toString();
	}

	/**
	 * Release the object back to the cache.
	 * 
	 * @param object
	 *            the object
	 */
	protected void releaseObject(T object) {
		// Only the exact class is accepted; subclass instances are ignored.
		if ((object == null) || (object.getClass() != objectClass)) {
			return;
		}

		if (allocMap != null) {
			String objectID = Integer.toHexString(System.identityHashCode(object));
			allocMap.remove(objectID);
		}

		// The size is read before clearObject, which may empty the object.
		int itemCount = getItemsCount(object);
		try {
			clearObject(object);
		} catch (RuntimeException e) {
			// An object that fails to clear is dropped rather than pooled half-cleared.
			GenericLogger.logStackTrace(e);
			return;
		}
		boolean parked = false;
		// Oversized objects still feed the average but are left to the garbage collector and
		// counted as discards.
		if (itemCount > maxItems) {
			if (avgSize == -1) {
				avgSize = itemCount;
			} else {
				// This is a halving running average with truncating division, weighted toward
				// recent releases. For example, an average of 10 followed by a release of 30 gives
				// 20, and a release of 0 then gives 10.
				avgSize = (avgSize + itemCount) / 2;
			}

			disCardCount++;
			return;
		}

		if (avgSize == -1) {
			avgSize = itemCount;
		} else {
			avgSize = (avgSize + itemCount) / 2;
		}

		// When the stack already holds maxSize entries the object is not parked, and overFlowCount
		// records it.
		parked = stack.add(new SoftReference<T>(object), maxSize);

		if (!parked) {
			overFlowCount++;
		}
	}

	/**
	 * Release objects in map.
	 * 
	 * @param map
	 *            the map
	 */
	protected void releaseObjectsInMap(Map<?, ?> map) {

		if (map == null) {
			return;
		}

		Object o;
		Iterator<?> it = map.keySet().iterator();
		while (it.hasNext()) {
			o = map.get(it.next());
			if (o == null) {
				continue;
			} else if (o.getClass() != objectClass) {
				// The first value of another class stops the loop. Later values are not released,
				// but the map is still cleared.
				break;
			} else {
				releaseObject((T) o);
			}
		}

		map.clear();
	}

	/**
	 * Release objects array.
	 * 
	 * @param objects
	 *            the objects
	 */
	protected void releaseObjectsArray(Object[] objects) {
		if ((objects == null) || (objects.length == 0)) {
			return;
		}

		for (Object o : objects) {
			// Unlike the map and collection variants, mismatched elements are skipped and the loop
			// continues. The array itself is left unchanged.
			if ((o != null) && (o.getClass() == objectClass)) {
				releaseObject((T) o);
			}
		}
	}

	/**
	 * Release object in collection.
	 * 
	 * @param collection
	 *            the collection
	 */
	protected void releaseObjectInCollection(Collection<?> collection) {
		if (collection == null) {
			return;
		}
		Object o;
		Iterator<?> it = collection.iterator();
		while (it.hasNext()) {
			o = it.next();
			if (o == null) {
				continue;
			} else if (o.getClass() != objectClass) {
				// As with the map, a mismatched element ends releasing, yet the collection is
				// still cleared.
				break;
			} else {
				releaseObject((T) o);
			}
		}
		collection.clear();
	}

	/**
	 * Gets the item count.
	 * 
	 * @param object
	 *            the object
	 * @return the item count
	 */
	protected abstract int getItemsCount(T object);

	/**
	 * Clear object.
	 * 
	 * @param object
	 *            the object
	 */
	protected abstract void clearObject(T object);

	/**
	 * Inits the object.
	 * 
	 * @param object
	 *            the object
	 */
	protected abstract void initObject(T object);

	/**
	 * Gets the cache count.
	 * 
	 * @return the number of objects currently in the cache.
	 */
	@Override
	public int getCount() {
		return stack.size();
	}

	/**
	 * Gets the out count.
	 * 
	 * @return the number of objects newly created because the cache was empty.
	 */
	@Override
	public long getOutCount() {
		return outCount;
	}

	/**
	 * Gets the in count
	 * 
	 * @return the number of objects served from the cache.
	 */
	@Override
	public long getInCount() {
		return inCount;
	}

	/**
	 * Gets the discard count.
	 * 
	 * @return the number of objects that were discarded.
	 */
	@Override
	public long getDiscardCount() {
		return disCardCount;
	}

	/**
	 * Get the over f low count.
	 * 
	 * @return the number of times caches were full.
	 */
	@Override
	public long getOverFlowCount() {
		return overFlowCount;
	}

	/**
	 * Gets the average count.
	 * 
	 * @return the average count size of the cache that was put back in.
	 */
	@Override
	public long getAverageCount() {
		return avgSize;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name of the cache.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the contents of the cache.
	 * 
	 * @return the contents of the cache.
	 */
	@Override
	public String getState() {
		StringBuilder b = new StringBuilder();
		getCurrentState(b);
		return b.toString();
	}

	/**
	 * Writes the current state to the stream.
	 * 
	 * @param stream
	 *            the stream
	 */
	public void getCurrentState(Object stream) {
		try {
			// getState passes a StringBuilder. Errors are ignored so that reporting never fails
			// the caller.
			StreamWriter.writeln(stream, name + " Cache:" + stack.size() + " outCount: " + outCount + " inCount: " + inCount + " disCardCount: "
					+ disCardCount + " overFlowCount: " + overFlowCount + " Average Count:" + avgSize);
			StreamWriter.writeln(stream, "");
			StreamWriter.writeln(stream, "");
		} catch (Throwable t) {
		}
	}
}
