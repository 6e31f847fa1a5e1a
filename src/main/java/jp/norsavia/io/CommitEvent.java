package jp.norsavia.io;

import java.io.OutputStream;
import java.util.EventObject;

/**
 * Fired by an output stream when it commits the response; the source is that stream.
 */
public class CommitEvent extends EventObject
{
	public CommitEvent(OutputStream source)
	{
		// getSource() returns this stream.
		super(source);
	}
}
