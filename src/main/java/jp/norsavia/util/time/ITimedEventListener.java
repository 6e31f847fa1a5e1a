package jp.norsavia.util.time;

/**
 * Receives the ticks of a TimeManager or TimeWorker.
 */
public interface ITimedEventListener
{
	/**
	 * Called on the firing timer's thread; a RuntimeException thrown here is caught and printed
	 * there.
	 */
	public void processTimedEvent(TimedEvent timedEvent);
}
