package jp.norsavia.util;

/**
 * Opaque privilege key, compared by identity.
 */
public class LockKeyObj
{
	/**
	 * Equality is by identity only: two keys match only if they are the same instance.
	 */
	public LockKeyObj()
	{
	}
}
