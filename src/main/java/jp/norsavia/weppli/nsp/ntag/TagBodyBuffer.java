package jp.norsavia.weppli.nsp.ntag;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

/**
 * In-memory body buffer of a tag ("Motor.TagBodyBuffer"): it collects the tag body as a string.
 * For pipe_out it also remembers the buffer it replaced, so the page can switch back to it.
 */
public class TagBodyBuffer extends ANspBodyBuffer
{
	protected StringBuffer strBuffer = new StringBuffer();
	protected ANspBodyBuffer surroundingBuffer = null;

	public String getBufferAsStr()
	{
		return strBuffer.toString();
	}

	public ANspBodyBuffer getSurroundingBuffer()
	{
		return surroundingBuffer;
	}

	public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer)
	{
		this.surroundingBuffer = surroundingBuffer;
	}

	public void write(char[] char_arr, int off, int len)
	{
		strBuffer.append(char_arr, off, len);
	}

	public void write(int param_char)
	{
		// The cast keeps only the low 16 bits, so a code point above 0xFFFF is not written whole.
		strBuffer.append((char)param_char);
	}

	// Nothing is ever sent, so there is nothing to flush or close and a reset never fails.
	public void flush()
	{
	}

	public void close()
	{
	}

	public void resetBuffer()
	{
		strBuffer.setLength(0);
	}

	public void resetBufferWithNoException()
	{
		strBuffer.setLength(0);
	}

	public int getBufferSize()
	{
		// The capacity, not the length: the buffer grows on demand, so this is the current
		// allocation rather than a limit.
		return strBuffer.capacity();
	}

	public int getBufferSizeRemaining()
	{
		// Room left before the StringBuffer grows again; writes past it still succeed.
		return strBuffer.capacity() - strBuffer.length();
	}

	public boolean isAutoFlush()
	{
		return false;
	}
}
