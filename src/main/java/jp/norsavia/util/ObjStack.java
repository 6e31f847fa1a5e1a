package jp.norsavia.util;

import java.util.ArrayList;

/**
 * Stack of Objects; index 0 is the bottom.
 */
public class ObjStack
{
	private ArrayList<Object> objs = new ArrayList<Object>();

	public ObjStack()
	{
	}

	public synchronized void pushObj(Object obj)
	{
		objs.add(obj);
	}

	/** Removes and returns the top, or null when empty. */
	public synchronized Object popObj()
	{
		return objs.isEmpty() ? null : objs.remove(objs.size() - 1);
	}

	/** The top, or null when empty. */
	public synchronized Object getCurrentObj()
	{
		return objs.isEmpty() ? null : objs.get(objs.size() - 1);
	}

	public synchronized Object getObjAt(int index)
	{
		// Index 0 is the bottom. Unlike popObj on an empty stack, an index out of range throws
		// IndexOutOfBoundsException.
		return objs.get(index);
	}

	public synchronized int size()
	{
		return objs.size();
	}
}
