/*
 * Wraps a response for an internal dispatch and, through one flag fixed at construction, decides
 * whether the dispatched code may change status, headers, cookies, buffer size or content
 * metadata. When the flag is false, each such call, including sendError, sendRedirect and reset,
 * returns without reaching the wrapped response and without any error. Body streams and writers,
 * flushing, resetBuffer, endResponse, session URL rewriting, form URL coding and every getter
 * always pass through, so output still goes into the same underlying response.
 */
package jp.norsavia.firecat.dispatcher;

import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletOutputWriter;

public class AdjustedHttpWebletResponseProxy implements IHttpWebletResponse {

	IHttpWebletResponse wrappedHttpWebletResponse = null;

	/**
	 * Set once in the constructor. False turns every status or header modifier below into a silent
	 * no-op.
	 */
	boolean fg_allow_status_and_hdr_modification = false;

	public AdjustedHttpWebletResponseProxy(IHttpWebletResponse wrappedHttpWebletResponse,
			boolean fg_allow_status_and_hdr_modification) {
		this.wrappedHttpWebletResponse = wrappedHttpWebletResponse;
		this.fg_allow_status_and_hdr_modification = fg_allow_status_and_hdr_modification;
	}

	/**
	 * Guarded like the other modifiers: with the flag off, the header is dropped and the caller
	 * gets no sign of it.
	 */
	public void addHeader(String header_name, String header_value) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.addHeader(header_name, header_value);
	}

	public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.addHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
	}

	public void addHeaderAsInt(String header_name, int header_value) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.addHeaderAsInt(header_name, header_value);
	}

	public void addWebCookie(WebCookie webCookie) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.addWebCookie(webCookie);
	}

	public String appendRedirectSessionInfo(String redirect_url) {
		return this.wrappedHttpWebletResponse.appendRedirectSessionInfo(redirect_url);
	}

	public String appendSessionInfo(String link_url) {
		return this.wrappedHttpWebletResponse.appendSessionInfo(link_url);
	}

	/**
	 * Reads pass through regardless of the flag, so the dispatched code still sees headers set by
	 * the caller.
	 */
	public boolean containsHeader(String header_name) {
		return this.wrappedHttpWebletResponse.containsHeader(header_name);
	}

	/**
	 * Not guarded, so dispatched code can end the shared response even when it may not change
	 * headers.
	 */
	public void endResponse() {
		this.wrappedHttpWebletResponse.endResponse();
	}

	/**
	 * Flushing is always allowed and acts on the shared underlying buffer.
	 */
	public void flushBuffer() {
		this.wrappedHttpWebletResponse.flushBuffer();
	}

	public String[] getAllHeadersForName(String header_name) {
		return this.wrappedHttpWebletResponse.getAllHeadersForName(header_name);
	}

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

	public boolean isCommitted() {
		return this.wrappedHttpWebletResponse.isCommitted();
	}

	public boolean isCompleted() {
		return this.wrappedHttpWebletResponse.isCompleted();
	}

	public void removeAllHeadersForName(String header_name) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.removeAllHeadersForName(header_name);
	}

	public void removeHeader(String header_name) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.removeHeader(header_name);
	}

	/**
	 * A full reset also clears status and headers, so it is blocked with the flag off. resetBuffer
	 * below only clears body content and always passes through.
	 */
	public void reset() {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.reset();
	}

	public void resetBuffer() {
		this.wrappedHttpWebletResponse.resetBuffer();
	}

	/**
	 * With the flag off, the error status is not sent and execution simply continues in the
	 * dispatched code.
	 */
	public void sendError(int error_code) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.sendError(error_code);
	}

	public void sendError(int error_code, String error_msg) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.sendError(error_code, error_msg);
	}

	public void sendError(int error_code, String error_msg, String charset) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.sendError(error_code, error_msg, charset);
	}

	/**
	 * Blocked with the flag off because a redirect sets status and a Location header.
	 */
	public void sendRedirect(String redirect_url) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.sendRedirect(redirect_url);
	}

	/**
	 * Buffer size is treated as response configuration and is honoured only when modification is
	 * allowed.
	 */
	public void setBufferSize(int buff_size) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setBufferSize(buff_size);
	}

	/**
	 * Charset and content type affect headers, so they follow the same flag.
	 */
	public void setCharset(String charset) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setCharset(charset);
	}

	public void setContentLength(int content_length) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setContentLength(content_length);
	}

	public void setContentType(String content_type) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setContentType(content_type);
	}

	public void setHeader(String header_name, String header_value) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setHeader(header_name, header_value);
	}

	public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
	}

	public void setHeaderAsInt(String header_name, int header_value) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setHeaderAsInt(header_name, header_value);
	}

	public void setStatusCode(int status_code) {
		if (this.fg_allow_status_and_hdr_modification)
			this.wrappedHttpWebletResponse.setStatusCode(status_code);
	}

	/**
	 * Form URL coding helpers always pass through, as they do not touch the response state.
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
