/*
 * Appends strings at the tail of a linked list under the instance lock, keeping arrival order.
 */
package jp.norsavia.util;

import java.util.LinkedList;

/**
 * FIFO of Strings.
 */
public class StrQueue
{
	private LinkedList<String> strs = new LinkedList<String>();

	public StrQueue()
	{
	}

	public synchronized void add(String str)
	{
		strs.addLast(str);
	}
}
