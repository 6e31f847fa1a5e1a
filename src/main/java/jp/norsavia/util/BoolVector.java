/*
 * List of booleans whose methods lock the instance; values are stored as boxed Boolean.
 */
package jp.norsavia.util;

import java.util.ArrayList;

/**
 * Growable list of booleans.
 */
public class BoolVector
{
	private ArrayList<Boolean> bools;

	public BoolVector()
	{
		bools = new ArrayList<Boolean>();
	}

	public BoolVector(int initial_capacity)
	{
		bools = new ArrayList<Boolean>(initial_capacity);
	}

	public synchronized void addBool(boolean value)
	{
		bools.add(Boolean.valueOf(value));
	}

	public synchronized boolean getBoolAt(int index)
	{
		// An index outside 0 to size-1 throws IndexOutOfBoundsException.
		return bools.get(index).booleanValue();
	}

	public synchronized void setBoolAt(int index, boolean value)
	{
		bools.set(index, Boolean.valueOf(value));
	}
}
