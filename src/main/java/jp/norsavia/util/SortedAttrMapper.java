package jp.norsavia.util;

/**
 * One value per pattern, most precise pattern first (no priorities; see
 * PriorityAndRegExPrecisionSortedParamMapper for the matching and precision rules).
 * getAttr looks a pattern up exactly; getMappedAttr finds the best pattern matching a key.
 */
public class SortedAttrMapper extends PriorityAndRegExPrecisionSortedParamMapper
{
	public SortedAttrMapper(boolean fg_ignore_case)
	{
		super(fg_ignore_case, false);
	}

	/** Replaces any value already mapped by the pattern. */
	public synchronized void setMap(String map_pattern, Object value)
	{
		removeAllWithKey(map_pattern);
		// Every entry has priority "", so priorities always tie and pattern precision alone sets
		// the order.
		insert(map_pattern, value, "");
	}

	public synchronized void removeMap(String map_pattern)
	{
		removeAllWithKey(map_pattern);
	}

	public synchronized Object getAttr(String map_pattern)
	{
		// Exact lookup of the pattern text using keyEquals, not a glob match.
		int index = indexOfKey(map_pattern);
		return (index == -1) ? null : values.get(index);
	}

	public synchronized Object getMappedAttr(String key)
	{
		// Glob match; the first matching pattern is the most precise one.
		return getMappedParam(key);
	}

	public synchronized String[] getMapAttrKeys()
	{
		return getMapParamKeys();
	}

	public synchronized Object[] getMapAttrValuesAsArr(Object[] type_arr)
	{
		return getMapParamValuesAsArr(type_arr);
	}
}
