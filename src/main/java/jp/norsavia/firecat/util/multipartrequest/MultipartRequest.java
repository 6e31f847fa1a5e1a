package jp.norsavia.firecat.util.multipartrequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * multipart/form-data parser. Subclasses feed it the request body through initParser; form
 * values and uploaded files are then kept in memory and can be read any number of times.
 */
public abstract class MultipartRequest
{
	// name -> Vector of String values, or null for a name sent only as a file part; keeps the
	// order in which names first appeared.
	private LinkedHashMap paramMap=new LinkedHashMap();
	// name -> filename as sent / file contents (byte[])
	private HashMap fileNameMap=new HashMap();
	private HashMap fileDataMap=new HashMap();

	public MultipartRequest()
	{
	}

	/**
	 * Reads the whole body. A content type other than multipart/form-data leaves the request
	 * without parameters (callers test the content type afterwards). Parts are always kept in
	 * memory (the callers pass fg_load_into_memory=true and no save_dir; debug and
	 * content_length are not needed); max_size limits each part. encoding decodes part headers
	 * and values; null means ISO-8859-1.
	 */
	protected void initParser(PrintWriter debug, String content_type, int content_length,
			InputStream in, boolean fg_load_into_memory, String save_dir, int max_size,
			String encoding) throws IOException
	{
		// getHeaderParam returns null for a null content type.
		String boundary=getHeaderParam(content_type, "boundary");
		if (content_type == null || !content_type.toLowerCase().startsWith("multipart/form-data")
				|| boundary == null || boundary.length() == 0)
		{
			return;
		}
		if (encoding == null)
		{
			// ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
			encoding="ISO-8859-1";
		}
		// Parts are separated by "--" plus the boundary; the last boundary line ends with another
		// "--".
		String delim="--" + boundary;
		InputStream bin=new BufferedInputStream(in);

		// Skip the preamble up to the first boundary.
		byte[] line;
		do
		{
			// With no boundary line at all, line ends up null and no part is read.
			line=readLine(bin);
		} while (line != null && !isBoundary(line, delim));

		// Stops at the closing boundary or at end of stream; parts read before a cut-off body are
		// kept.
		while (line != null && !trimEol(line, encoding).equals(delim + "--"))
		{
			String disposition=null;
			while ((line=readLine(bin)) != null)
			{
				String header=trimEol(line, encoding);
				// A blank line ends the part headers.
				if (header.length() == 0)
				{
					break;
				}
				if (header.toLowerCase().startsWith("content-disposition:"))
				{
					// 20 is the length of "content-disposition:"; a later such header replaces an
					// earlier one.
					disposition=header.substring(20);
				}
			}
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			// The line end before a boundary belongs to the boundary, so each line end is
			// written only once the next line is known not to be a boundary.
			byte[] prev=null;
			int eol=0;
			while ((line=readLine(bin)) != null && !isBoundary(line, delim))
			{
				if (prev != null)
				{
					// E.g. lines "a\r\n", "b\r\n", then the boundary give "a\r\nb": the "\r\n"
					// before the boundary is never written.
					data.write(prev, prev.length - eol, eol);
				}
				eol=eolLength(line);
				data.write(line, 0, line.length - eol);
				prev=line;
				// Checked after each line, so the line that goes past max_size is already buffered
				// when the exception is thrown.
				if (data.size() > max_size)
				{
					throw new IOException("multipart part exceeds " + max_size + " bytes");
				}
			}
			String name=getHeaderParam(disposition, "name");
			if (name == null)
			{
				// A part without a name is dropped; its body has already been read past.
				continue;
			}
			String filename=getHeaderParam(disposition, "filename");
			if (!paramMap.containsKey(name))
			{
				// A file part also records its name here, so getParameterNames keeps the order of
				// first appearance.
				paramMap.put(name, null);
			}
			if (filename == null)
			{
				Vector values=(Vector) paramMap.get(name);
				if (values == null)
				{
					values=new Vector();
					paramMap.put(name, values);
				}
				// Repeated names add values in arrival order.
				values.addElement(new String(data.toByteArray(), encoding));
			}
			else if (filename.length() > 0)
			{
				// An empty filename is a file input left blank: no file is recorded.
				fileNameMap.put(name, filename);
				// A later file part with the same name replaces the earlier one.
				fileDataMap.put(name, data.toByteArray());
			}
		}
	}

	/** Bytes up to and including the next LF, or null at end of stream. */
	private static byte[] readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int b;
		while ((b=in.read()) != -1)
		{
			out.write(b);
			if (b == '\n')
			{
				break;
			}
		}
		// A last line without LF is still returned; null only when nothing was read.
		return (b == -1 && out.size() == 0) ? null : out.toByteArray();
	}

	private static int eolLength(byte[] line)
	{
		int len=line.length;
		if (len > 0 && line[len - 1] == '\n')
		{
			// 2 for CRLF, 1 for a bare LF.
			return (len > 1 && line[len - 2] == '\r') ? 2 : 1;
		}
		return 0;
	}

	private static String trimEol(byte[] line, String encoding) throws IOException
	{
		return new String(line, 0, line.length - eolLength(line), encoding);
	}

	private static boolean isBoundary(byte[] line, String delim) throws IOException
	{
		// Compared as ISO-8859-1, so the check does not depend on the form's encoding.
		String str=trimEol(line, "ISO-8859-1");
		return str.equals(delim) || str.equals(delim + "--");
	}

	/** Value of key=value or key="value" in a header such as Content-Disposition. */
	private static String getHeaderParam(String header, String key)
	{
		if (header == null)
		{
			return null;
		}
		// The anchor at the start or after ';' keeps "name" from matching inside "filename". E.g.
		// in 'form-data; name="f"; filename="a.txt"', name gives "f" and filename gives "a.txt".
		// Quoted values may contain ';'.
		Matcher m=Pattern.compile("(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))",
				Pattern.CASE_INSENSITIVE).matcher(header);
		if (!m.find())
		{
			return null;
		}
		// Group 1 is a quoted value, possibly empty; group 2 is an unquoted one.
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** Every name sent, form values and file parts alike, in order of first appearance. */
	public Enumeration getParameterNames()
	{
		return Collections.enumeration(paramMap.keySet());
	}

	/** First value of a form (non-file) field, or null. */
	public String getURLParameter(String name)
	{
		Vector values=(Vector) paramMap.get(name);
		// A Vector is only created together with its first value, so firstElement() always finds
		// one.
		return values == null ? null : (String) values.firstElement();
	}

	/** All values of a form (non-file) field, or null. */
	public Enumeration getURLParameters(String name)
	{
		Vector values=(Vector) paramMap.get(name);
		return values == null ? null : values.elements();
	}

	/** A fresh stream over the uploaded file on each call, or null when no file was sent. */
	public InputStream getFileContents(String name)
	{
		byte[] data=(byte[]) fileDataMap.get(name);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	/** The uploaded file name without any client directory part, or null. */
	public String getBaseFilename(String name)
	{
		String filename=(String) fileNameMap.get(name);
		if (filename == null)
		{
			return null;
		}
		// Cuts after the last '/' or '\', e.g. "C:\dir\a.txt" gives "a.txt"; with neither,
		// lastIndexOf gives -1 and the whole name is kept.
		return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
	}

	/** Size in bytes of the uploaded file, or -1 when no file was sent. */
	public long getFileSize(String name)
	{
		byte[] data=(byte[]) fileDataMap.get(name);
		return data == null ? -1 : data.length;
	}
}
