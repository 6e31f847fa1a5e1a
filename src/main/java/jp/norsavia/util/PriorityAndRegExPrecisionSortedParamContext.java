package jp.norsavia.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Name-to-value context where several values may share a name; kept sorted by priority (see
 * PriorityAndRegExPrecisionSortedParamMapper), so getParam gives the winning value of a name.
 * Names are looked up exactly.
 */
public class PriorityAndRegExPrecisionSortedParamContext extends PriorityAndRegExPrecisionSortedParamMapper
{
	public PriorityAndRegExPrecisionSortedParamContext(boolean fg_ignore_case, boolean fg_literal_keys)
	{
		super(fg_ignore_case, fg_literal_keys);
	}

	public synchronized void addParam(String key, Object value, String priority)
	{
		// Values already under the name stay; the new one goes after those ranking the same or
		// higher.
		insert(key, value, priority);
	}

	/** Replaces every value of the name. */
	public synchronized void setParam(String key, Object value, String priority)
	{
		removeAllWithKey(key);
		insert(key, value, priority);
	}

	/** The highest-priority value of the name, or null. */
	public synchronized Object getParam(String key)
	{
		int index = indexOfKey(key);
		// The first index is the best one, because insert keeps the list best first; the name is
		// compared with keyEquals, not glob-matched.
		return (index == -1) ? null : values.get(index);
	}

	public synchronized boolean hasParam(String key)
	{
		return indexOfKey(key) != -1;
	}

	public synchronized boolean hasParamWithValue(Object value)
	{
		return values.contains(value);
	}

	/** Every value, best first, including values outranked under the same name. */
	public synchronized Object[] getParamValues()
	{
		return values.toArray();
	}

	public synchronized Object[] getParamValuesAsArr(Object[] type_arr)
	{
		return values.toArray(type_arr);
	}

	public synchronized void removeParamWithKeyAndValue(String key, Object value)
	{
		// Only the first entry with both this key and this value is removed; any duplicates stay.
		int index = indexOfKeyAndValue(key, value);
		if (index != -1) {
			removeAt(index);
		}
	}

	public synchronized void removeAllParams()
	{
		// All three lists are cleared together so their indices stay aligned.
		keys.clear();
		values.clear();
		priorities.clear();
	}

	/** One line per entry, in order: "key = value (priority)". */
	public synchronized void emit(OutputStream out)
	{
		// A wrapping PrintStream is flushed but not closed, so out stays open.
		PrintStream print_stream = (out instanceof PrintStream) ? (PrintStream) out : new PrintStream(out);
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			print_stream.println(keys.get(i) + " = " + values.get(i) + " (" + priorities.get(i) + ")");
		}
		print_stream.flush();
	}
}
