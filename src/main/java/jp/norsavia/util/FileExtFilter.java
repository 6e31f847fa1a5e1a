package jp.norsavia.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose name ends with one of the given extensions (e.g. ".jar").
 */
public class FileExtFilter implements FileFilter
{
	private final String[] ext_arr;

	public FileExtFilter(String[] ext_arr)
	{
		this.ext_arr = ext_arr;
	}

	public boolean accept(File file)
	{
		for (int i = 0; i < ext_arr.length; i++)
		{
			// endsWith is case-sensitive, so ".jar" does not accept "A.JAR"; a directory with a
			// matching name is refused.
			if (file.getName().endsWith(ext_arr[i]))
			{
				return file.isFile();
			}
		}
		return false;
	}
}
