package jp.norsavia.util;

import java.util.ArrayList;

/**
 * Growable list of Strings. Access is synchronized on a lock object: the vector itself, or the
 * object given to StrVector(String[], Object) (FileUploaderTag passes itself).
 */
public class StrVector
{
	private ArrayList<String> strs;
	/**
	 * Every method synchronizes on this object. A caller holding the same lock can make several
	 * calls in a row as one step.
	 */
	private Object lock;

	public StrVector()
	{
		strs = new ArrayList<String>();
		lock = this;
	}

	public StrVector(int initial_capacity)
	{
		strs = new ArrayList<String>(initial_capacity);
		lock = this;
	}

	public StrVector(String[] str_arr)
	{
		this(str_arr, null);
	}

	/** A null array gives an empty vector; a null lock means the vector locks on itself. */
	public StrVector(String[] str_arr, Object lock)
	{
		strs = new ArrayList<String>();
		// Null means the vector is its own lock, as with the other constructors.
		this.lock = (lock == null) ? this : lock;
		if (str_arr != null) {
			for (int i = 0; i < str_arr.length; i++) {
				strs.add(str_arr[i]);
			}
		}
	}

	public void addStr(String str)
	{
		synchronized (lock) {
			strs.add(str);
		}
	}

	public String getStrAt(int index)
	{
		synchronized (lock) {
			// Throws IndexOutOfBoundsException outside 0..size()-1.
			return strs.get(index);
		}
	}

	/** Same as getStrAt(int). */
	public String strAt(int index)
	{
		return getStrAt(index);
	}

	public void setStrAt(int index, String str)
	{
		synchronized (lock) {
			strs.set(index, str);
		}
	}

	public void removeStrAt(int index)
	{
		synchronized (lock) {
			strs.remove(index);
		}
	}

	/** Null-safe: indexOf(null) finds a stored null, else -1. */
	public int indexOf(String str)
	{
		synchronized (lock) {
			return strs.indexOf(str);
		}
	}

	public boolean contains(String str)
	{
		// Takes the lock only once, through indexOf.
		return indexOf(str) != -1;
	}

	public int size()
	{
		synchronized (lock) {
			return strs.size();
		}
	}

	public String[] getAllStrs()
	{
		synchronized (lock) {
			// A new array, so later changes to the vector do not show in it.
			return strs.toArray(new String[strs.size()]);
		}
	}
}
