/*
 * Accepts every value, null included, because the argument is never read.
 */
package jp.norsavia.util.param_value_checker;

/**
 * Accepts any string.
 */
public class StrValChecker implements ParamValChecker
{
	public boolean isAcceptableValue(String value)
	{
		return true;
	}
}
