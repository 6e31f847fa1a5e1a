package jp.norsavia.util;

/**
 * Plain object to synchronize on.
 */
public class SyncLockObj
{
	/**
	 * Has no state; only its identity matters as a monitor.
	 */
	public SyncLockObj()
	{
	}
}
