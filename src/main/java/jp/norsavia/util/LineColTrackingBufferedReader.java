package jp.norsavia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * BufferedReader that knows where the last char from read() stood: line and column from 1,
 * as the error pages' line fragments read them.
 */
public class LineColTrackingBufferedReader extends BufferedReader
{
	/** How far mark() lets reset() go back, in chars. */
	private static final int MARK_LIMIT = 64 * 1024;

	private int line = 1;
	private int col = 0;
	/**
	 * The line moves on only at the char after '\n', so a '\n' is reported at the end of its own
	 * line.
	 */
	private boolean fg_after_newline = false;

	private int marked_line, marked_col;
	private boolean marked_fg_after_newline;

	public LineColTrackingBufferedReader(Reader reader)
	{
		super(reader);
	}

	/**
	 * Only this single-char read() moves the position; the other read methods do not update line
	 * or col.
	 */
	public int read() throws IOException
	{
		int c = super.read();
		if (c != -1)
		{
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
		}
		return c;
	}

	/**
	 * Saves line and col with the stream mark; reset() after more than MARK_LIMIT chars fails as
	 * BufferedReader does.
	 */
	public void mark() throws IOException
	{
		super.mark(MARK_LIMIT);
		marked_line = line;
		marked_col = col;
		marked_fg_after_newline = fg_after_newline;
	}

	public void reset() throws IOException
	{
		super.reset();
		line = marked_line;
		col = marked_col;
		fg_after_newline = marked_fg_after_newline;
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
