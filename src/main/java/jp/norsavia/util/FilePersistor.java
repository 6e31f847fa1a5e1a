/*
 * Lazily builds one FileOutWriter that appends and flushes every line. configure can replace the
 * naming settings at any time. Setting fileOutWriter back to null makes the next persistln open a
 * writer with the new settings. hasChanges compares candidate settings with the current ones, so a
 * caller can reconfigure only when they differ.
 */
package jp.norsavia.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.norsavia.firecat.file.FileManager;

/**
 * Appends event-log lines to <file_directory><prefix><filename>[_yyyyMMdd]<suffix>; a relative
 * file_directory is taken under the app home. The file is opened on first use, so the app home
 * may be set after construction. Write failures go to System.err, never to the caller.
 */
public class FilePersistor
{
	private String filename, filename_prefix, filename_suffix, file_directory;
	private boolean fg_add_timestamp;
	private FileOutWriter fileOutWriter = null;

	public FilePersistor(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean fg_add_timestamp)
	{
		configure(filename, filename_prefix, filename_suffix, file_directory, fg_add_timestamp);
	}

	public synchronized void configure(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean fg_add_timestamp)
	{
		this.filename = filename;
		this.filename_prefix = filename_prefix;
		this.filename_suffix = filename_suffix;
		this.file_directory = file_directory;
		this.fg_add_timestamp = fg_add_timestamp;
		// The next persistln builds a new writer from these values.
		fileOutWriter = null;
	}

	public synchronized boolean hasChanges(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean fg_add_timestamp)
	{
		// True when any of the five settings differs from the current ones.
		return !(filename.equals(this.filename) && filename_prefix.equals(this.filename_prefix)
			&& filename_suffix.equals(this.filename_suffix) && file_directory.equals(this.file_directory)
			&& fg_add_timestamp == this.fg_add_timestamp);
	}

	public synchronized void persistln(String str)
	{
		try
		{
			if (fileOutWriter == null)
			{
				// The directory is resolved here, not in configure, so a relative path follows the
				// app home current at the first write.
				File dir = new File(file_directory);
				if (!dir.isAbsolute())
				{
					dir = new File(FileManager.me.getAppHomePathStr(), file_directory);
				}
				// A separator is appended because FileOutWriter joins the directory and file name
				// without one.
				fileOutWriter = new FileOutWriter(filename, filename_prefix, filename_suffix, dir.getPath() + File.separator, fg_add_timestamp, true, true);
			}
			fileOutWriter.writeln(str);
		}
		catch (IOException ioe)
		{
			// The writer is kept, so the next call tries again on the same file.
			System.err.println("FilePersistor: " + ioe);
		}
	}

	/** Persists the stack trace. */
	public void persist(Throwable throwable)
	{
		StringWriter stack_trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stack_trace));
		// The stack trace may span several lines; persistln appends one more line separator after
		// the last.
		persistln(stack_trace.toString());
	}
}
