package jp.norsavia.util.param_value_checker;

/**
 * Accepts exactly "true" or "false" (cartons count only "true" as true).
 */
public class BoolValChecker implements ParamValChecker
{
	public boolean isAcceptableValue(String value)
	{
		// Case-sensitive; a null value throws NullPointerException.
		return value.equals("true") || value.equals("false");
	}
}
