package jp.norsavia.io;

import java.io.OutputStream;

/**
 * Output stream that discards everything.
 */
public class DummyOutputStream extends OutputStream
{
	/**
	 * Every byte is dropped; array writes reach here through OutputStream's default per-byte loop.
	 */
	public void write(int b)
	{
	}
}
