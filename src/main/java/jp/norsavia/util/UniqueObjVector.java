package jp.norsavia.util;

/**
 * ObjVector that ignores an object it already holds.
 */
public class UniqueObjVector extends ObjVector
{
	public UniqueObjVector()
	{
	}

	public synchronized void addObj(Object obj)
	{
		// Check and add hold one lock, so concurrent addObj calls cannot both add.
		if (! objs.contains(obj)) {
			objs.add(obj);
		}
	}
}
