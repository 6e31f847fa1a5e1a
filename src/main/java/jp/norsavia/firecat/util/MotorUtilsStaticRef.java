/*
 * Exposes MotorUtils through the IMotorUtils interface. A single shared instance, returned by
 * getStaticRef, forwards each method to the same-named static helper in MotorUtils, so changes in
 * behavior belong there.
 */
package jp.norsavia.firecat.util;

import jp.norsavia.weppli.IMotorUtils;

public class MotorUtilsStaticRef implements IMotorUtils 
{

 private static final MotorUtilsStaticRef staticRef = new MotorUtilsStaticRef();

 /**
  * Returns the instance typed as Object; callers cast it to IMotorUtils to use it.
  */
 public static Object getStaticRef()
 {
		return (staticRef);
	}
	
 public String escapeHtml(String param_str)
	{
		return (MotorUtils.escapeHtml(param_str));
	}
	
	public String escapeSql(String param_str)
	{
		return (MotorUtils.escapeSql(param_str));
	}
	
	public String escapeXss(String param_str)
	{
		return (MotorUtils.escapeXss(param_str));
	}

	public String filterNum(String param_str)
	{
		return (MotorUtils.filterNum(param_str));
	}
	
	public String formatHtmlBr(String param_str)
	{
		return (MotorUtils.formatHtmlBr(param_str));
	}
	
	public boolean isNum(String param_str)
	{
		return (MotorUtils.isNum(param_str));
	}
	
	/**
	 * date string parser.
	 */
	public long parseDate(String param_str)
	{
		return(MotorUtils.parseDate(param_str));
 }
	
	public String replaceStr(String param_str, String param_sub_str, String param_replace_with_str)
	{
		return (MotorUtils.replaceStr(param_str, param_sub_str, param_replace_with_str));
	}
	
};
