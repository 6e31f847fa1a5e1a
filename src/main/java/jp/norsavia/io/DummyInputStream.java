/*
 * Input stream that reports end of stream on every read.
 */
package jp.norsavia.io;

import java.io.InputStream;

/**
 * Always-empty input stream.
 */
public class DummyInputStream extends InputStream
{
	public int read()
	{
		return -1;
	}
}
