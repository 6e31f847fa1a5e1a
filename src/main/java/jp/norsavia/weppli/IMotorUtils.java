/*
 * Declares string helpers; all take and return String except isNum, returning boolean, and
 * parseDate, returning a long.
 */
package jp.norsavia.weppli;

public interface IMotorUtils {
    public String escapeHtml(String str);

    public String escapeSql(String str);

    public String escapeXss(String str);

    public String filterNum(String str);

    public String formatHtmlBr(String str);

    public boolean isNum(String str);

    public long parseDate(String date_str);

    public String replaceStr(String sourceStr, String searchStr, String replaceStr);
}
