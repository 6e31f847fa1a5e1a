package jp.norsavia.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Multi-valued String-to-String parameter list (query/form parameters, headers), kept in the
 * order the pairs were added: addParam appends, setParam replaces every value of a key.
 */
public class StrParamContext implements Cloneable
{
	/**
	 * keys.get(i) pairs with values.get(i). Every change touches both lists so they stay the same
	 * length.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	public StrParamContext()
	{
	}

	public synchronized void addParam(String key, String value)
	{
		keys.add(key);
		values.add(value);
	}

	/** The first value added under the key, or null. */
	public synchronized String getParam(String key)
	{
		// indexOf compares with equals and also finds a null key.
		int index = keys.indexOf(key);
		return (index == -1) ? null : values.get(index);
	}

	/** The first pair of the key keeps its place and takes the value; the others go. */
	public synchronized void setParam(String key, String value)
	{
		int index = keys.indexOf(key);
		if (index == -1) {
			addParam(key, value);
		} else {
			values.set(index, value);
			// Walks backwards so a removal does not shift the indexes still to visit. Pairs go
			// from both lists together to keep them aligned.
			for (int i = keys.size() - 1; i > index; i--) {
				if (key.equals(keys.get(i))) {
					keys.remove(i);
					values.remove(i);
				}
			}
		}
	}

	public synchronized void removeParam(String key)
	{
		// Backwards for the same reason as in setParam.
		for (int i = keys.size() - 1; i >= 0; i--) {
			String temp_key = keys.get(i);
			if (temp_key == null ? key == null : temp_key.equals(key)) {
				keys.remove(i);
				values.remove(i);
			}
		}
	}

	public synchronized void removeAllParams()
	{
		keys.clear();
		values.clear();
	}

	public synchronized boolean hasParam(String key)
	{
		return keys.contains(key);
	}

	public synchronized String[] getAllParamsForKey(String key)
	{
		ArrayList<String> ret_list = new ArrayList<String>();
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			String temp_key = keys.get(i);
			if (temp_key == null ? key == null : temp_key.equals(key)) {
				ret_list.add(values.get(i));
			}
		}
		return ret_list.toArray(new String[ret_list.size()]);
	}

	/** One key per pair, so it lines up with getParamValues(). */
	public synchronized String[] getParamKeys()
	{
		return keys.toArray(new String[keys.size()]);
	}

	public synchronized String[] getParamValues()
	{
		return values.toArray(new String[values.size()]);
	}

	/** Each key once, in order of first appearance. */
	public synchronized String[] getUniqueParamKeys()
	{
		// LinkedHashSet keeps first-appearance order, e.g. keys a, b, a give a, b.
		LinkedHashSet<String> unique_keys = new LinkedHashSet<String>(keys);
		return unique_keys.toArray(new String[unique_keys.size()]);
	}

	public synchronized Object clone()
	{
		// Copies both lists, not the strings, so changes to the clone leave this context alone.
		StrParamContext ret_context = new StrParamContext();
		ret_context.keys.addAll(keys);
		ret_context.values.addAll(values);
		return ret_context;
	}
}
