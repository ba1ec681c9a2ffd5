/*
 * Pairs a Map from key to element with an ArrayList of elements. The result is a List that keeps
 * insertion order and rejects any element whose key is already present. Keys come from an
 * IKeyGenerator, by default the element itself. The default map is a CHashMap, so String keys
 * match regardless of case. The add, set and remove methods update both structures; iterators and
 * subList expose only the list, so changes through them never reach the map.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.IKeyGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CHashList<K, V> implements List<V>, Cloneable, Serializable {
	private static final long serialVersionUID = -8693338329239258535L;
	private Map<K, V> defMap = new CHashMap<K, V>();
	private Map<K, V> map = defMap;
	private ArrayList<V> list = new ArrayList<V>();
	private IKeyGenerator<K, V> keyGen = null;


	public static class DefaultKeyGen<K, V> implements IKeyGenerator<K, V>
	{
		/**
		 * The element is its own key, so with the default map "Abc" and "ABC" count as duplicates.
		 */
		@SuppressWarnings("unchecked")
		public K generateKey(V object) {
			return (K)object;
		}
	}

	public CHashList()
	{
		this(new DefaultKeyGen<K, V>());
	}
	
	public CHashList(IKeyGenerator<K, V> keyGen)
	{
		this.keyGen = keyGen;
	}

	/**
	 * This constructor sets no key generator, so generateKey uses each element itself as its key.
	 */
	public CHashList(Map<K, V> map)
	{
		this.map = map;
	}

	public CHashList(Map<K, V> map, IKeyGenerator<K, V> keyGen)
	{
		this.map = map;
		this.keyGen = keyGen;
	}

	@SuppressWarnings("unchecked")
	public boolean contains(Object object) {
		try {
			// If key generation throws ClassCastException, the argument itself is looked up as a
			// key.
			return map.containsKey(generateKey((V)object));
		} catch (ClassCastException e) {
			return map.containsKey(object);
		}
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public V get(V object) {
		return map.get(generateKey(object));
	}
	
	public V getValue(K object) {
		return map.get(object);
	}

	public V get(int index) {
		return list.get(index);
	}

	/**
	 * The key given here is stored as is. remove(int) and set later recompute the key through
	 * generateKey, so the two keys must agree.
	 */
	public boolean add(K key, V object)
	{
		if(!containsKey(key))
		{
			map.put(key, object);	
			return list.add(object);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean add(V object) {
		K key = null;
		try {
			key = generateKey(object);
			if(map.containsKey(key))
				return false;
		} catch (ClassCastException e) {
			key = (K)object;
			if(map.containsKey(key))
				return false;
		}
		map.put(key, object);
		return list.add(object);
	}	

	@SuppressWarnings("unchecked")
	public boolean remove(Object object) {		
		try {
			// The map entry is dropped by generated key, while the list removal matches by equals.
			map.remove(generateKey((V)object));
			return list.remove(object);
		} catch (ClassCastException e) {
			return removeKey((K)object);
		}
	}

	public V remove(int index) {
		V value = list.remove(index);
		if(value != null) 
			map.remove(generateKey(value));
		return value;		
	}
	
	public boolean removeKey(K object)
	{
		V value = map.remove(object);
		if(value != null)
		{
			int count = list.size();
			V v;
			for(int i=0; i<count; i++)
			{
				v = list.get(i);
				// The list entry is matched by identity with the value from the map, so an equal
				// but distinct element stays in the list.
				if(v == value)
				{
					list.remove(i);
					return true;
				}
			}
		}		
		return false;
	}


	public boolean addAll(Collection<? extends V> c) {
		if(c != null) {
			Object[] a = c.toArray();
			for(Object o : a) {
				@SuppressWarnings("unchecked")
				V obj = (V)o;
				add(obj);
			}
			// Returns true for any non-null collection, even when every element was a duplicate
			// and nothing was added.
			return true;
		}
		return false;
	}	

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Iterator<V> iterator() {		
		return list.iterator();
	}

	public void clear() {
		if(map != null)
			map.clear();
		if(list != null)
			list.clear();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public V set(int index, V element) {
		// When the element's key is already present the list is left untouched: set returns null,
		// and add(int, V) simply returns.
		if(this.contains(element))
			return null;
		map.put(generateKey(element), element);
		V old = list.set(index, element);
		if(old != null)
			map.remove(generateKey(old));
		return old;		
	}

	public void add(int index, V element) {
		if(this.contains(element))
			return;
		map.put(generateKey(element), element);
		list.add(index, element);		
	}

	public ListIterator<V> listIterator() {
		return list.listIterator();		
	}	

	public ListIterator<V> listIterator(int index) {
		return list.listIterator(index);
	}

	public Object[] toArray() {
		return list.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}

	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	public List<V> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);
	}

	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(int index, Collection<? extends V> c) {
		throw new UnsupportedOperationException();
	}	

	@SuppressWarnings("unchecked")
	protected K generateKey(V object)
	{
		if(keyGen != null)
			return keyGen.generateKey(object);
		else
			return (K)object;
	}
	
	/**
	 * Stores the key with a null value. contains and add then treat the key as taken, yet get
	 * returns null and the list is unchanged. removeKey cannot drop it because the stored value is
	 * null.
	 */
	public void addKey(K key) {
		map.put(key, null);
		
	}
	
	/**
	 * Only defMap and the list are cleared; a map passed to a constructor keeps its entries.
	 * Afterwards every field is null, so any further call throws NullPointerException.
	 */
	public void dispose() {
		if(defMap != null)
			defMap.clear();
		if(list != null)
			list.clear();			
		defMap = null;
		map = null;
		list = null;
		keyGen = null;
	}	
}
