package jp.norsavia.util;

/**
 * One value per pattern, sorted by priority and then pattern precision (see
 * PriorityAndRegExPrecisionSortedParamMapper).
 */
public class PriorityAndRegExPrecisionSortedAttrMapper extends PriorityAndRegExPrecisionSortedParamMapper
{
	public PriorityAndRegExPrecisionSortedAttrMapper(boolean fg_ignore_case, boolean fg_literal_keys)
	{
		super(fg_ignore_case, fg_literal_keys);
	}

	/** Replaces any value already mapped by the pattern. */
	public synchronized void setMap(String map_pattern, Object value, String priority)
	{
		// Removing first lets the new value be placed again by its priority instead of staying in
		// the old slot.
		removeAllWithKey(map_pattern);
		insert(map_pattern, value, priority);
	}

	public synchronized String[] getMapAttrKeys()
	{
		return getMapParamKeys();
	}

	public synchronized Object[] getMapAttrValues()
	{
		// Same order as getMapAttrKeys and getMapAttrPriorities: index i in each array is the same
		// entry.
		return values.toArray();
	}

	public synchronized String[] getMapAttrPriorities()
	{
		return priorities.toArray(new String[priorities.size()]);
	}
}
