/*
 * Holds the response state shared by concrete HTTP weblet responses: content type and charset,
 * buffer size, the single body stream or writer, and the committed and completed flags. Subclasses
 * supply headers, cookies, status codes and the body stream setup. A caller takes either the raw
 * body stream or a character writer, never both, and both paths go through
 * prepareBodyOutputStream, which must leave bodyFirecatWebletOutputStream set because callers use
 * that field right after. Content type and charset can change only before commit and before the
 * writer is taken, and each change is pushed to the header through updateContentTypeHeader. On a
 * commit event the response writes its headers, and endResponse closes whichever output was used.
 */
package jp.norsavia.firecat.weblet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.io.CommitEvent;
import jp.norsavia.io.CommitRuntimeException;
import jp.norsavia.io.ICommitListener;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.unicode.UnicodeUtils;
import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletOutputWriter;
import jp.norsavia.weppli.WebletRtException;

public abstract class AFirecatHttpWebletResponseBase
	implements IHttpWebletResponse, ICommitListener {
	
	// Weblet response properties (http only)...-----------------------------------------------------------------------------
	protected StrAttrContext cgiContext = null;
	
	// begin Response properties...
	protected boolean fg_committed_res = false;
	/**
	 * Set only by endResponse, after the body output has been closed.
	 */
	protected boolean fg_completed_res = false;
	
	/**
	 * res_content_type holds the media type without its charset parameter, res_charset holds the
	 * value given to setCharset, and res_content_type_charset holds the charset parsed out of
	 * setContentType.
	 */
	protected String res_content_type = null;
	protected String res_charset = null;
	protected String res_content_type_charset = null;
	
	
	public abstract void reset();
	
	
	/**
	 * Does nothing until a body stream has been prepared by one of the getBody methods or by
	 * endResponse.
	 */
	public void flushBuffer() {
		if (bodyFirecatWebletOutputStream!=null)
			bodyFirecatWebletOutputStream.flushBuffer();
	}
	
	/**
	 * Reported by getBufferSize and updated by setBufferSize, even before any stream exists.
	 */
	protected int res_buffer_size = FirecatWebletOutputStream.DEFAULT_BUFFER_SIZE;

	public int getBufferSize() {
		return res_buffer_size;
	}

	//------------------------------------------------------------------------------------------------------------------------
	
	protected String inferCharset() {
		// Precedence is the setCharset value, then the charset parsed from the content type, then
		// the subclass default; e.g. setContentType("text/html; charset=utf-8") followed by
		// setCharset("UTF-16") yields UTF-16.
		String ret_charset = null;
		if (res_charset!=null)
			ret_charset = res_charset; // Overrides charset in content_type... null, if not set.
		else if (res_content_type_charset!=null)
			ret_charset = res_content_type_charset; // charset parsed and extracted from content_type... null, if not set;
		else
			ret_charset = getDefaultCharset(); // This value depends on the command (depends on environment)...
		
		return ret_charset;		
	}
	
	public String getCharset() {
		return inferCharset(); // This value depends on the command (depends on environment) + value passed by setCharset + value parsed by setContentType...
	}
	
	public void setCharset(String charset) {
		// Calls are silently ignored once committed or once the writer exists, because the
		// writer's charset is fixed when it is created; an unsupported charset throws
		// WebletRtException before res_charset is assigned.
		if (!fg_committed_res && !fg_retrieved_weblet_print_writer) {
			try {
				UnicodeUtils.throwUnsupportedEncodingExceptionIfUnsupportedEncoding(charset);				
				res_charset = charset;
				updateContentTypeHeader();
			} catch (UnsupportedEncodingException uee) {
				throw new WebletRtException(uee);
			}
		}
	}
	
	public String getContentType() {
		String ret_content_type = null;
		// Returns null when no content type is set, even if a charset is; the charset is appended
		// with the same precedence as inferCharset but with no default.
		if (res_content_type!=null) {
			ret_content_type = res_content_type;
			if (res_charset!=null)
				ret_content_type = ret_content_type + "; charset=" + res_charset; // Overrides charset in res_content_type...
			else if (res_content_type_charset!=null)
				ret_content_type = ret_content_type + "; charset=" + res_content_type_charset; // charset parsed and extracted from param res_content_type...
		}
		return ret_content_type;		
	}
	
	public void setContentType(String type) {
		
		AppLogger.out.printlnDebug("Setting content_type: " + type);
				
		// Same guard as setCharset: ignored after commit or after the writer is taken.
		if (!fg_committed_res && !fg_retrieved_weblet_print_writer) {
			if (type!=null) {
				// Separate content-type and charset parts...
				type = type.toLowerCase();
				int charset_start_ptr = type.indexOf("charset") ;
				if (charset_start_ptr != -1) {
					
					// Example "text/html; charset=utf-8; q=1": "charset" starts at 11, the ';'
					// before it is at 9, so res_content_type becomes "text/html" and the pair
					// becomes "charset=utf-8; q=1".
					int content_type_end_ptr = type.lastIndexOf(';', charset_start_ptr);
					// If no ';' precedes "charset", neither field is changed, though the header is
					// still refreshed below.
					if (content_type_end_ptr != -1){
						res_content_type = type.substring(0, content_type_end_ptr);
						String charset_key_val_pair = type.substring(content_type_end_ptr + 1).trim(); // content_type_end_ptr+1 <= charset_end_ptr, charset_end_ptr <= type.length()!
						
						// Parameters after the charset are kept on the content type; in the
						// example the ';' is at 13, giving "text/html; q=1" and the pair
						// "charset=utf-8".
						int content_type_charset_end_ptr = charset_key_val_pair.indexOf(';');
						if (content_type_charset_end_ptr != -1){
							res_content_type += charset_key_val_pair.substring(content_type_charset_end_ptr);
							charset_key_val_pair = charset_key_val_pair.substring(0, content_type_charset_end_ptr).trim();
						}
						// The charset value is split from the pair on "="; an unsupported charset
						// then raises WebletRtException.
						res_content_type_charset = GenUtils.getValForKeyValStrWithDelimiter(charset_key_val_pair,"=");
						try {
							UnicodeUtils.throwUnsupportedEncodingExceptionIfUnsupportedEncoding(res_content_type_charset);
						} catch (UnsupportedEncodingException uee) {
							throw new WebletRtException(uee);
						}
						AppLogger.out.printlnDebug("charset_key_val_pair: " + charset_key_val_pair);
						AppLogger.out.printlnDebug("res_content_type_charset: " + res_content_type_charset);
					}
				}
				else {
					// A type without a charset clears any earlier parsed charset; res_charset is
					// left alone and still overrides.
					res_content_type = type;
					res_content_type_charset = null;
				}
			}
			else {
				// Null clears both the media type and the parsed charset.
				res_content_type = null;
				res_content_type_charset = null;
			}
			updateContentTypeHeader();
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	
	protected abstract void updateContentTypeHeader();
	
	
	//-----------------------------------------------------------------------------------------------------------------------
	// Low Level I/O...
	
	protected OutputStream serverOutputStream = null;
	protected FirecatWebletOutputStream bodyFirecatWebletOutputStream = null; // transfer_encoding is resolved (chnunked etc.)
	
	protected boolean fg_retrieved_weblet_output_stream = false;
	
	public final static String DEFAULT_CHAR_ENCODING = "ISO-8859-1";
	
	protected WebletOutputWriter webletOutputWriter = null;
	
	protected boolean fg_retrieved_weblet_print_writer = false;
	
	public AWebletOutputStream getBodyOutputStream() {
		// Stream and writer are mutually exclusive; asking for the stream after the writer throws
		// IllegalStateException.
		if (fg_retrieved_weblet_print_writer) throw new IllegalStateException("getBodyWriter() already called");
		// The stream is prepared once, and repeated calls return the same instance.
		if (!fg_retrieved_weblet_output_stream) {
			prepareBodyOutputStream();
			fg_retrieved_weblet_output_stream = true;
		}
		return bodyFirecatWebletOutputStream;
	}

	public WebletOutputWriter getBodyWriter() {		

		if (fg_retrieved_weblet_output_stream) throw new IllegalStateException("getOutputStream() already called");

		if (!fg_retrieved_weblet_print_writer) {
			prepareBodyOutputStream();
			fg_retrieved_weblet_print_writer = true;
			
			// The writer's charset is taken from inferCharset at this moment, and later charset
			// changes are ignored because the flag is now set.
			webletOutputWriter = new WebletOutputWriter(bodyFirecatWebletOutputStream, inferCharset());
		}
		return webletOutputWriter;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	// begin Response properties...
	
	public boolean isCommitted() {
		return fg_committed_res;
	}
	
	public boolean isCompleted() {
		return fg_completed_res;
	}
	
	/**
	 * The writer is reset before the stream; the stream throws IllegalStateException once
	 * committed.
	 */
	public void resetBuffer() {
		/*
		If the response has been committed, this method throws an exception.
		This method clears the content of the response.
		*/
		if (webletOutputWriter!=null)
			webletOutputWriter.resetBuffer();
		if (bodyFirecatWebletOutputStream!=null)
			bodyFirecatWebletOutputStream.resetBuffer();
	}
	
	public void setBufferSize(int size) {
		// The stream throws IllegalStateException if committed or already holding bytes, so
		// res_buffer_size changes only when the stream accepts the new size.
		if (bodyFirecatWebletOutputStream!=null)
			bodyFirecatWebletOutputStream.setBufferSize(size);
		res_buffer_size = size;
	}
	
	public int getContentLength() {
		// Returns -1 when CONTENT_LENGTH is absent; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		int ret_int = -1;
		String content_length_str = cgiContext.getAttr("CONTENT_LENGTH");
		if (content_length_str!=null)
			ret_int = Integer.parseInt(content_length_str);
				
		return ret_int;
	}
	
	public abstract void setContentLength(int content_length);
	
	
	//-----------------------------------------------------------------------------------------------------------------------
	// Major...
	
	public abstract boolean canPersistConnection();	
	
	
	//-----------------------------------------------------------------------------------------------------------------------
	// Sub...
	
	protected abstract void prepareBodyOutputStream();
	
	//-----------------------------------------------------------------------------------------------------------------------
	// Low Level Output...
	
	public void processCommitEvent(CommitEvent commitEvent) {
		// Runs when the body stream commits. A SocketException is treated as a client abort and
		// swallowed, while any other IOException becomes CommitRuntimeException, which
		// FirecatWebletOutputStream.commit turns into WebletIoRtException.
		try {
			writeHeaders();
		} catch (SocketException se){
			// Assumed to be aborted by the client: ignore the exception and simply set the flag...
			fg_committed_res = true;
		} catch (IOException ioe) {
			fg_committed_res = true;
			throw new CommitRuntimeException(ioe);
		}
	}
	
	public void endResponse() {
		AppLogger.out.printlnDebug("****************");
		AppLogger.out.printlnDebug("endResponse() called.");
		AppLogger.out.printlnDebug("****************");
		
		if (bodyFirecatWebletOutputStream!=null) {
			if (fg_retrieved_weblet_print_writer){
				AppLogger.out.printlnDebug("calling webleResponse.getWriter().close()...");
				
				// Because the writer flag is set, this returns the existing writer rather than
				// creating one.
				WebletOutputWriter webletOutputWriter = getBodyWriter();
				if (webletOutputWriter!=null) // guard!
					webletOutputWriter.close();
			}
			else {
				AppLogger.out.printlnDebug("calling bodyFirecatWebletOutputStream.close()...");
				bodyFirecatWebletOutputStream.close();	
			}
		}
		else {
			// Nothing has been written yet, so a stream is prepared and closed; close flushes, and
			// the flush commits the stream and notifies its commit listeners.
			AppLogger.out.printlnDebug("calling prepareBodyOutputStream() and bodyFirecatWebletOutputStream.close()...");
			prepareBodyOutputStream();
			// write dummy char to put stream open...
			bodyFirecatWebletOutputStream.write('\n');
			// call close()... now commit is done.
			bodyFirecatWebletOutputStream.close();			
		}
		
		// Set whichever branch ran, including when the stream was already closed.
		fg_completed_res = true;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	// Weblet response API/Properties (http only)-----------------------------------------------------------------------------
	// Sub...
	
	protected abstract void writeHeaders() throws IOException;
	
	protected abstract String getDefaultCharset();
	
	
	
	//-----------------------------------------------------------------------------------------------------------------------
	//	 cookies...

	public abstract void addWebCookie(WebCookie cookie);
	
	
	//-----------------------------------------------------------------------------------------------------------------------
	// http headers...
	public abstract WebCookie[] getWebCookies();
	
	public abstract boolean containsHeader(String name);
	
	public abstract String getHeader(String name);
	
	public abstract void setHeader(String name, String value);
	
	public abstract void addHeader(String name, String value);
	
	public abstract void removeHeader(String name);

	public abstract void removeAllHeadersForName(String name);
	
	
	public abstract int getHeaderAsInt(String name);

	public abstract void setHeaderAsInt(String name, int value) ;
	
	public abstract void addHeaderAsInt(String name, int value);
	
	public abstract long getHeaderAsDateInMilliSecs(String name);
	
	public abstract void setHeaderAsDateInMilliSecs(String name, long value);
	
	public abstract void addHeaderAsDateInMilliSecs(String name, long value);
		
 
	public abstract String[] getAllHeadersForName(String name);
	
	public abstract String[] getHeaderNames();
	
	//-----------------------------------------------------------------------------------------------------------------------
	// HTTP Specific...
	
	public abstract String appendSessionInfo(String url);
	public abstract String appendRedirectSessionInfo(String url);
	
	public abstract void sendError(int statusCode);
	public abstract void sendError(int statusCode, String message);
	public abstract void sendError(int statusCode, String message, String detail);
	 
    public abstract void sendRedirect(String location);
	
	public abstract int getStatusCode();
	public abstract void setStatusCode(int status_code);
	
	
	public String decodeFormUrl(String value) {
		// Uses the response's effective charset, as resolved by inferCharset.
		return decodeFormUrl(value, inferCharset());
	}

	public String decodeFormUrl(String value, String charset) {
		try {
			return GenUtils.decodeFormUrl(value, charset);
		} catch (java.io.UnsupportedEncodingException uee) {
			// The message names the charset, and the original exception is not attached.
			throw new WebletRtException("Unsupported charset: "+charset);
		}
	}
	
	public String encodeFormUrl(String value) {
		// Uses the response's effective charset, as resolved by inferCharset.
		return encodeFormUrl(value, inferCharset());
	}
	
	public String encodeFormUrl(String value, String charset) {
		try {
			return  GenUtils.encodeFormUrl(value, charset);
		} catch (java.io.UnsupportedEncodingException uee) {
			throw new WebletRtException("Unsupported charset: "+charset);
		}	
	}

}
