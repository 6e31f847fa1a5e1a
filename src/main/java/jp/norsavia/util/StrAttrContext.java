/*
 * Holds string attributes in a LinkedHashMap, so keys and values come back in the order each key
 * was first put. Every accessor locks the instance, but getAttrKeys and getAttrValues are separate
 * calls, so another thread may change the map between them.
 */
package jp.norsavia.util;

import java.util.LinkedHashMap;

/**
 * String-to-String attribute map that keeps insertion order.
 */
public class StrAttrContext
{
	private LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();

	public StrAttrContext()
	{
	}

	/** Pairs keys[i] with values[i]. */
	public StrAttrContext(String[] keys, String[] values)
	{
		// values must be at least as long as keys, or an ArrayIndexOutOfBoundsException is thrown.
		// A repeated key keeps its first position but takes the later value.
		for (int i = 0; i < keys.length; i++) {
			attrs.put(keys[i], values[i]);
		}
	}

	public synchronized String getAttr(String key)
	{
		return attrs.get(key);
	}

	public synchronized void setAttr(String key, String value)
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

	public synchronized String[] getAttrKeys()
	{
		return attrs.keySet().toArray(new String[attrs.size()]);
	}

	public synchronized String[] getAttrValues()
	{
		return attrs.values().toArray(new String[attrs.size()]);
	}
}
