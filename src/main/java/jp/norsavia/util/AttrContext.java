/*
 * Ordered map from string keys to values. Every method locks the instance, so a copy, a key or
 * value snapshot, or a positional lookup never overlaps a change made by another thread. Setting
 * an existing key keeps its original position.
 */
package jp.norsavia.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * String-keyed attribute map that keeps insertion order.
 */
public class AttrContext implements Serializable
{
	private LinkedHashMap<String, Object> attrs = new LinkedHashMap<String, Object>();

	public AttrContext()
	{
	}

	public synchronized AttrContext createCopy()
	{
		AttrContext ret_context = new AttrContext();
		// Shallow copy: keys, order and value references are shared, so changing a value object
		// shows in both contexts.
		ret_context.attrs.putAll(attrs);
		return ret_context;
	}

	public synchronized Object getAttr(String key)
	{
		return attrs.get(key);
	}

	public synchronized String getAttrAsStr(String key)
	{
		Object value = attrs.get(key);
		return (value == null) ? null : value.toString();
	}

	public synchronized void setAttr(String key, Object value)
	{
		attrs.put(key, value);
	}

	public synchronized void removeAttr(String key)
	{
		attrs.remove(key);
	}

	public synchronized void removeAllAttrs()
	{
		attrs.clear();
	}

	public synchronized boolean hasAttr(String key)
	{
		return attrs.containsKey(key);
	}

	public synchronized boolean hasAttrWithValue(Object value)
	{
		return attrs.containsValue(value);
	}

	public synchronized String[] getAttrKeys()
	{
		return attrs.keySet().toArray(new String[attrs.size()]);
	}

	public synchronized Object[] getAttrValues()
	{
		return attrs.values().toArray();
	}

	/** Like Collection.toArray(Object[]): the result has the runtime type of type_arr. */
	public synchronized Object[] getAttrValuesAsArr(Object[] type_arr)
	{
		return attrs.values().toArray(type_arr);
	}

	/** The value at the given insertion position. */
	public synchronized Object getValueAt(int index)
	{
		// Walks the values in insertion order; with values a, b, c, index 2 skips a and b and
		// returns c. An index of size or more throws NoSuchElementException, and a negative index
		// returns the first value.
		Iterator<Object> it = attrs.values().iterator();
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}

	public synchronized int size()
	{
		return attrs.size();
	}
}
