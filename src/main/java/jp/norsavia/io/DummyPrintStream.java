/*
 * PrintStream over DummyOutputStream; every byte printed is dropped.
 */
package jp.norsavia.io;

import java.io.PrintStream;

/**
 * PrintStream that discards everything.
 */
public class DummyPrintStream extends PrintStream
{
	public DummyPrintStream()
	{
		super(new DummyOutputStream());
	}
}
