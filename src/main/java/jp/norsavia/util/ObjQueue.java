package jp.norsavia.util;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of Objects.
 */
public class ObjQueue
{
	private LinkedList<Object> objs = new LinkedList<Object>();

	public ObjQueue()
	{
	}

	public synchronized void put(Object obj)
	{
		objs.addLast(obj);
		// notifyAll wakes every blockingGet; each one rechecks isEmpty in its loop, so only one of
		// them takes this object.
		notifyAll();
	}

	/** The head, or null when the queue is empty. */
	public synchronized Object get()
	{
		return objs.isEmpty() ? null : objs.removeFirst();
	}

	/** Waits until an object is there; gives null if the waiting thread is interrupted. */
	public synchronized Object blockingGet()
	{
		while (objs.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// wait() has cleared the interrupt status by the time this returns; objects
				// already queued stay there.
				return null;
			}
		}
		return objs.removeFirst();
	}

	public synchronized void removeAll()
	{
		objs.clear();
	}

	public synchronized int size()
	{
		return objs.size();
	}
}
