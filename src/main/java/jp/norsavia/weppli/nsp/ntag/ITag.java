package jp.norsavia.weppli.nsp.ntag;

/**
 * A custom tag instance of an NSP page.
 */
public interface ITag
{
	/**
	 * The enclosing tag, or null at the top level.
	 */
	public ITag getParentTag();
}
