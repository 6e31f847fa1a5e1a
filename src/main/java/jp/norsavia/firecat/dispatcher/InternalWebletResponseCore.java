/*
 * Builds the response side of an internal HTTP exchange. Headers sit in a parameter context keyed
 * by lower-case name, the declared body length in cgiContext under CONTENT_LENGTH, and cookies in
 * a vector. init must run before any header, cookie or length call, because it creates those
 * stores and applies the default headers. configureWithRequest then links the request, which
 * supplies the keep-alive flag and the session data used by appendSessionInfo and writeHeaders.
 * Once writeHeaders marks the response committed, setStatusCode and setContentLength ignore their
 * arguments, while sendError falls back to appending its message and ending the response.
 */
package jp.norsavia.firecat.dispatcher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.weblet.AFirecatHttpWebletResponseBase;
import jp.norsavia.firecat.weblet.FirecatWebletSwitchingOutputStream;
import jp.norsavia.io.DummyOutputStream;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjVector;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrParamContext;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletOutputWriter;
import jp.norsavia.weppli.WebletRtException;

import org.w3c.www.http.HttpDate;
import org.w3c.www.http.HttpFactory;

public class InternalWebletResponseCore extends AFirecatHttpWebletResponseBase {

	/**
	 * Holds the default headers that setHeaders puts back on every init and reset: cache-control
	 * from the constructor, and server once init has run.
	 */
	protected StrAttrContext reset_headerContext = null;

	private AttrContext initAttrContext = null;

	/**
	 * Set only after init finishes without error, so a failed init can be retried and a finished
	 * one is never repeated.
	 */
	private boolean fg_class_inited = false;


	MotorManager motorManager = null;

	private String req_protocol = "HTTP/1.0";

	private InternalWebletRequestCore internalWebletRequestCore = null;

	/**
	 * Copied from the request in configureWithRequest and cleared by the sendError paths that
	 * cannot keep the connection open; when false, writeHeaders adds "connection: close".
	 */
	protected boolean fg_persistable_connection = false;
	/**
	 * When true, writeHeaders issues a session cookie whenever the request carried no valid
	 * session id.
	 */
	protected boolean fg_establish_client_session = true;
	protected int res_status = 200;

	protected String DEF_HDR_SERVER = "";
	protected String DEF_HDR_CACHE_CONTROL = "private";
	protected String DEF_HDR_CONTENT_TYPE = "text/html";

	protected StrParamContext res_headerParamContext = null;

	protected ObjVector webCookieVector = null;

	private WebCookie[] webCookie_typeArr = new WebCookie[0];

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	public InternalWebletResponseCore() {

		// Filled here rather than in init so that the cache-control default exists before any init
		// call.
		this.reset_headerContext = new StrAttrContext();
		this.reset_headerContext.setAttr("cache-control", DEF_HDR_CACHE_CONTROL);

	}// ;

	// - -------------------------------------------- -
	/**
	 * <pre>
	 *   初期化処理。motorManagerを取得する
	 * </pre>
	 */
	public void init(AttrContext p_initAttrContext) {

		// The lock and the flag together make the setup run once even when several threads call
		// init.
		synchronized (this) {
			if (this.fg_class_inited == false) {
			    this.initAttrContext = p_initAttrContext;
		        try {
		            this.cgiContext = new StrAttrContext();
		            this.res_headerParamContext = new StrParamContext();
		            this.webCookieVector = new ObjVector();
		            this.serverOutputStream = new DummyOutputStream();
		            // A null result from getMotorManager, for example for a missing
		            // privilege_key_obj attribute, raises a NullPointerException at getMotorInfo
		            // below, and the catch turns it into WebletRtException.
		            this.motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));

		            this.DEF_HDR_SERVER = this.motorManager.getMotorInfo();

		            this.reset_headerContext.setAttr("server", DEF_HDR_SERVER);

	                // Runs last, because the header store is created above and the server default
	                // is filled in just before it.
	                setHeaders();

		        } catch (NullPointerException npe) {
		            throw new WebletRtException("Bad config", npe);
		        }
	            this.fg_class_inited = true;
			}
		}// sync

	}// ;

	// - -------------------------------------------- -
	public void configureWithRequest(InternalWebletRequestCore p_internalWebletRequestCore) {

		// Must run before appendSessionInfo, sendRedirect or writeHeaders can use session or URL
		// data; without it, appendSessionInfo returns its input unchanged.
		this.internalWebletRequestCore = p_internalWebletRequestCore;
		this.fg_persistable_connection = this.internalWebletRequestCore.isPersistableConnection();
		this.req_protocol = this.internalWebletRequestCore.getServerProtocol();

	}// ;

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	protected void setHeaders() {
		// With no content type set, the header falls back to text/html.
		String content_type_str = getContentType();
		if (content_type_str != null) {
			setHeader("content-type", content_type_str);
		} else {
			setHeader("content-type", this.DEF_HDR_CONTENT_TYPE);
		}

		// The key and value arrays are read by the same index, so each position pairs one name
		// with its value.
		String[] reset_header_name_arr = this.reset_headerContext.getAttrKeys();
		String[] reset_header_value_arr = this.reset_headerContext.getAttrValues();
		int arr_length = reset_header_name_arr.length;
		for (int i = 0; i < arr_length; i++) {
			setHeader(reset_header_name_arr[i], reset_header_value_arr[i]);
		}

	}// ;

    // - -------------------------------------------- -
    public boolean getFg_establish_client_session() {
        return this.fg_establish_client_session;
    }//;
    public void setFg_establish_client_session(boolean fg_establish_client_session) {
        this.fg_establish_client_session = fg_establish_client_session;
    }//;

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	@Override
	public void addWebCookie(WebCookie webCookie) {
		// Cookies are kept apart from the header store, and reset leaves them in place.
		this.webCookieVector.addObj(webCookie);
	}

	public void removeWebCookie(WebCookie webCookie) {
        this.webCookieVector.removeObj(webCookie);
    }

	// - -------------------------------------------- -
	@Override
	public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {

		// The millisecond time is formatted as an HTTP date string before it is stored as an
		// ordinary header value.
		addHeader(header_name, HttpFactory.makeDate(header_date_in_ms).toExternalForm());

	}// ;

	// - -------------------------------------------- -
	@Override
	public void addHeader(String name, String value) {

		// A null name is dropped silently instead of raising an error.
		if (name == null)
			return;

		// Goes straight to addParam, so content-type and content-length added here skip the
		// special handling in setHeader.
		this.res_headerParamContext.addParam(name.toLowerCase(), value);

	}// ;

	// - -------------------------------------------- -
	@Override
	public void addHeaderAsInt(String header_name, int header_value) {
		addHeader(header_name, String.valueOf(header_value));

	}// ;

	// - -------------------------------------------- -
	@Override
	public boolean containsHeader(String name) {
		// The name is lower-cased here, so that a lookup in mixed case finds a header that was
		// stored in lower case.
		return this.res_headerParamContext.hasParam(name == null ? null : name.toLowerCase());
	}

	// - -------------------------------------------- -
	@Override
	public String appendRedirectSessionInfo(String p_url) {
		return appendSessionInfo(p_url);
	}

	// - -------------------------------------------- -
	@Override
	public String appendSessionInfo(String p_url) {
		// A null URL gives null. Without a linked request the URL comes back unchanged.
		if (p_url == null)
			return null;
		if (this.internalWebletRequestCore == null)
			return p_url;

        // Stays equal to p_url on every path that does not append, including both caught
        // exceptions.
        String ret_str = p_url;

		// セッションIDがあり、それがCookieを利用したものでなければ
		// 追加の必要がなければそのまま返す
		if (this.internalWebletRequestCore.isRequestedSessionIdValid() == false ||
		    (this.internalWebletRequestCore.isRequestedSessionIdValid() == true &&
		        this.internalWebletRequestCore.isRequestedSessionIdFromUrl()) &&
		         this.internalWebletRequestCore.isRequestedSessionIdFromUrl()) {

		    // By Java precedence the test above holds when the session id is not valid, or when it
		    // is valid and came from the URL. For a cookie-borne valid id the URL is returned
		    // untouched.
		    try {

    		String session_str;
    		URI appendUri;
    		URL appendUrl;
    		String url_wo_qs = p_url;
    		String query_str;
    		String fragment_str;

    		appendUri = new URI(p_url);
    		fragment_str = appendUri.getRawFragment();
    		if (fragment_str != null) {
    			// Fragment and query are cut off so that the session parameter lands in the path
    			// part. They are added back in order further down.
    			url_wo_qs = url_wo_qs.substring(0, url_wo_qs.indexOf('#'));
    		}
    		query_str = appendUri.getRawQuery();
    		if (query_str != null) {
    			// The cut stops one character before the query text, which removes the '?'. For
    			// "/a/b?x=1" the query starts at 5, so the cut keeps "/a/b".
    			url_wo_qs = url_wo_qs.substring(0, url_wo_qs.indexOf(query_str) - 1);
    		}

    		// uriが相対の場合は自動的に自ホストへの指定となる
    		boolean fg_do_append = false;
    		if (appendUri.isAbsolute()) {
    			// toURL raises MalformedURLException for a scheme with no URL handler, and the URL
    			// is then returned unchanged.
    			appendUrl = appendUri.toURL();
    			// 自ホストのエイリアスの場合だけ追加
    			fg_do_append = this.internalWebletRequestCore.isRequestHostAlias(appendUrl.getHost());
    		} else {
    			fg_do_append = true;
    		}

    		if (fg_do_append == true) {
    			String session_id_name = this.internalWebletRequestCore.getSession_id_name();

    			session_str = session_id_name + "=" + this.internalWebletRequestCore.getSession_id();
    			// Example: "/a/b?x=1#t" with session name S and id 42 becomes "/a/b;S=42?x=1#t".
    			// After a trailing ';' the pair is added directly. After other ';' parameters it
    			// is joined with '&', unless the name already appears after the ';'.
    			int index = url_wo_qs.indexOf(';');
    			// "JSESSIONID="ではなく
    			if (index == -1) {
    				ret_str = url_wo_qs + ";" + session_str;
    			} else if (index == url_wo_qs.length() - 1) {
    				ret_str = url_wo_qs + session_str;
    			} else {
    				if (url_wo_qs.indexOf(session_id_name, index) == -1) {
    					ret_str = url_wo_qs + "&" + session_str;
    				} else {
    					ret_str = url_wo_qs;
    				}
    			}

    			if (query_str != null) {
    				ret_str += "?" + query_str;
    			}
    			if (fragment_str != null) {
    				ret_str += "#" + fragment_str;
    			}

    		}// if

		    } catch (URISyntaxException e) {
		        // ignore
		    } catch (MalformedURLException e) {
		        // ignore
		    }

		}//if

		return ret_str;
	}// ;

	// - -------------------------------------------- -
	@Override
	public void reset() {

	    // Clearing cgiContext also drops the declared CONTENT_LENGTH. setHeaders then restores the
	    // content type and the default headers. Cookies are left as they are.
	    this.cgiContext.removeAllAttrs();
		this.res_headerParamContext.removeAllParams();
		setHeaders();
		resetBuffer();
		res_status = 200;

	}// ;

	// - -------------------------------------------- -
	@Override
	public void sendError(int errorCode) {

		sendError(errorCode, null);

	}// ;

	// - -------------------------------------------- -
	@Override
	public void sendError(int errorCode, String errorMessage) {

		sendError(errorCode, errorMessage, null);
	}// ;

	// - -------------------------------------------- -
	@Override
	public void sendError(int errorCode, String errorMessage, String charset) {

		// Not yet committed: the buffer and status are replaced. Committed but not completed: only
		// the message is added before ending. Already completed: a warning is logged.
		if (this.fg_committed_res == false) {

			resetBuffer();
			res_status = errorCode;
			String temp_content_type = this.DEF_HDR_CONTENT_TYPE;
			if (charset != null) {
				// The charset only reaches the raw fallback reply below. setContentType receives
				// the plain default type.
				temp_content_type += "; charset=" + charset;
			}
			this.setContentType(this.DEF_HDR_CONTENT_TYPE);
			WebletOutputWriter webletOutputWriter = this.getBodyWriter();
			// With no body writer, a raw reply goes straight to serverOutputStream, and the
			// connection is not kept alive after it.
			if (webletOutputWriter == null) {
				try {
					String CRLF = "\r\n";
					String reply_str = "HTTP/1.0 400 Bad Request" + CRLF + "Date: " + new Date() + CRLF
							+ "Content-type: " + temp_content_type + CRLF + CRLF + errorMessage + CRLF;
					this.serverOutputStream.write(reply_str.getBytes());
				} catch (IOException e) {
				}

				this.fg_persistable_connection = false;
			} else {
				if (errorMessage != null) {
					webletOutputWriter.println(errorMessage);
				}
			}
			endResponse();
		} else {
			if (this.fg_completed_res == false) {

				WebletOutputWriter webletOutputWriter = this.getBodyWriter();
				if (webletOutputWriter != null) {
					if (errorMessage != null) {
						webletOutputWriter.println(errorMessage);
					}
				}

				// The status and headers were already sent, so the message can only be appended to
				// the body, and keep-alive is given up.
				this.fg_persistable_connection = false;
				endResponse();
			} else {
				AppLogger.out.printWarn("Cannot sendError(): Response already commited" + "\n" + errorMessage);
				this.fg_persistable_connection = false;
				endResponse();
			}
		} // if

	}// ;

	// - -------------------------------------------- -
	@Override
	public void sendRedirect(String url_str) {
		if (url_str == null)
			return;

		URL currenttUrl;
		URL redirectUrl;
		try {
			currenttUrl = this.internalWebletRequestCore.getCurrentRequestUrl();
			redirectUrl = new URL(currenttUrl, url_str);

			setStatusCode(302);
			String redirect_url_str = redirectUrl.toString();
			// addHeader lower-cases the name, so it is stored as "location".
			addHeader("Location", redirect_url_str);

			WebletOutputWriter webletOutputWriter = this.getBodyWriter();
			String redirect_msg = "resource moved : <a href=\"" +
							redirect_url_str +
							"\">" +
							redirect_url_str +
							"</a>";
			webletOutputWriter.println(redirect_msg);
			endResponse();

		} catch (MalformedURLException e) {
		}
	}// ;

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	@Override
	public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		setHeader(header_name, HttpFactory.makeDate(header_date_in_ms).toExternalForm());

	}// ;

	// - -------------------------------------------- -
	@Override
	public void setHeader(String header_name, String header_value) {

		if (header_name != null) {
			// content-type and content-length are routed through their setters, which keep the
			// related state in step. Every other name is stored lower-cased, replacing earlier
			// values through setParam.
			if (header_name.equalsIgnoreCase("content-type")) {
				setContentType(header_value);
			} else if (header_name.equalsIgnoreCase("content-length")) {
				// A non-numeric value makes parseInt throw NumberFormatException; a null one, as
				// passed by unsetHeader, clears the length.
				if (header_value == null) {
					this.cgiContext.setAttr("CONTENT_LENGTH", null);
					this.res_headerParamContext.setParam("content-length", null);
				} else {
					setContentLength(Integer.parseInt(header_value));
				}
			} else {
				this.res_headerParamContext.setParam(header_name.toLowerCase(), header_value);
			}
		}

	}// ;

    // - -------------------------------------------- -
	@Override
    protected void updateContentTypeHeader() {
        // Copies the current content type into the header store under "content-type".
        this.res_headerParamContext.setParam("content-type", getContentType());
    }// ;

	// - -------------------------------------------- -
	@Override
	public void setHeaderAsInt(String header_name, int header_value) {
		setHeader(header_name, String.valueOf(header_value));

	}// ;

	// - -------------------------------------------- -
	/**
	 * ヘッダの削除
	 *
	 * @param name
	 */
	public void unsetHeader(String name) {
		// Passing null runs setHeader's handling: content-type goes to setContentType(null), and
		// content-length clears both the stored attribute and the header.
		setHeader(name, null);
	}

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	@Override
	public int getStatusCode() {
		return this.res_status;
	}

	// - -------------------------------------------- -
	@Override
	public void setStatusCode(int status_code) {

		// After commit the status has been recorded with the headers, so later changes are
		// ignored.
		if (this.fg_committed_res == false) {
			this.res_status = status_code;
		}

	}// ;

    // - -------------------------------------------- -
    // - -------------------------------------------- -
	@Override
	public int getContentLength() {

		// -1 means no length was declared and no body stream exists yet.
		int ret_int = -1;
		String content_length_str = this.cgiContext.getAttr("CONTENT_LENGTH");
		if (content_length_str != null)
			ret_int = Integer.parseInt(content_length_str);
		// The larger of the declared length and the bytes written wins: declared 100 with 150
		// written gives 150. The long count is narrowed to int.
		if (this.bodyFirecatWebletOutputStream != null &&
		    ret_int < this.bodyFirecatWebletOutputStream.getBytesWritten() ) {
			ret_int = (int)this.bodyFirecatWebletOutputStream.getBytesWritten();
		}

		return ret_int;

	}// ;

    // - -------------------------------------------- -
    @Override
    public void setContentLength(int length) {

        // Ignored after commit. Before that the value is mirrored into cgiContext, the header
        // store and, if it exists, the body stream.
        if (this.fg_committed_res == false) {

        String length_str = String.valueOf(length);
        this.cgiContext.setAttr("CONTENT_LENGTH", length_str);
        // setHeader()は"content-length"をこのメソッドへ回すため、直接設定する
        this.res_headerParamContext.setParam("content-length", length_str);

        // bodyFirecatWebletOutputStream作成後にシステムによって設定される場合
        if (this.bodyFirecatWebletOutputStream != null) {
            // すでに値が設定されており、かつその値の異なる場合には、値を再設定する
            if (this.bodyFirecatWebletOutputStream.getContent_length() != length) {
                this.bodyFirecatWebletOutputStream.setContent_length(length);
            }
        }

        }
	}// ;

	// - -------------------------------------------- -
	@Override
	public boolean canPersistConnection() {

		// Before the body stream exists the answer is true. After that, it is false when
		// keep-alive is off or the stream reports itself under-written.
		boolean ret_bool = true;

		// bodyFirecatWebletOutputStream作成後にシステムによって設定される場合
		if (this.bodyFirecatWebletOutputStream != null) {

			if (this.fg_persistable_connection == false ||
					this.bodyFirecatWebletOutputStream.isUnderWritten() == true) {
				ret_bool = false;
			}
		}

		return ret_bool;

	}// ;

	// - -------------------------------------------- -
	@Override
	protected void prepareBodyOutputStream() {

		// The body stream wraps serverOutputStream, which init sets to a DummyOutputStream. It
		// takes the length declared so far and the keep-alive flag.
		String content_length_str = this.cgiContext.getAttr("CONTENT_LENGTH");
		this.bodyFirecatWebletOutputStream = new FirecatWebletSwitchingOutputStream(this.serverOutputStream, this.res_buffer_size,
				this);
		if (content_length_str != null) {
			this.bodyFirecatWebletOutputStream.setContent_length(Long.parseLong(content_length_str));
		}
		if (this.fg_persistable_connection == true) {
			this.bodyFirecatWebletOutputStream.setFg_persistable_connection(true);
		}

	}// ;

	// - -------------------------------------------- -
	@Override
	protected void writeHeaders() {

		// Adds the final headers and the session cookie to the stores, then marks the response
		// committed.
		if (this.fg_persistable_connection == false) {
			addHeader("connection", "close");
		}

		// Uses internalWebletRequestCore without a null check, so configureWithRequest must have
		// run before this point.
		if (this.fg_establish_client_session == true &&
		    this.internalWebletRequestCore.isRequestedSessionIdValid() == false ) {
	          {
	              WebCookie session_idCookie = new WebCookie();
	              session_idCookie.setName(this.internalWebletRequestCore.getSession_id_name());
	              session_idCookie.setValue(this.internalWebletRequestCore.getSession_id());
	              // Path "/" makes the session cookie apply to every path on the host.
	              session_idCookie.setPath("/");
	              addWebCookie(session_idCookie);
	          }
		 }// if

		if (this.bodyFirecatWebletOutputStream != null) {
			if (this.bodyFirecatWebletOutputStream.getContent_length() != -1) {
				// The length comes from the body stream rather than from cgiContext, so it
				// includes changes passed on by setContentLength; -1 means no content-length
				// header.
				addHeader("content-length", String.valueOf(this.bodyFirecatWebletOutputStream.getContent_length()));
			}
		}

		if (this.bodyFirecatWebletOutputStream != null) {
	        String stream_transfer_encoding = this.bodyFirecatWebletOutputStream.getTransferEncoding();
	        // Only a non-identity encoding, such as chunked, is announced.
	        if (!stream_transfer_encoding.equalsIgnoreCase("identity")) {
	            addHeader("transfer-encoding", stream_transfer_encoding);
	        }
		}

		this.fg_committed_res = true;

	}// ;

	// - -------------------------------------------- -
	@Override
	protected String getDefaultCharset() {
		return "ISO-8859-1";
	}

	// - -------------------------------------------- -
	// - -------------------------------------------- -
	@Override
	public String[] getAllHeadersForName(String name)
	{
		// Lower-casing matches the keys stored by addHeader and setHeader. A null name is passed
		// through as null.
		return this.res_headerParamContext.getAllParamsForKey(name == null ? null : name.toLowerCase());
	}

	// - -------------------------------------------- -
	@Override
	public String getHeader(String header_name) {

		return this.res_headerParamContext.getParam(header_name == null ? null : header_name.toLowerCase());

	}// ;

	// - -------------------------------------------- -
	@Override
	public long getHeaderAsDateInMilliSecs(String header_name) {
		long ret_long = -1;
		HttpDate httpDate;
		Object temp_object;

		String header_value = getHeader(header_name);

		if (header_value == null) {
			return -1;
		}

		// HttpFactory parses the HTTP date. A value that yields no Long time raises
		// IllegalArgumentException naming the header. A missing header returns -1.
		httpDate = HttpFactory.parseDate(header_value);
		temp_object = httpDate.getValue();

		if (temp_object == null || (temp_object instanceof Long) == false) {
			throw new IllegalArgumentException("Bad Date Header: " + header_name);
		}

		ret_long = ((Long) temp_object).longValue();

		return ret_long;

	}// ;

	// - -------------------------------------------- -
	@Override
	public int getHeaderAsInt(String header_name) {
		int ret_int = -1;

		String header_value = getHeader(header_name);

		if (header_value == null) {
			return -1;
		}

		// A non-numeric value raises NumberFormatException. A missing header returns -1.
		ret_int = Integer.parseInt(header_value);

		return ret_int;

	}// ;

	// - -------------------------------------------- -
	@Override
	public String[] getHeaderNames() {

		// Names come back lower-cased, as they were stored.
		return this.res_headerParamContext.getParamKeys();

	}// ;

	// - -------------------------------------------- -
	@Override
	public WebCookie[] getWebCookies() {

		// The shared zero-length array is passed to getAllObjsAsArr, and the result is cast to
		// WebCookie[].
		return (WebCookie[]) this.webCookieVector.getAllObjsAsArr(this.webCookie_typeArr);

	}// ;


	// - -------------------------------------------- -
	@Override
	public void removeAllHeadersForName(String header_name) {

		// Goes through unsetHeader, so it shares setHeader's special handling of content-type and
		// content-length.
		unsetHeader(header_name);

	}// ;

	// - -------------------------------------------- -
	@Override
	public void removeHeader(String header_name) {

		// Same path as removeAllHeadersForName, through unsetHeader to setHeader with a null
		// value.
		unsetHeader(header_name);

	}// ;

	// - -------------------------------------------- -
	// - -------------------------------------------- -
}
