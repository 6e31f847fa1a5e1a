package jp.norsavia.io;

import java.io.IOException;

/**
 * Unchecked wrapper for an IOException raised while committing.
 */
public class CommitRuntimeException extends RuntimeException
{
	public CommitRuntimeException(IOException ioe)
	{
		// The IOException is kept as the cause.
		super(ioe);
	}
}
