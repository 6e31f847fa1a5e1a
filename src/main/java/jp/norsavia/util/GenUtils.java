package jp.norsavia.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import jp.norsavia.firecat.http.w3c.W3cFirecatHttpWebletResponseCore;
import jp.norsavia.firecat.util.multipartrequest.RequestFileProcessor;

/**
 * Static string, path and sorting helpers.
 */
public class GenUtils
{
	/** Null-safe String.startsWith. */
	public static boolean strStartsWith(String str, String prefix)
	{
		return str != null && str.startsWith(prefix);
	}

	/** Null-safe String.endsWith. */
	public static boolean strEndsWith(String str, String suffix)
	{
		return str != null && str.endsWith(suffix);
	}

	/**
	 * Counts non-overlapping matches, since the search resumes after the whole match: "aaaa" with
	 * "aa" gives 2, not 3.
	 */
	public static int countOccurrenceOf(String str, String sub_str)
	{
		int count = 0;
		for (int ptr = str.indexOf(sub_str); ptr != -1; ptr = str.indexOf(sub_str, ptr + sub_str.length()))
		{
			count++;
		}
		return count;
	}

	/**
	 * Literal replacement of every occurrence; sub_str is not read as a regex.
	 */
	public static String replaceStr(String str, String sub_str, String replace_with_str)
	{
		return str.replace(sub_str, replace_with_str);
	}

	/** Trimmed tokens; empty tokens are dropped. */
	public static String[] parseDelimitedToStrArray(String str, String delim)
	{
		return RequestFileProcessor.parseDelimitedToStrArray(str, delim);
	}

	public static String[] parseCommaDelimitedToStrArray(String str)
	{
		return parseDelimitedToStrArray(str, ",");
	}

	/** Untrimmed tokens split on the whole delimiter, keeping empty ones: "a\n\nb" gives {"a", "", "b"}. */
	public static String[] parseDelimitedToStrArrayIncludingEmptyTokens(String str, String delim)
	{
		ArrayList<String> token_list = new ArrayList<String>();
		int start = 0;
		// Searching from start, the end of the previous delimiter, means two delimiters in a row
		// give an empty token between them.
		for (int ptr = str.indexOf(delim); ptr != -1; ptr = str.indexOf(delim, start))
		{
			token_list.add(str.substring(start, ptr));
			start = ptr + delim.length();
		}
		// The rest after the last delimiter is always added: a trailing delimiter gives a final
		// "", and a string without the delimiter gives itself as the only token.
		token_list.add(str.substring(start));
		return token_list.toArray(new String[token_list.size()]);
	}

	/** "charset=UTF-8" with "=" gives "UTF-8"; null when the delimiter is absent. */
	public static String getValForKeyValStrWithDelimiter(String key_val_str, String delim)
	{
		int ptr = key_val_str.indexOf(delim);
		// Only the first delimiter splits and only the value is trimmed: "a = b=c" with "=" gives
		// "b=c".
		return (ptr == -1) ? null : key_val_str.substring(ptr + delim.length()).trim();
	}

	/** Expands "a-b" entries to a, a+1, ..., b; other entries (e.g. "*") are kept as they are. */
	public static String[] expandDashDelimitedNumRange(String[] str_arr)
	{
		ArrayList<String> ret_list = new ArrayList<String>();
		for (int i = 0; i < str_arr.length; i++)
		{
			int dash_ptr = str_arr[i].indexOf('-');
			if (dash_ptr == -1)
			{
				ret_list.add(str_arr[i]);
				continue;
			}
			// Both ends must parse as ints or NumberFormatException is thrown; "3-5" gives 3, 4,
			// 5, while a reversed range like "5-3" adds nothing.
			int to = Integer.parseInt(str_arr[i].substring(dash_ptr + 1).trim());
			for (int num = Integer.parseInt(str_arr[i].substring(0, dash_ptr).trim()); num <= to; num++)
			{
				ret_list.add(String.valueOf(num));
			}
		}
		return ret_list.toArray(new String[ret_list.size()]);
	}

	/** Lexical precision: shorter strings first, then lexical order, so "2" precedes "10" (reversed when !fg_ascending). */
	public static void sortStrArrByLexicalPrecision(String[] str_arr, boolean fg_ascending)
	{
		// reversed() flips both keys, so descending order puts the longest strings first.
		Comparator<String> comparator = Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder());
		Arrays.sort(str_arr, fg_ascending ? comparator : comparator.reversed());
	}

	/** Dotted priorities ("0.2.0.5.1.3") compared part by part; > 0 when str1 ranks higher. */
	public static int comparePriorityTo(String str1, String str2)
	{
		return PriorityAndRegExPrecisionSortedParamMapper.comparePriority(str1, str2);
	}

	/**
	 * Index at which str keeps str_vec sorted by regex precision (the mappers' comparePrecision, then
	 * lexical order). Most precise last when fg_ascending, first otherwise; an equal entry gets str
	 * after it when fg_after_equals, before it otherwise.
	 */
	public static int getInsertIndexForSortedByRegExPrecisionStrVector(StrVector str_vec, String str, boolean fg_ascending, boolean fg_after_equals)
	{
		for (int i = 0, size = str_vec.size(); i < size; i++)
		{
			int cmp = PriorityAndRegExPrecisionSortedParamMapper.comparePrecision(str, str_vec.getStrAt(i));
			if (cmp == 0)
			{
				cmp = str.compareTo(str_vec.getStrAt(i));
			}
			if (!fg_ascending)
			{
				cmp = -cmp;
			}
			// cmp is 0 only for an identical string, because of the lexical tie-break; with
			// fg_after_equals the scan moves past it, so str lands after all equal entries.
			if (cmp < 0 || (cmp == 0 && !fg_after_equals))
			{
				return i;
			}
		}
		return str_vec.size();
	}

	/** Argsort of a digit string: "3142" ascending gives {1, 3, 0, 2} (ties keep their order). */
	public static int[] getSortIndexForIntSequence(String digit_str, boolean fg_ascending)
	{
		// The indices are boxed because Arrays.sort takes a Comparator only for object arrays;
		// that sort is stable, which keeps ties in their original order.
		Integer[] index_arr = new Integer[digit_str.length()];
		for (int i = 0; i < index_arr.length; i++)
		{
			index_arr[i] = i;
		}
		// For '0' to '9' the char difference equals the digit difference, and it is too small to
		// overflow.
		Arrays.sort(index_arr, (a, b) -> (fg_ascending ? 1 : -1) * (digit_str.charAt(a) - digit_str.charAt(b)));
		int[] ret_arr = new int[index_arr.length];
		for (int i = 0; i < ret_arr.length; i++)
		{
			ret_arr[i] = index_arr[i];
		}
		return ret_arr;
	}

	/** Parses the whole array (surrounding blanks ignored) as a number in radix, e.g. a hex chunk size. */
	public static int parseInt(byte[] byte_arr, int radix)
	{
		// ISO-8859-1 maps each byte to one char, so any bytes decode; trim() drops the CR LF, so
		// "1a\r\n" with radix 16 gives 26.
		return Integer.parseInt(new String(byte_arr, StandardCharsets.ISO_8859_1).trim(), radix);
	}

	public static String decodeFormUrl(String str, String encoding) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(str, encoding);
	}

	public static String encodeFormUrl(String str, String encoding) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(str, encoding);
	}

	/** Parses "a=1&b=x%20y" (UTF-8) into a parameter context; a key without '=' gets "". */
	public static StrParamContext parseUrlEncodedStr(String str) throws ParseException
	{
		return parseUrlEncodedStr(str, StandardCharsets.UTF_8);
	}

	public static StrParamContext parseUrlEncodedStr(String str, String encoding) throws ParseException, UnsupportedEncodingException
	{
		try
		{
			return parseUrlEncodedStr(str, Charset.forName(encoding));
		}
		catch (IllegalArgumentException iae)
		{
			// Charset.forName throws IllegalArgumentException subclasses for bad or unknown names;
			// they become the checked exception this overload declares.
			throw new UnsupportedEncodingException(encoding);
		}
	}

	private static StrParamContext parseUrlEncodedStr(String str, Charset charset) throws ParseException
	{
		StrParamContext ret_paramContext = new StrParamContext();
		int offset = 0;
		// split drops trailing empty strings, and the length check skips empty pairs such as the
		// one in "a=1&&b=2".
		for (String pair : str.split("&"))
		{
			if (pair.length() > 0)
			{
				// Only the first '=' splits, so a value may itself contain '='.
				int eq_ptr = pair.indexOf('=');
				try
				{
					ret_paramContext.addParam(
						URLDecoder.decode((eq_ptr == -1) ? pair : pair.substring(0, eq_ptr), charset),
						(eq_ptr == -1) ? "" : URLDecoder.decode(pair.substring(eq_ptr + 1), charset));
				}
				catch (IllegalArgumentException iae)
				{
					// URLDecoder throws IllegalArgumentException on a bad % escape; offset is
					// where the pair starts in str.
					throw new ParseException("Malformed url-encoded pair: " + pair, offset);
				}
			}
			// The + 1 counts the '&' that split removed.
			offset += pair.length() + 1;
		}
		return ret_paramContext;
	}

	public static String escapeHtml(String str)
	{
		return W3cFirecatHttpWebletResponseCore.escapeHtml(str);
	}

	/** Text made safe for HTML output (same as escapeHtml). */
	public static String escapeXssStr(String str)
	{
		return escapeHtml(str);
	}

	/** Doubles single quotes for use inside an SQL string literal. */
	public static String escapeSQLQueryStr(String str)
	{
		// Only quotes are doubled; no other character is changed.
		return str.replace("'", "''");
	}

	/** Puts "<br />" before every line break. */
	public static String formatHtmlBr(String str)
	{
		// $1 puts the original break back after the tag; "\r\n" is tried first, so it counts as a
		// single break and gets a single "<br />".
		return str.replaceAll("(\r\n|\r|\n)", "<br />$1");
	}

	/**
	 * Resolves uri_path under base_path on disk, walking down existing directories: the first
	 * existing file ends the path and what follows it is path_info ("/a/x.nsp/p/q" gives path_info
	 * "/p/q"); a missing entry makes the whole path the object, with fg_path_really_exists "false".
	 * virtual_path keeps base_path as given; actual_path is canonical; directories end with '/'.
	 */
	public static StrAttrContext findActualPath(String base_path, String uri_path)
	{
		// One trailing '/' is removed, because every segment appended below starts with its own
		// '/'.
		String virtual_path = base_path.endsWith("/") ? base_path.substring(0, base_path.length() - 1) : base_path;
		String rest = uri_path.startsWith("/") ? uri_path : "/" + uri_path;
		File file = new File(virtual_path);
		while (rest.length() > 0 && file.isDirectory())
		{
			// The search starts at 1 to step over the segment's own leading '/'; "/" alone is a
			// segment of length 1 and empties rest.
			int ptr = rest.indexOf('/', 1);
			if (ptr == -1)
			{
				ptr = rest.length();
			}
			virtual_path += rest.substring(0, ptr);
			rest = rest.substring(ptr);
			file = new File(virtual_path);
		}
		// The walk stopped at a file or a missing entry. For an existing file, rest becomes
		// path_info; for a missing entry, rest is appended to the path instead.
		boolean fg_exists = file.exists();
		boolean fg_is_directory = file.isDirectory();
		String path_info = "";
		if (fg_exists)
		{
			path_info = rest;
		}
		else
		{
			virtual_path += rest;
		}
		if (fg_is_directory && !virtual_path.endsWith("/"))
		{
			virtual_path += "/";
		}
		String actual_path = virtual_path;
		if (fg_exists)
		{
			try
			{
				// getCanonicalPath has no trailing '/', so one is added for a directory; on
				// IOException actual_path stays equal to virtual_path.
				actual_path = file.getCanonicalPath() + (fg_is_directory ? "/" : "");
			}
			catch (IOException ioe)
			{
			}
		}
		StrAttrContext ret_context = new StrAttrContext();
		ret_context.setAttr("virtual_path", virtual_path);
		ret_context.setAttr("actual_path", actual_path);
		// A directory path ends with '/', so its actual_obj_name is "".
		ret_context.setAttr("actual_obj_name", virtual_path.substring(virtual_path.lastIndexOf('/') + 1));
		ret_context.setAttr("path_info", path_info);
		ret_context.setAttr("fg_is_directory", String.valueOf(fg_is_directory));
		// True when canonicalising changed the path, for example through a symbolic link or a
		// non-canonical base_path.
		ret_context.setAttr("fg_is_virtual_path", String.valueOf(!actual_path.equals(virtual_path)));
		ret_context.setAttr("fg_path_really_exists", String.valueOf(fg_exists));
		return ret_context;
	}
}
