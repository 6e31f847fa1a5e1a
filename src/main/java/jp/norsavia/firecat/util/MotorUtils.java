/*
 * Static string helpers for escaping, numeric checks, line-break formatting, date parsing and
 * substring replacement. Most forward unchanged to GenUtils. filterNum and isNum do their own
 * checks with the JDK number parsers, and parseDate uses Date.parse.
 */
package jp.norsavia.firecat.util;

import java.util.Date;

import jp.norsavia.util.GenUtils;

public class MotorUtils
{
	// ---------------------------------------------------------------------- //
	// constants.                                                             //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// private variables.                                                     //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// protected variables.                                                   //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
 // private methods.                                                       //
 // ---------------------------------------------------------------------- //
 
	// ---------------------------------------------------------------------- //
	// protected methods.                                                     //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
 // public methods.                                                        //
 // ---------------------------------------------------------------------- //
 public static String escapeHtml(String param_str)
	{
		return (GenUtils.escapeHtml(param_str));
	}
	
	public static String escapeSql(String param_str)
	{
		return (GenUtils.escapeSQLQueryStr(param_str));
	}
	
	public static String escapeXss(String param_str)
	{
		return (GenUtils.escapeXssStr(param_str));
	}

	/**
	 * Returns "" for null or empty input, the input itself when Double.parseDouble accepts it, and
	 * null otherwise. Example: "12.5" gives "12.5" and "abc" gives null. parseDouble also accepts
	 * forms such as "1e3", "NaN" and " 3 " with surrounding spaces, which are returned unchanged.
	 */
	public static String filterNum(String param_str)
	{
		String return_str = param_str;
		if ((param_str != null) && !(param_str.equals("")))
		{
			try
			{
				Double.parseDouble(param_str);
			}
			catch (NumberFormatException nfe)
			{
				return_str = null;
			}
		}
		else
		{
			return_str = "";
		}
		return (return_str);
	}
	
	public static String filterXss(String param_str)
	{
		return (MotorUtils.filterXss(param_str, true));
	}
	
	public static String filterXss(String param_str, boolean fg_stripping)
	{
		return (param_str);
	}
	
	public static String formatHtmlBr(String param_str)
	{
		return (GenUtils.formatHtmlBr(param_str));
	}
	
	/**
	 * Uses Float.parseFloat, so "1e3" counts as a number. Null or "" give false, unlike filterNum,
	 * which turns them into "".
	 */
	public static boolean isNum(String param_str)
	{
		boolean ret_bool = false;
		if ((param_str != null) && !(param_str.equals("")))
		{
			try
			{
				Float.parseFloat(param_str);
				ret_bool = true;
			}
			catch (NumberFormatException nfe)
			{
				ret_bool = false;
			}
		}
		return (ret_bool);
	}
	
	/**
	 * date string parser.
	 */
	public static long parseDate(String param_str)
	{
		// Returns milliseconds since the epoch. Date.parse throws IllegalArgumentException for
		// text it cannot parse, and that exception is not caught here.
		return(Date.parse(param_str));
 }
	
	public static String replaceStr(String param_str, String param_sub_str, String param_replace_with_str)
	{
		return (GenUtils.replaceStr(param_str, param_sub_str, param_replace_with_str));
	}
}
