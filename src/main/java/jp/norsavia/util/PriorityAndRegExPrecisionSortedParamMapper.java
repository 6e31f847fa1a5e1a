package jp.norsavia.util;

import java.util.ArrayList;

/**
 * Pattern-to-value map, several values per pattern allowed, kept sorted so that the entry to use
 * comes first:
 * 1. higher priority first: priority strings are dotted numbers ("delegate.file.file_sub.usr.
 *    hierarchy.sib", see the context cores' getVerifiedPriorityStr) compared part by part as
 *    numbers, a missing part counting as 0, so "1.0" is above "0.9.9";
 * 2. at equal priority the more precise pattern first (comparePrecision);
 * 3. otherwise in the order added.
 * A pattern is a glob where '*' stands for any run of characters (also none and '/'), e.g. "*",
 * "/hello", "*.nsp", "/app/*"; without '*' it must equal the whole key.
 */
public class PriorityAndRegExPrecisionSortedParamMapper
{
	protected boolean fg_ignore_case;
	/** Keys are plain names, not patterns: only priority sorts them. */
	protected boolean fg_literal_keys;

	/**
	 * Parallel lists: index i in keys, values and priorities is one entry, so every change must
	 * touch all three at the same index.
	 */
	protected ArrayList<String> keys = new ArrayList<String>();
	protected ArrayList<Object> values = new ArrayList<Object>();
	protected ArrayList<String> priorities = new ArrayList<String>();

	public PriorityAndRegExPrecisionSortedParamMapper(boolean fg_ignore_case, boolean fg_literal_keys)
	{
		this.fg_ignore_case = fg_ignore_case;
		this.fg_literal_keys = fg_literal_keys;
	}

	public synchronized void addMap(String map_pattern, Object value, String priority)
	{
		insert(map_pattern, value, priority);
	}

	/** The value of the first (best) pattern matching key, or null. */
	public synchronized Object getMappedParam(String key)
	{
		// Linear scan; the first match is the best one because of the sort order insert keeps.
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			if (matchesKey(keys.get(i), key)) {
				return values.get(i);
			}
		}
		return null;
	}

	/** The values of every pattern matching key, best first, as an array of type_arr's type. */
	public synchronized Object[] getAllMappedParamsForKeyAsArr(String key, Object[] type_arr)
	{
		ArrayList<Object> ret_list = new ArrayList<Object>();
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			if (matchesKey(keys.get(i), key)) {
				ret_list.add(values.get(i));
			}
		}
		return ret_list.toArray(type_arr);
	}

	public synchronized String[] getMapParamKeys()
	{
		return keys.toArray(new String[keys.size()]);
	}

	public synchronized Object[] getMapParamValuesAsArr(Object[] type_arr)
	{
		return values.toArray(type_arr);
	}

	public synchronized boolean hasMapWithKeyAndValue(String map_pattern, Object value)
	{
		return indexOfKeyAndValue(map_pattern, value) != -1;
	}

	public synchronized boolean hasMapWithValue(Object value)
	{
		return values.contains(value);
	}

	public synchronized void removeMapWithValue(String map_pattern, Object value)
	{
		int index = indexOfKeyAndValue(map_pattern, value);
		if (index != -1) {
			removeAt(index);
		}
	}

	/** Inserts after every entry that ranks the same or higher. */
	protected void insert(String key, Object value, String priority)
	{
		int index = keys.size();
		// Finds the first entry the new one strictly outranks, so ranking entries go after equals
		// in add order. Priority "1" into ["2", "1", "0"] gives index 2.
		for (int i = 0; i < keys.size(); i++) {
			int cmp = comparePriority(priority, priorities.get(i));
			// With literal keys, precision is not used and equal priorities keep add order.
			if (cmp == 0 && ! fg_literal_keys) {
				cmp = comparePrecision(key, keys.get(i));
			}
			if (cmp > 0) {
				index = i;
				break;
			}
		}
		keys.add(index, key);
		values.add(index, value);
		priorities.add(index, priority);
	}

	protected void removeAt(int index)
	{
		keys.remove(index);
		values.remove(index);
		priorities.remove(index);
	}

	protected void removeAllWithKey(String key)
	{
		// Going backwards means a removal never shifts an index not yet visited.
		for (int i = keys.size() - 1; i >= 0; i--) {
			if (keyEquals(keys.get(i), key)) {
				removeAt(i);
			}
		}
	}

	protected int indexOfKey(String key)
	{
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			if (keyEquals(keys.get(i), key)) {
				return i;
			}
		}
		return -1;
	}

	protected int indexOfKeyAndValue(String key, Object value)
	{
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			Object temp_value = values.get(i);
			if (keyEquals(keys.get(i), key)
				&& (temp_value == null ? value == null : temp_value.equals(value))) {
				return i;
			}
		}
		return -1;
	}

	protected boolean keyEquals(String a, String b)
	{
		if (a == null || b == null) {
			// Two nulls are equal; null never equals a non-null key.
			return a == b;
		}
		return fg_ignore_case ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	protected boolean matchesKey(String pattern, String key)
	{
		// Literal mode and null arguments use exact equality, so a null pattern matches only a
		// null key.
		if (fg_literal_keys || pattern == null || key == null) {
			return keyEquals(pattern, key);
		}
		if (fg_ignore_case) {
			pattern = pattern.toLowerCase();
			key = key.toLowerCase();
		}
		// glob match, '*' = any run of characters
		int p = 0, k = 0, star = -1, mark = 0;
		int p_len = pattern.length(), k_len = key.length();
		while (k < k_len) {
			if (p < p_len && pattern.charAt(p) == '*') {
				star = p++;
				mark = k;
			} else if (p < p_len && pattern.charAt(p) == key.charAt(k)) {
				p++;
				k++;
			} else if (star != -1) {
				// On a mismatch, the last '*' absorbs one more key char and matching retries after
				// it: "*.nsp" against "a.b.nsp" retries until ".nsp" lines up.
				p = star + 1;
				k = ++mark;
			} else {
				return false;
			}
		}
		while (p < p_len && pattern.charAt(p) == '*') {
			p++;
		}
		return p == p_len;
	}

	/**
	 * Above 0 when priority a ranks higher than b: dotted parts compared left to right as numbers
	 * (as text when not numeric), a missing part counting as "0".
	 */
	static int comparePriority(String a, String b)
	{
		// A null priority has no parts, so it ties with "0". "" is one non-numeric part and
		// compares as text below "0".
		String[] a_arr = (a == null) ? new String[0] : a.split("\\.");
		String[] b_arr = (b == null) ? new String[0] : b.split("\\.");
		int count = Math.max(a_arr.length, b_arr.length);
		for (int i = 0; i < count; i++) {
			String a_part = (i < a_arr.length) ? a_arr[i].trim() : "0";
			String b_part = (i < b_arr.length) ? b_arr[i].trim() : "0";
			int cmp;
			try {
				// Parts too long for a long, or non-numeric parts, fall back to text comparison;
				// "1.0" equals "1" because a missing part is "0".
				cmp = Long.compare(Long.parseLong(a_part), Long.parseLong(b_part));
			} catch (NumberFormatException nfe) {
				cmp = a_part.compareTo(b_part);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Above 0 when pattern a is more precise than b: a pattern without '*' beats one with '*';
	 * then more literal characters; then fewer '*'; then a longer literal start.
	 * "/hello" > "/app/*" > "*.nsp" > "*.nsp*" > "*".
	 */
	static int comparePrecision(String a, String b)
	{
		int a_stars = countStars(a), b_stars = countStars(b);
		// Exactly one of the two has a '*', and the literal one wins.
		if ((a_stars == 0) != (b_stars == 0)) {
			return (a_stars == 0) ? 1 : -1;
		}
		int cmp = (a.length() - a_stars) - (b.length() - b_stars);
		if (cmp == 0) {
			cmp = b_stars - a_stars;
		}
		if (cmp == 0) {
			// Last tie-break: the longer literal text before the first '*' wins.
			cmp = literalStart(a) - literalStart(b);
		}
		return cmp;
	}

	private static int countStars(String pattern)
	{
		int count = 0;
		for (int i = 0; i < pattern.length(); i++) {
			if (pattern.charAt(i) == '*') {
				count++;
			}
		}
		return count;
	}

	private static int literalStart(String pattern)
	{
		int index = pattern.indexOf('*');
		return (index == -1) ? pattern.length() : index;
	}
}
