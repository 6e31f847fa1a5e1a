package jp.norsavia.util.time;

import java.util.EventObject;

/**
 * One tick; the source is the firing TimeManager or TimeWorker.
 */
public class TimedEvent extends EventObject
{
	public TimedEvent(Object source)
	{
		// EventObject throws IllegalArgumentException for a null source.
		super(source);
	}
}
