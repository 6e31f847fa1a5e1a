package jp.norsavia.weppli.nsp;

import jp.norsavia.weppli.nsp.ntag.ITag;

/**
 * Hands the page script the tag instance for a prefix and tag name ("nsp", "SayHello").
 */
public interface IPageTagManager
{
	/**
	 * prefix picks the tag set and tag_name the tag within it.
	 */
	public ITag getTag(String prefix, String tag_name);
}
