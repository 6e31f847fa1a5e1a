/*
 * Provides per-second, per-minute and per-half-hour timed events by chaining timers. The manager
 * itself is a TimeManager with a 1000 ms slice and holds the per-second listeners. init adds a 60
 * 000 ms TimeWorker to it as a listener, and a 1 800 000 ms TimeWorker listens to that minute
 * worker. Callers register at whichever level they need through the add and remove pairs, which
 * all lock the same monitor as init.
 */
package jp.norsavia.firecat.time;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.time.ITimedEventListener;
import jp.norsavia.util.time.TimeManager;
import jp.norsavia.util.time.TimeWorker;

public class MotorTimeManager extends TimeManager
{
	// ---------------------------------------------------------------------- //
	// constants.                                                             //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// private variables.                                                     //
	// ---------------------------------------------------------------------- //
	private AttrContext initAttrContext = null;

 /**
  * Guards init so that its body runs at most once.
  */
 private boolean fg_class_inited = false;
	
 private TimeWorker perMinuteTimeWorker = null;
 private TimeWorker perHalfHourTimeWorker = null;
	
	/**
	 * Set to this in the constructor, so the listener methods and init's synchronized (this) share
	 * one monitor.
	 */
	private Object syncLock = null;
	
	// ---------------------------------------------------------------------- //
	// protected variables.                                                   //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
 // private methods.                                                       //
 // ---------------------------------------------------------------------- //
 
	// ---------------------------------------------------------------------- //
	// protected methods.                                                     //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
 // public methods.                                                        //
 // ---------------------------------------------------------------------- //
	public MotorTimeManager()
	{
	 // set the maximum period of time slice to 1 sec						
  super(1000L);
		syncLock = this;

		perMinuteTimeWorker = new TimeWorker(60 * 1000L);
	 // 30 * 60 * 1000 = 1 800 000 ms.
	 perHalfHourTimeWorker = new TimeWorker(30 * 60 * 1000L);
		
	 // The half-hour worker hangs off the minute worker rather than the manager, so it is reached
	 // only through the minute worker.
	 perMinuteTimeWorker.addTimedEventListener(perHalfHourTimeWorker);
	}
	
 public void init(AttrContext p_initAttrContext)
 {
		synchronized (this)
		{
				// A second call does nothing: the first context is kept and the minute worker is
				// not added twice.
				if (!fg_class_inited)
				{
					initAttrContext = p_initAttrContext;

		  	// Until this runs, the minute worker, and through it the half-hour worker, is not
		  	// attached to this manager.
		  	this.addTimedEventListener(perMinuteTimeWorker);
						
					fg_class_inited = true;
				}
			}
	}

 public void addPerSecondTimedEventListener(ITimedEventListener timedEventListener)
 {
		synchronized (syncLock)
		{
	  // Per-second listeners go straight onto the manager itself.
	  this.addTimedEventListener(timedEventListener);
		}
	}
	
	public void removePerSecondTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			this.removeTimedEventListener(timedEventListener);
		}
	}
	
 public void addPerMinuteTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
	  perMinuteTimeWorker.addTimedEventListener(timedEventListener);
	 }
	}

 public void removePerMinuteTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
 			perMinuteTimeWorker.removeTimedEventListener(timedEventListener);
		}
	}
	
	public void addPerHalfHourTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perHalfHourTimeWorker.addTimedEventListener(timedEventListener);
		}
	}
	
	public void removePerHalfHourTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perHalfHourTimeWorker.removeTimedEventListener(timedEventListener);
		}
	}
	
	public long getCurrTimeMs()
	{
	 // Wall-clock milliseconds since the epoch, read directly from the system rather than from the
	 // timers.
	 return System.currentTimeMillis();
 }
}
