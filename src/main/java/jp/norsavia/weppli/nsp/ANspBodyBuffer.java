package jp.norsavia.weppli.nsp;

import java.io.Writer;

/**
 * Body buffer of an NSP page or tag (the "resOut" of the page script): a Writer whose methods throw
 * no checked exception, with print/println and control of the buffer.
 */
public abstract class ANspBodyBuffer extends Writer
{
	public static final String CRLF = "\r\n";

	public ANspBodyBuffer()
	{
	}

	/**
	 * Narrows Writer's methods: implementations throw no IOException, so page scripts need no try
	 * blocks.
	 */
	public abstract void write(char[] char_arr, int off, int len);

	public abstract void write(int param_char);

	public abstract void flush();

	public abstract void close();

	/**
	 * Drops what is buffered; throws IllegalStateException when output was already sent.
	 */
	public abstract void resetBuffer();

	public abstract void resetBufferWithNoException();

	public abstract int getBufferSize();

	public abstract int getBufferSizeRemaining();

	public abstract boolean isAutoFlush();

	public void write(char[] char_arr)
	{
		write(char_arr, 0, char_arr.length);
	}

	public void write(String param_str)
	{
		// A null string throws NullPointerException here. print(String) turns null into "null"
		// first.
		write(param_str, 0, param_str.length());
	}

	public void write(String param_str, int off, int len)
	{
		// Copies the slice into a new array each call. A negative len or an off/len past the end
		// throws.
		char[] char_arr = new char[len];
		param_str.getChars(off, off + len, char_arr, 0);
		write(char_arr, 0, len);
	}

	/**
	 * A null string prints "null".
	 */
	public void print(String param_str)
	{
		write(String.valueOf(param_str));
	}

	/**
	 * A whole script number (a Double from the page script) prints as a number: 3, not 3.0.
	 */
	public void print(Object param_obj)
	{
		// 3.0 prints "3" and -0.0 prints "0", while 2.5 prints "2.5". NaN never equals its long
		// value, so it prints "NaN". 1.0E20 is beyond the long range and keeps Double's own form.
		if (param_obj instanceof Double && (Double)param_obj == ((Double)param_obj).longValue())
		{
			write(Long.toString(((Double)param_obj).longValue()));
			return;
		}
		write(String.valueOf(param_obj));
	}

	public void print(char[] param_char_arr)
	{
		write(param_char_arr);
	}

	public void print(boolean param_bool)
	{
		write(String.valueOf(param_bool));
	}

	public void println()
	{
		// Always CRLF, whatever the platform line separator.
		write(CRLF);
	}

	public void println(String param_str)
	{
		print(param_str);
		println();
	}

	public void println(Object param_obj)
	{
		print(param_obj);
		println();
	}

	public void println(char[] param_char_arr)
	{
		print(param_char_arr);
		println();
	}

	public void println(boolean param_bool)
	{
		print(param_bool);
		println();
	}
}
