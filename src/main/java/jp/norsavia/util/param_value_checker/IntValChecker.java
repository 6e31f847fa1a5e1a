/*
 * Accepts a value exactly when Integer.parseInt parses it, so null, blanks, decimals and numbers
 * beyond int range are rejected.
 */
package jp.norsavia.util.param_value_checker;

/**
 * Accepts what Integer.parseInt accepts.
 */
public class IntValChecker implements ParamValChecker
{
	public boolean isAcceptableValue(String value)
	{
		try
		{
			Integer.parseInt(value);
			return true;
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}
}
