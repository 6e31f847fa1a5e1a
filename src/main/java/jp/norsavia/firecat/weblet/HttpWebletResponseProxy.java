/*
 * Wraps another IHttpWebletResponse and forwards every call to it unchanged. Headers, cookies,
 * status, buffer, commit state and body output are therefore all kept by the wrapped response.
 * Overriding selected methods in a subclass changes only those calls, and everything else behaves
 * exactly as it does on the wrapped object.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletOutputWriter;

public class HttpWebletResponseProxy implements IHttpWebletResponse {

	/**
	 * Target of every call. It is stored without a null check, so a proxy built with null throws
	 * NullPointerException on its first use.
	 */
	private IHttpWebletResponse wrappedHttpWebletResponse = null;
	
	public HttpWebletResponseProxy(IHttpWebletResponse wrappedHttpWebletResponse) {
		this.wrappedHttpWebletResponse = wrappedHttpWebletResponse;
	}
	
	public void addHeader(String header_name, String header_value) {
		this.wrappedHttpWebletResponse.addHeader(header_name, header_value);
	}

	public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		this.wrappedHttpWebletResponse.addHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
	}

	public void addHeaderAsInt(String header_name, int header_value) {
		this.wrappedHttpWebletResponse.addHeaderAsInt(header_name, header_value);
	}

	public void addWebCookie(WebCookie webCookie) {
		this.wrappedHttpWebletResponse.addWebCookie(webCookie);
	}

	public String appendRedirectSessionInfo(String redirect_url) {
		return this.wrappedHttpWebletResponse.appendRedirectSessionInfo(redirect_url);
	}

	public String appendSessionInfo(String link_url) {
		return this.wrappedHttpWebletResponse.appendSessionInfo(link_url);
	}

	public boolean containsHeader(String header_name) {
		return this.wrappedHttpWebletResponse.containsHeader(header_name);
	}

	/**
	 * Ending or flushing acts on the wrapped response's own output; the proxy keeps no buffer of
	 * its own.
	 */
	public void endResponse() {
		this.wrappedHttpWebletResponse.endResponse();
	}

	public void flushBuffer() {
		this.wrappedHttpWebletResponse.flushBuffer();
	}

	public String[] getAllHeadersForName(String header_name) {
		return this.wrappedHttpWebletResponse.getAllHeadersForName(header_name);
	}

	/**
	 * The stream and writer returned are those of the wrapped response, so bytes written through
	 * them bypass any overridden methods of this proxy.
	 */
	public AWebletOutputStream getBodyOutputStream() {
		return this.wrappedHttpWebletResponse.getBodyOutputStream();
	}

	public WebletOutputWriter getBodyWriter() {
		return this.wrappedHttpWebletResponse.getBodyWriter();
	}

	public int getBufferSize() {
		return this.wrappedHttpWebletResponse.getBufferSize();
	}

	public String getCharset() {
		return this.wrappedHttpWebletResponse.getCharset();
	}

	public int getContentLength() {
		return this.wrappedHttpWebletResponse.getContentLength();
	}

	public String getContentType() {
		return this.wrappedHttpWebletResponse.getContentType();
	}

	public String getHeader(String header_name) {
		return this.wrappedHttpWebletResponse.getHeader(header_name);
	}

	public long getHeaderAsDateInMilliSecs(String header_name) {
		return this.wrappedHttpWebletResponse.getHeaderAsDateInMilliSecs(header_name);
	}

	public int getHeaderAsInt(String header_name) {
		return this.wrappedHttpWebletResponse.getHeaderAsInt(header_name);
	}

	public String[] getHeaderNames() {
		return this.wrappedHttpWebletResponse.getHeaderNames();
	}

	public int getStatusCode() {
		return this.wrappedHttpWebletResponse.getStatusCode();
	}

	public WebCookie[] getWebCookies() {
		return this.wrappedHttpWebletResponse.getWebCookies();
	}

	/**
	 * Commit and completion state come from the wrapped response, so output written directly
	 * through the wrapped object also counts here.
	 */
	public boolean isCommitted() {
		return this.wrappedHttpWebletResponse.isCommitted();
	}

	public boolean isCompleted() {
		return this.wrappedHttpWebletResponse.isCompleted();
	}

	public void removeAllHeadersForName(String header_name) {
		this.wrappedHttpWebletResponse.removeAllHeadersForName(header_name);
	}

	public void removeHeader(String header_name) {
		this.wrappedHttpWebletResponse.removeHeader(header_name);
	}

	/**
	 * Both reset forms are forwarded; what they clear, and how they behave after commit, is
	 * decided by the wrapped response.
	 */
	public void reset() {
		this.wrappedHttpWebletResponse.reset();
	}

	public void resetBuffer() {
		this.wrappedHttpWebletResponse.resetBuffer();
	}

	/**
	 * All three sendError forms pass their arguments straight through. Defaults for a missing
	 * message or charset are chosen by the wrapped response.
	 */
	public void sendError(int error_code) {
		this.wrappedHttpWebletResponse.sendError(error_code);
	}

	public void sendError(int error_code, String error_msg) {
		this.wrappedHttpWebletResponse.sendError(error_code, error_msg);
	}

	public void sendError(int error_code, String error_msg, String charset) {
		this.wrappedHttpWebletResponse.sendError(error_code, error_msg, charset);
	}

	public void sendRedirect(String redirect_url) {
		this.wrappedHttpWebletResponse.sendRedirect(redirect_url);
	}

	public void setBufferSize(int buff_size) {
		this.wrappedHttpWebletResponse.setBufferSize(buff_size);
	}

	public void setCharset(String charset) {
		this.wrappedHttpWebletResponse.setCharset(charset);
	}

	/**
	 * The length is passed on unchanged, and any check on negative or mismatched values is the
	 * wrapped response's.
	 */
	public void setContentLength(int content_length) {
		this.wrappedHttpWebletResponse.setContentLength(content_length);
	}

	public void setContentType(String content_type) {
		this.wrappedHttpWebletResponse.setContentType(content_type);
	}

	public void setHeader(String header_name, String header_value) {
		this.wrappedHttpWebletResponse.setHeader(header_name, header_value);
	}

	public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		this.wrappedHttpWebletResponse.setHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
	}

	public void setHeaderAsInt(String header_name, int header_value) {
		this.wrappedHttpWebletResponse.setHeaderAsInt(header_name, header_value);
	}

	public void setStatusCode(int status_code) {
		this.wrappedHttpWebletResponse.setStatusCode(status_code);
	}
	/**
	 * URL form decoding and encoding are delegated too. The one-argument forms leave the choice of
	 * charset to the wrapped response.
	 */
	public String decodeFormUrl(String value) {
		return this.wrappedHttpWebletResponse.decodeFormUrl(value);
	}
	public String decodeFormUrl(String value, String charset) {
		return this.wrappedHttpWebletResponse.decodeFormUrl(value, charset);
	}
	public String encodeFormUrl(String value) {
		return this.wrappedHttpWebletResponse.encodeFormUrl(value);
	}
	public String encodeFormUrl(String value, String charset) {
		return this.wrappedHttpWebletResponse.encodeFormUrl(value, charset);
	}

}
