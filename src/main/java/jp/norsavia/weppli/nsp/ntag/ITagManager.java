package jp.norsavia.weppli.nsp.ntag;

/**
 * Creates the tags of one prefix by tag name.
 */
public interface ITagManager
{
	/**
	 * null when no tag of that name is known.
	 */
	public ITag getTag(String tag_name);

	/**
	 * Takes back a tag that getTag handed out.
	 */
	public void reuseTag(ITag iTag);
}
