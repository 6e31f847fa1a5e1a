package jp.norsavia.util;

/**
 * Worker that calls processRun() in a loop on its own thread while active. Not a Thread itself:
 * each start after the loop has ended runs a new Thread, so start/stop/start works on reload.
 * Passivating only lets the loop end after the current processRun(); activating before it has
 * ended keeps the same thread looping.
 */
public abstract class StdThread
{
	private Thread thread = null;
	private boolean fg_active = false;

	/** One pass of the loop; returning false ends the loop. */
	protected abstract boolean processRun();

	/** Forces an end to whatever the worker is blocked on; called by shutdown(). */
	public abstract void kill();

	public synchronized void activate()
	{
		fg_active = true;
		if (thread == null)
		{
			// The thread is started under the lock, so its first keepLooping waits until activate
			// returns.
			thread = new Thread(this::runLoop, getClass().getSimpleName());
			thread.start();
		}
	}

	public synchronized void passivate()
	{
		fg_active = false;
	}

	/** Active and its thread has not left the loop. */
	public synchronized boolean isRunning()
	{
		return fg_active && thread != null;
	}

	public void start()
	{
		activate();
	}

	/** Passivates and interrupts the thread so that a sleep() ends at once. */
	public synchronized void stop()
	{
		passivate();
		if (thread != null)
		{
			// The interrupt also ends wait() and interruptible blocking calls in processRun.
			thread.interrupt();
		}
	}

	public void shutdown()
	{
		passivate();
		// kill() is called outside the lock, so it can run while processRun is blocked.
		kill();
	}

	/** Same as shutdown(); NCronWorker relies on it for IRebuildableObj.destroy(). */
	public void destroy()
	{
		shutdown();
	}

	protected static void sleep(long ms) throws InterruptedException
	{
		Thread.sleep(ms);
	}

	private void runLoop()
	{
		try
		{
			while (keepLooping() && processRun())
			{
			}
		}
		finally
		{
			synchronized (this)
			{
				// Cleared only if still ours: keepLooping may already have cleared it and activate
				// started a newer thread that must not be lost. A false return or an exception
				// from processRun frees the thread here.
				if (thread == Thread.currentThread())
				{
					thread = null;
				}
			}
		}
	}

	/** Decides, under the lock activate() takes, whether the loop goes on; on exit the thread is let go here. */
	private synchronized boolean keepLooping()
	{
		if (!fg_active)
		{
			// Cleared under the same lock activate checks, so an activate after this starts a new
			// thread instead of relying on one that is leaving.
			thread = null;
			return false;
		}
		// an interrupt from a stop() that a start() has undone is dropped
		Thread.interrupted();
		return true;
	}
}
