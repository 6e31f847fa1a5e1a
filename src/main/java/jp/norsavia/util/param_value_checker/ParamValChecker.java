package jp.norsavia.util.param_value_checker;

/**
 * Validates the string value of a config attribute.
 */
public interface ParamValChecker
{
	/**
	 * True when the string is a value the attribute may take.
	 */
	public boolean isAcceptableValue(String value);
}
