package jp.norsavia.util;

/**
 * Pooled object that can be reset and used again.
 */
public interface IReusableObj
{
	/**
	 * Resets the object's state so it can be handed out again.
	 */
	public void reuse();
}
