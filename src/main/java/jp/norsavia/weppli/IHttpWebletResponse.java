/*
 * Declares what code serving a request can do with its response. It can set, add, read and remove
 * headers as plain text, int, or a date in milliseconds. It can set the status code, content type,
 * length and charset, and add cookies. The body is written through a byte stream or a character
 * writer, and the buffer can be sized, flushed and reset. It can also end the response, send
 * errors or redirects, add session information to URLs, and encode or decode form URL values with
 * or without a charset.
 */
package jp.norsavia.weppli;

/**
 * The response a weblet, filter or end-point filter writes to.
 * @see jp.norsavia.weppli.IHttpWebletRequest
 */
public interface IHttpWebletResponse {
    public void addHeader(String header_name, String header_value);
    public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms);
    public void addHeaderAsInt(String header_name, int header_value);
    public void addWebCookie(WebCookie webCookie);
    public String appendRedirectSessionInfo(String redirect_url);
    public String appendSessionInfo(String link_url);
    public boolean containsHeader(String header_name);
    public void endResponse();
    public void flushBuffer();
    public String[] getAllHeadersForName(String header_name);
    /**
     * The body has two routes: a byte stream and a character writer.
     */
    public AWebletOutputStream getBodyOutputStream();
    public WebletOutputWriter getBodyWriter();
    public int getBufferSize();
    public String getCharset();
    public int getContentLength();
    public String getContentType();
    public String getHeader(String header_name);
    public long getHeaderAsDateInMilliSecs(String header_name);
    public int getHeaderAsInt(String header_name);
    public String[] getHeaderNames();
    public int getStatusCode();
    public WebCookie[] getWebCookies();
    public boolean isCommitted();
    public boolean isCompleted();
    public void removeAllHeadersForName(String header_name);
    public void removeHeader(String header_name);
    public void reset();
    public void resetBuffer();
    /**
     * Three overloads: a code alone, a code with a message, or a code with a message and a
     * charset.
     */
    public void sendError(int error_code);
    public void sendError(int error_code, String error_msg);
    public void sendError(int error_code, String error_msg, String charset);
    public void sendRedirect(String redirect_url);
    public void setBufferSize(int buff_size);
    public void setCharset(String charset);
    public void setContentLength(int content_length);
    public void setContentType(String content_type);
    public void setHeader(String header_name, String header_value);
    public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms);
    public void setHeaderAsInt(String header_name, int header_value);
    public void setStatusCode(int status_code);
    public String decodeFormUrl(String value);
    public String decodeFormUrl(String value, String charset);
    public String encodeFormUrl(String value);
    public String encodeFormUrl(String value, String charset);
}
