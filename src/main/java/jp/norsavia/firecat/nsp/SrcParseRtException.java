/*
 * Unchecked parse error that carries, besides the full message, the source name, line, column and
 * a short message for display. The no-argument constructor leaves the name and short message empty
 * and both positions at 0.
 */
package jp.norsavia.firecat.nsp;

public class SrcParseRtException
    extends RuntimeException
{
    private String src_name = "";

    private int src_line = 0;

    private int src_col = 0;

    private String simple_msg = "";

    public SrcParseRtException() {}

    public SrcParseRtException(String msg_str, String simple_msg, String src_name, int src_line, int src_col)
    {
        super(msg_str);
        this.src_name = src_name;
        this.src_line = src_line;
        this.src_col = src_col;
        this.simple_msg = simple_msg;
    }

    public SrcParseRtException(String msg_str, String simple_msg, Throwable throwable, String src_name, int src_line, int src_col)
    {
        super(msg_str, throwable);
        this.src_name = src_name;
        this.src_line = src_line;
        this.src_col = src_col;
        this.simple_msg = simple_msg;
    }

    public SrcParseRtException(Throwable throwable, String src_name, int src_line, int src_col)
    {
        super(throwable);
        this.src_name = src_name;
        this.src_line = src_line;
        this.src_col = src_col;
        // Takes the short message from the cause, which may be null; a null cause throws
        // NullPointerException here.
        simple_msg = throwable.getMessage();
    }

    public String getSrc_name() {
        return src_name;
    }

    public int getSrc_line() {
        return src_line;
    }

    public int getSrc_col() {
        return src_col;
    }

    public String getSimpleMessage() {
        return simple_msg;
    }
}
