package jp.norsavia.util.config;

/**
 * Checked error in the configuration (carton) tree.
 */
public class ConfigException extends Exception
{
	public ConfigException(String msg_str)
	{
		super(msg_str);
	}

	public ConfigException(Throwable wrapped_e)
	{
		// The message becomes the cause's toString(), as with Exception(Throwable).
		super(wrapped_e);
	}

	public ConfigException(String msg_str, Throwable wrapped_e)
	{
		super(msg_str, wrapped_e);
	}
}
