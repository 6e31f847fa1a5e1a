package jp.norsavia.util;

/**
 * Told when a string init-attribute is set or removed.
 */
public interface IStrAttrActionListener
{
	public void attrChanged(String key, String value);

	/**
	 * A removal has no value, so only the key is passed.
	 */
	public void attrRemoved(String key);
}
