package jp.norsavia.weppli.nsp.ntag;

/**
 * Unchecked failure while handling a tag.
 */
public class TagRtException extends RuntimeException
{
	/**
	 * Unchecked, so tag code can throw it through methods that declare no exceptions.
	 */
	public TagRtException(String message)
	{
		super(message);
	}
}
