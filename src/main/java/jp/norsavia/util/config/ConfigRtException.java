package jp.norsavia.util.config;

/**
 * Unchecked configuration error, for code that does not declare ConfigException.
 */
public class ConfigRtException extends RuntimeException
{
	public ConfigRtException()
	{
	}

	public ConfigRtException(String msg_str)
	{
		super(msg_str);
	}

	public ConfigRtException(Throwable wrapped_e)
	{
		// As with RuntimeException(Throwable), the message becomes the cause's toString().
		super(wrapped_e);
	}

	public ConfigRtException(String msg_str, Throwable wrapped_e)
	{
		super(msg_str, wrapped_e);
	}
}
