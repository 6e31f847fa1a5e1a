package jp.norsavia.util;

import jp.norsavia.firecat.config.PrevAttrContainer;

/**
 * Insertion-ordered String-to-String dictionary: PrevAttrContainer already provides it
 * (getValue(null) gives null, indexOfKey(null) gives -1).
 */
public class OrderedStrDictionary extends PrevAttrContainer
{
	/**
	 * Adds nothing; all behaviour comes from PrevAttrContainer.
	 */
	public OrderedStrDictionary()
	{
	}
}
