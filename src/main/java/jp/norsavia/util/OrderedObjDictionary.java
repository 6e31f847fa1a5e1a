/*
 * Keeps values in a LinkedHashMap, so getKeys, getValues and getValueAt follow first-insertion
 * order, and setting an existing key keeps its place. Every method is synchronized on this object.
 */
package jp.norsavia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Insertion-ordered key-to-Object dictionary.
 */
public class OrderedObjDictionary
{
	private LinkedHashMap<Object, Object> entries = new LinkedHashMap<Object, Object>();

	public OrderedObjDictionary()
	{
	}

	public synchronized Object[] getKeys()
	{
		return entries.keySet().toArray();
	}

	public synchronized Object[] getValues()
	{
		return entries.values().toArray();
	}

	/** null for an unknown key. */
	public synchronized Object getValue(Object key)
	{
		return entries.get(key);
	}

	public synchronized Object getValueAt(int index)
	{
		// Walks the values from the start, so the cost grows with index; an index at or past
		// size() makes next() throw NoSuchElementException.
		Iterator<Object> it = entries.values().iterator();
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}

	public synchronized boolean hasKey(String key)
	{
		return entries.containsKey(key);
	}

	public synchronized void setValue(String key, Object value)
	{
		entries.put(key, value);
	}

	public synchronized void removeValue(String key)
	{
		entries.remove(key);
	}

	public synchronized int size()
	{
		return entries.size();
	}
}
