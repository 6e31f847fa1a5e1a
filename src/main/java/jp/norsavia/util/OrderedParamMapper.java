package jp.norsavia.util;

/**
 * Only constructed (FilterManager); no member is used.
 */
public class OrderedParamMapper
{
	/**
	 * Holds no state.
	 */
	public OrderedParamMapper()
	{
	}
}
