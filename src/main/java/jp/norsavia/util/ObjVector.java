package jp.norsavia.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Growable, synchronized list of Objects.
 */
public class ObjVector implements Serializable
{
	/**
	 * Subclasses that use objs directly bypass the synchronized methods.
	 */
	protected ArrayList<Object> objs;

	public ObjVector()
	{
		objs = new ArrayList<Object>();
	}

	public ObjVector(int initial_capacity)
	{
		objs = new ArrayList<Object>(initial_capacity);
	}

	/** A null array gives an empty vector. */
	public ObjVector(Object[] obj_arr)
	{
		objs = new ArrayList<Object>();
		if (obj_arr != null) {
			for (int i = 0; i < obj_arr.length; i++) {
				objs.add(obj_arr[i]);
			}
		}
	}

	public synchronized void addObj(Object obj)
	{
		objs.add(obj);
	}

	/** An index out of range gives null (HotAttrContainer.setAttr reads index -1 for unknown names). */
	public synchronized Object getObjAt(int index)
	{
		if (index < 0 || index >= objs.size()) {
			return null;
		}
		return objs.get(index);
	}

	public synchronized boolean contains(Object obj)
	{
		return objs.contains(obj);
	}

	/**
	 * -1 when absent; matching uses equals().
	 */
	public synchronized int indexOf(Object obj)
	{
		return objs.indexOf(obj);
	}

	/**
	 * Removes only the first element that equals obj; false when there is none.
	 */
	public synchronized boolean removeObj(Object obj)
	{
		return objs.remove(obj);
	}

	public synchronized int size()
	{
		return objs.size();
	}

	/** Like Collection.toArray(Object[]): the result has the runtime type of type_arr. */
	public synchronized Object[] getAllObjsAsArr(Object[] type_arr)
	{
		return objs.toArray(type_arr);
	}
}
