/*
 * Writes text to one file at a time. The path is rebuilt on every write, and the open writer is
 * swapped when the path changes. With the timestamp, the first write after the date changes closes
 * the old file and opens a new one.
 */
package jp.norsavia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes text to <file_directory><prefix><name>[_yyyyMMdd]<suffix> (the access log's naming);
 * with fg_add_timestamp a new file is started when the date changes.
 */
public class FileOutWriter
{
	private final String file_name, file_name_prefix, file_name_suffix, file_directory;
	private final boolean fg_add_timestamp, fg_append, fg_auto_flush;
	/**
	 * Used only inside getWriter, which only write calls, so the lock of write covers this shared
	 * formatter.
	 */
	private final SimpleDateFormat filename_dateFormat = new SimpleDateFormat("yyyyMMdd");

	private Writer curr_writer = null;
	private String curr_file_path = null;

	/** fg_append false truncates each file when it is opened; fg_auto_flush flushes after every write. */
	public FileOutWriter(String file_name, String file_name_prefix, String file_name_suffix, String file_directory, boolean fg_add_timestamp, boolean fg_append, boolean fg_auto_flush)
	{
		this.file_name = file_name;
		this.file_name_prefix = file_name_prefix;
		this.file_name_suffix = file_name_suffix;
		this.file_directory = file_directory;
		this.fg_add_timestamp = fg_add_timestamp;
		this.fg_append = fg_append;
		this.fg_auto_flush = fg_auto_flush;
	}

	public synchronized void write(String str) throws IOException
	{
		Writer writer = getWriter();
		writer.write(str);
		if (fg_auto_flush)
		{
			writer.flush();
		}
	}

	public void writeln(String str) throws IOException
	{
		// The text and line separator go to write as one string, so concurrent lines are not
		// interleaved.
		write(str + System.lineSeparator());
	}

	private Writer getWriter() throws IOException
	{
		// Plain concatenation with no separator added: directory "logs/", prefix "a_", name
		// "access" and suffix ".log" give "logs/a_access.log", and the timestamp inserts
		// "_yyyyMMdd" before the suffix.
		String file_path = file_directory + file_name_prefix + file_name
			+ (fg_add_timestamp ? "_" + filename_dateFormat.format(new Date()) : "") + file_name_suffix;
		if (!file_path.equals(curr_file_path))
		{
			if (curr_writer != null)
			{
				curr_writer.close();
			}
			// Made absolute so that getParentFile is not null for a bare file name; mkdirs then
			// creates any missing folders.
			File file = new File(file_path).getAbsoluteFile();
			file.getParentFile().mkdirs();
			curr_writer = new FileWriter(file, fg_append);
			// Recorded only after the open succeeds, so a failed open is retried on the next
			// write.
			curr_file_path = file_path;
		}
		return curr_writer;
	}
}
