package jp.norsavia.util;

/**
 * Reads a StringBuffer char by char, knowing where the last char stood; the first char is at
 * (start_line, start_col) and a line after '\n' starts at column 1.
 */
public class LineColTrackingStringBufferReader
{
	private final StringBuffer strBuffer;
	private int pos = 0;
	private int line;
	private int col;
	private boolean fg_after_newline = false;

	public LineColTrackingStringBufferReader(StringBuffer strBuffer, int start_line, int start_col)
	{
		this.strBuffer = strBuffer;
		line = start_line;
		col = start_col - 1;
	}

	/** The next char, or -1 at the end. */
	public int read()
	{
		// The length is read on every call, so chars appended to the buffer after construction are
		// read too.
		if (pos >= strBuffer.length())
		{
			return -1;
		}
		char c = strBuffer.charAt(pos++);
		if (fg_after_newline)
		{
			line++;
			col = 1;
		}
		else
		{
			col++;
		}
		fg_after_newline = (c == '\n');
		return c;
	}

	public int getPreviousCharLineNumber()
	{
		return line;
	}

	public int getPreviousCharColNumber()
	{
		return col;
	}
}
