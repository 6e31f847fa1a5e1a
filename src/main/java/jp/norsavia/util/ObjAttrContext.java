/*
 * Wraps a LinkedHashMap so that attributes keep the order in which their keys were first set;
 * setting an existing key replaces its value without moving it. Every method is synchronized on
 * this object.
 */
package jp.norsavia.util;

import java.util.LinkedHashMap;

/**
 * Attribute map with Object keys, kept in insertion order.
 */
public class ObjAttrContext
{
	private LinkedHashMap<Object, Object> attrs = new LinkedHashMap<Object, Object>();

	public ObjAttrContext()
	{
	}

	public synchronized Object getAttr(Object key)
	{
		return attrs.get(key);
	}

	public synchronized void setAttr(Object key, Object value)
	{
		attrs.put(key, value);
	}

	public synchronized void removeAttr(Object key)
	{
		attrs.remove(key);
	}

	public synchronized boolean hasAttr(Object key)
	{
		return attrs.containsKey(key);
	}

	/** Like Collection.toArray(Object[]). */
	public synchronized Object[] getAttrValuesAsArr(Object[] type_arr)
	{
		return attrs.values().toArray(type_arr);
	}
}
