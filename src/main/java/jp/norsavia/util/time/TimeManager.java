package jp.norsavia.util.time;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Root timer: once activated, a daemon thread ticks its listeners every period_ms.
 */
public class TimeManager extends TimeWorker
{
	private Timer timer = null;

	public TimeManager(long period_ms)
	{
		super(period_ms);
	}

	public synchronized void activate()
	{
		// Later calls do nothing. The first tick comes one period after activation.
		if (timer == null)
		{
			// Daemon thread, so the timer never keeps the JVM alive.
			timer = new Timer("TimeManager", true);
			timer.scheduleAtFixedRate(new TimerTask()
			{
				public void run()
				{
					fireTimedEvent();
				}
			}, period_ms, period_ms);
		}
	}
}
