package jp.norsavia.util.time;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sub-timer: listens to a faster timer and passes a tick on to its own listeners once every
 * period_ms (e.g. a per-minute worker fed by a per-second TimeManager).
 */
public class TimeWorker implements ITimedEventListener
{
	protected final long period_ms;
	private long next_fire_time_ms;
	/**
	 * Copy-on-write, so listeners may be added or removed during a tick, even from a listener,
	 * while fireTimedEvent iterates.
	 */
	private final CopyOnWriteArrayList<ITimedEventListener> listeners = new CopyOnWriteArrayList<ITimedEventListener>();

	public TimeWorker(long period_ms)
	{
		this.period_ms = period_ms;
		// The first tick is passed on one period after construction.
		next_fire_time_ms = System.currentTimeMillis() + period_ms;
	}

	public void addTimedEventListener(ITimedEventListener timedEventListener)
	{
		listeners.addIfAbsent(timedEventListener);
	}

	public void removeTimedEventListener(ITimedEventListener timedEventListener)
	{
		listeners.remove(timedEventListener);
	}

	public void processTimedEvent(TimedEvent timedEvent)
	{
		long now = System.currentTimeMillis();
		if (now >= next_fire_time_ms)
		{
			// Stays on the period grid; after a long stall it restarts from now instead of catching up.
			next_fire_time_ms += period_ms;
			// E.g. period 60000 and next 60000: a tick at 60500 sets next to 120000. At 200000,
			// 120000 is already past, so next becomes 260000.
			if (next_fire_time_ms <= now)
			{
				next_fire_time_ms = now + period_ms;
			}
			fireTimedEvent();
		}
	}

	/** A failing listener is reported and does not stop the others or the timer. */
	protected void fireTimedEvent()
	{
		TimedEvent timedEvent = new TimedEvent(this);
		for (ITimedEventListener timedEventListener : listeners)
		{
			try
			{
				timedEventListener.processTimedEvent(timedEvent);
			}
			catch (RuntimeException re)
			{
				// Only RuntimeException is caught; an Error still ends the loop and the tick.
				re.printStackTrace();
			}
		}
	}
}
