/*
 * Builds an HTTP response on top of a W3C HttpResponseMessage: status, headers and cookies are
 * recorded on the message and in cgiContext until writeHeaders sends the status line and headers
 * to the socket output stream. init must run first; it takes the message, the output stream and a
 * privilege key from the init context and applies the default headers. configureWithRequest then
 * links the request, which supplies connection persistence, protocol, request method, host aliases
 * and session id. setHeader diverts content-type and content-length to the base class bookkeeping,
 * while addHeader merges a value into the typed header already present. reset clears headers and
 * buffer and reapplies the defaults kept in reset_headerContext.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.weblet.AFirecatHttpWebletResponseBase;
import jp.norsavia.firecat.weblet.FirecatWebletSwitchingOutputStream;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrVector;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletOutputWriter;
import jp.norsavia.weppli.WebletRtException;

import org.w3c.www.http.HeaderValue;
import org.w3c.www.http.HttpAcceptCharsetList;
import org.w3c.www.http.HttpAcceptEncodingList;
import org.w3c.www.http.HttpAcceptLanguageList;
import org.w3c.www.http.HttpAcceptList;
import org.w3c.www.http.HttpCookie;
import org.w3c.www.http.HttpCookieList;
import org.w3c.www.http.HttpDate;
import org.w3c.www.http.HttpEntityTagList;
import org.w3c.www.http.HttpExt;
import org.w3c.www.http.HttpExtList;
import org.w3c.www.http.HttpFactory;
import org.w3c.www.http.HttpParamList;
import org.w3c.www.http.HttpRangeList;
import org.w3c.www.http.HttpResponseMessage;
import org.w3c.www.http.HttpSetCookie;
import org.w3c.www.http.HttpSetCookieList;
import org.w3c.www.http.HttpString;
import org.w3c.www.http.HttpTokenList;
import org.w3c.www.http.HttpWarningList;

/**
 *  HTTP weblet response backed by a W3C HttpResponseMessage
 */
public class W3cFirecatHttpWebletResponseCore extends AFirecatHttpWebletResponseBase {

    /**
     * Headers reapplied by setHeaders on init and on every reset; the constructor seeds
     * cache-control and init adds server.
     */
    protected StrAttrContext reset_headerContext = null; /* base headers set on response objcet reset */
    private AttrContext  initAttrContext = null;
    /**
     * Set only after every lookup in init succeeds, so a failed init leaves it false and init can
     * be called again.
     */
    private boolean      fg_class_inited = false;
    MotorManager motorManager = null;

    private HttpResponseMessage  w3cHttpResponseMessage = null;
    /**
     * Protocol written in the status line; it stays HTTP/1.0 until configureWithRequest copies the
     * request's protocol.
     */
    private String req_protocol = "HTTP/1.0";

    private W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = null;
    /**
     * When false, writeHeaders adds "connection: close" and canPersistConnection answers false
     * once a body stream exists; sendError also clears it.
     */
    protected boolean fg_persistable_connection = false;
    /**
     * When true, writeHeaders issues a session cookie for any request whose session id is not
     * valid.
     */
    protected boolean fg_establish_client_session = true;

    /**
     * Sent only in writeHeaders; setStatusCode ignores changes once committed, and reset returns
     * it to 200.
     */
    protected int res_status = HttpURLConnection.HTTP_OK;
    /**
     * Filled from the motor manager's info during init and then stored as the server default in
     * reset_headerContext.
     */
    protected String DEF_HDR_SERVER = "";
    protected String DEF_HDR_CACHE_CONTROL = "private";
    protected String DEF_HDR_CONTENT_TYPE = "text/html";


    public W3cFirecatHttpWebletResponseCore() {
        this.reset_headerContext = new StrAttrContext();
        // Only cache-control is seeded here, because the server value comes from the motor
        // manager, which is first available in init.
        this.reset_headerContext.setAttr("cache-control", DEF_HDR_CACHE_CONTROL);
    }


    /**
     * Obtain and store all necessary resources.
     * @param p_initAttrContext AttrContext object including  the following AttrContext(<KEY> , <VALUE>)
     *          - <HttpResponseMessage w3cHttpResponseMessage> the response message to fill
     *          - <OutputStream serverOutputStream > the outputstream of this socket connection
     *          - <Object privilege_key_obj> the key for obtaining the MotorManager
     */
    public void init(AttrContext p_initAttrContext) {
    	// The lock keeps two concurrent init calls from both passing the flag check and
    	// overwriting each other's resources.
    	synchronized(this) {
	        if (fg_class_inited == false) {
	            initAttrContext = p_initAttrContext;
	            try {
	                // A fresh context holds CONTENT_LENGTH, which setContentLength writes and
	                // getContentLength and prepareBodyOutputStream read.
	                cgiContext = new StrAttrContext();

	                w3cHttpResponseMessage = (HttpResponseMessage) p_initAttrContext.getAttr("w3cHttpResponseMessage");
	                serverOutputStream = (OutputStream) p_initAttrContext.getAttr("serverOutputStream");
	    			// If the lookup yields null, the getMotorInfo call throws
	    			// NullPointerException, which the catch below turns into a WebletRtException.
	    			motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
	    			DEF_HDR_SERVER = motorManager.getMotorInfo();
	                reset_headerContext.setAttr("server", DEF_HDR_SERVER);
	                // Must come after the message is stored and the server default is added, since
	                // setHeaders writes into that message.
	                setHeaders();

	            } catch ( NullPointerException npe) {
	                // Any missing resource that causes a NullPointerException ends here, leaving
	                // fg_class_inited false.
	                throw new WebletRtException("Bad config", npe);
	            }
	            fg_class_inited = true;
	        }
    	}
    }

    /**
     * configure Response with Request informations
     * @param w3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore object for configuration with
     */
    public void configureWithRequest(W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore) {
        // Must be called before sendRedirect, prepareBodyOutputStream and writeHeaders, which
        // dereference the request core without a null check; appendSessionInfo alone tolerates its
        // absence.
        this.w3cFirecatHttpWebletRequestCore = w3cFirecatHttpWebletRequestCore;
        this.fg_persistable_connection = w3cFirecatHttpWebletRequestCore.isPersistableConnection();
        this.req_protocol = w3cFirecatHttpWebletRequestCore.getServerProtocol();
    }

    /**
     * set default header values
     */
    protected void setHeaders() {

        // override content-type header when supplied and handled by getContentType()
        String content_type_str = getContentType();
        // A content type already held by the base class is kept; otherwise text/html is used, and
        // both pass through setHeader's content-type route.
        if ( content_type_str != null ) {
            setHeader("content-type", content_type_str);
        } else {
            setHeader("content-type", DEF_HDR_CONTENT_TYPE);
        }

        // Keys and values are paired by index; because these are applied after the content type, a
        // content-type entry placed in reset_headerContext would win over the default.
        String[] reset_header_name_arr =  reset_headerContext.getAttrKeys();
        String[] reset_header_value_arr =  reset_headerContext.getAttrValues();
        int arr_length = reset_header_name_arr.length;
        for (int i=0; i<arr_length; i++) {
            setHeader(reset_header_name_arr[i], reset_header_value_arr[i]);
       }

    }

    /**
     * 正しくないセッションが存在する場合, その値を置換する処理を行うか否かを判定し返す
     * @return boolean 正しくないセッションを置換する : true
     *                 しない : false
     */
    public boolean getFg_establish_client_session() {
        return  fg_establish_client_session;
    }

    /**
     * 正しくないセッションが存在する場合, その値を置換する処理を行うか否かを変更する
     * @param fg_establish_client_session 正しくないセッションを置換する : true
     *                                しない : false
     */
    public void setFg_establish_client_session(boolean fg_establish_client_session) {
        this.fg_establish_client_session = fg_establish_client_session;
    }

    /**
     * providing HttpSetCookies to the response
     * @param webCookie　WebCookie object for output to the response
     */
    @Override
    public void addWebCookie(WebCookie webCookie) {
        // Appends to the existing Set-Cookie list, or creates a one-element list when the message
        // has none yet.
        HttpSetCookieList httpSetCookieList = this.w3cHttpResponseMessage.getSetCookie();
        if (httpSetCookieList != null) {
            httpSetCookieList.addSetCookie(convertWebCookieToHttpSetCookie(webCookie));
        } else {
            HttpSetCookie[] httpSetCookie_arr = new HttpSetCookie[1];
            httpSetCookie_arr[0] = convertWebCookieToHttpSetCookie(webCookie);
            this.w3cHttpResponseMessage.setSetCookie(new HttpSetCookieList(httpSetCookie_arr));
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#removeWebCookie(jp.norsavia.weppli.WebCookie)
     */
    public void removeWebCookie(WebCookie webCookie) {
        HttpSetCookieList httpSetCookieList = this.w3cHttpResponseMessage.getSetCookie();
        if (httpSetCookieList != null) {
            // The entry is found by name and removed only when its domain and path both equal the
            // given cookie's (two nulls count as equal); a cookie "a" with path "/" is kept when
            // the given cookie has path "/x".
            HttpSetCookie httpSetCookie = httpSetCookieList.getSetCookie(webCookie.getName());
            if (httpSetCookie != null && java.util.Objects.equals(httpSetCookie.getDomain(), webCookie.getDomain())
                    && java.util.Objects.equals(httpSetCookie.getPath(), webCookie.getPath())) {
                httpSetCookieList.removeSetCookie(webCookie.getName());
            }
        }
    }

    @Override
    public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
        // The time is formatted by HttpFactory.makeDate into its external form and then merged
        // like any other value.
        addHeader(header_name, HttpFactory.makeDate(header_date_in_ms).toExternalForm());
    }

    @Override
    public void addHeader(String name, String value) {

        // A null name is ignored; the lookup uses the lower-cased name, while setHeader below
        // receives the name as given.
        if (name == null) return;
        String  name_lcase = name.toLowerCase();
        HeaderValue headerValue = this.w3cHttpResponseMessage.getHeaderValue(name_lcase);
        // With no existing value this is a plain set, which also gets the content-type and
        // content-length routing of setHeader.
        if (headerValue == null) {
            // headerValue dosen't exist
            setHeader(name, value);
            return;
        } else {
            // headerValue does exist.
            if (headerValue instanceof HttpAcceptList) {
                ((HttpAcceptList)headerValue).addAccept(HttpFactory.parseAccept(value));

            } else if (headerValue instanceof HttpAcceptCharsetList) {
                ((HttpAcceptCharsetList)headerValue).addCharset(HttpFactory.parseAcceptCharset(value));

            } else if (headerValue instanceof HttpAcceptEncodingList) {
                ((HttpAcceptEncodingList)headerValue).addEncoding(HttpFactory.parseAcceptEncoding(value));

            } else if (headerValue instanceof HttpAcceptLanguageList) {
                ((HttpAcceptLanguageList)headerValue).addLanguage(HttpFactory.parseAcceptLanguage(value));

            } else if (headerValue instanceof HttpEntityTagList) {
                ((HttpEntityTagList)headerValue).addTag(HttpFactory.parseETag(value));

            } else if (headerValue instanceof HttpExtList) {
                ((HttpExtList)headerValue).addHttpExt(new HttpExt(value, false));

            } else if (headerValue instanceof HttpCookieList) {

                // Each name and value parsed from the string is added to the existing cookie list,
                // so "a=1; b=2" adds two cookies.
                HttpCookieList headerValuehttpCookieList = (HttpCookieList) headerValue;
                HttpCookieList valuehttpCookieList = HttpFactory.parseCookieList(value);
                HttpCookie[] valuehttpCookie_arr = valuehttpCookieList.getCookies();
                int size = valuehttpCookie_arr.length;
                for (int i = 0; i < size; i++) {
                    headerValuehttpCookieList.addCookie(
                            valuehttpCookie_arr[i].getName(),
                            valuehttpCookie_arr[i].getValue());
                }
                return;

            } else if (headerValue instanceof HttpParamList) {

                // The value must look like "name=value" and is split at the first '=', so "a=b=c"
                // sets a to "b=c"; a value without '=' is ignored.
                int index = value.indexOf('=');
                if (index != -1) {
                    ((HttpParamList) headerValue).setParameter(
                            value.substring(0,index), value.substring(index+1));
                }

            }  else if (headerValue instanceof HttpRangeList) {
                ((HttpRangeList)headerValue).addRange(HttpFactory.parseRange(value));

            }  else if (headerValue instanceof HttpSetCookieList) {
                // Only the name and value of each parsed Set-Cookie are added; other attributes in
                // the string are not carried over.
                HttpSetCookieList headerValuehttpSetCookieList = (HttpSetCookieList) headerValue;
                HttpSetCookieList valuehttpSetCookieList = HttpFactory.parseSetCookieList(value);
                HttpSetCookie[] valuehttpSetCookie_arr = valuehttpSetCookieList.getSetCookies();
                int size = valuehttpSetCookie_arr.length;
                for (int i = 0; i < size; i++) {
                    headerValuehttpSetCookieList.addSetCookie(
                            valuehttpSetCookie_arr[i].getName(),
                            valuehttpSetCookie_arr[i].getValue());
                }
                return;

            } else if (headerValue instanceof HttpTokenList) {
                ((HttpTokenList)headerValue).addToken(value, true);

            } else if (headerValue instanceof HttpWarningList) {
                ((HttpWarningList)headerValue).addWarning(HttpFactory.parseWarning(value));

            } else if (headerValue instanceof HttpString) {
                // Plain string headers are joined with a comma, so "a" followed by "b" becomes "a,
                // b".
                HttpString httpString = (HttpString)headerValue;
                httpString.setValue(httpString.getValue().toString() + ", " + value);

            } else {
                // Header types not listed above are replaced rather than merged.
                setHeader(name, value);

            }
        }

    }

    @Override
    public void addHeaderAsInt(String header_name, int header_value) {
        addHeader(header_name, String.valueOf(header_value));
    }

    /**
     * check for the header existence
     * @param  name 調査対象のヘッダ
     * @return true 存在する : false 存在しない
     */
    @Override
    public boolean containsHeader(String name) {
        return this.w3cHttpResponseMessage.hasHeader(name);
    }

    @Override
    public String appendRedirectSessionInfo(String p_url) {
        // Redirect targets receive the same session rewriting as ordinary links.
        return this.appendSessionInfo(p_url);
    }

    @Override
    public String appendSessionInfo(String p_url) {
        // A null URL gives null, and with no linked request the URL is returned unchanged.
        if (p_url == null) return null;
        if ( this.w3cFirecatHttpWebletRequestCore == null ) return p_url;

        String ret_str = p_url;
        // The URL is rewritten only when the requested session id is not valid or was taken from a
        // URL; a valid id from a cookie leaves it as it is.
        if (  ! this.w3cFirecatHttpWebletRequestCore.isRequestedSessionIdValid() ||
                (this.w3cFirecatHttpWebletRequestCore.isRequestedSessionIdValid() &&
                this.w3cFirecatHttpWebletRequestCore.isRequestedSessionIdFromUrl() &&
                this.w3cFirecatHttpWebletRequestCore.isRequestedSessionIdFromUrl() )
           ) {

            try {
                // The fragment is cut first, then the query together with its '?', to leave the
                // path part; "/a?x=1#f" becomes "/a?x=1" and then "/a".
                URI appendUri = new URI(p_url);
                String url_wo_qs = p_url;
                String query_str = appendUri.getRawQuery();
                String fragment_str = appendUri.getRawFragment();
                if ( fragment_str != null ) {
                    url_wo_qs = url_wo_qs.substring(0, url_wo_qs.indexOf('#'));
                }
                if ( query_str != null ) {
                    url_wo_qs = url_wo_qs.substring(0, url_wo_qs.indexOf(query_str)-1);
                } 

                boolean fg_do_append = false;
                // Absolute URLs are rewritten only when their host is an alias of the request
                // host, so links to other sites keep no session id; relative URLs are always
                // rewritten.
                if (appendUri.isAbsolute()) {
                    URL  appendUrl = appendUri.toURL();
                    fg_do_append = this.w3cFirecatHttpWebletRequestCore.isRequestHostAlias( appendUrl.getHost() );
                } else {
                    fg_do_append = true;
                }

                if ( fg_do_append ) {
                    String session_id_name = this.w3cFirecatHttpWebletRequestCore.getSession_id_name();
                    String session_str = session_id_name +"="+
                                         this.w3cFirecatHttpWebletRequestCore.getSession_id();

                    // The session id goes into the path-parameter part after ';'. For "/a" the
                    // result is "/a;sid=1", for "/a;" it is "/a;sid=1", and for "/a;k=v" it is
                    // "/a;k=v&sid=1". When the name already follows the ';', the path is kept
                    // as it is.
                    ret_str = url_wo_qs;
                    int index = url_wo_qs.indexOf(';');
                    if (index == -1) {
                        ret_str = url_wo_qs + ";"+session_str;
                    } else if (index == url_wo_qs.length()-1) {
                        ret_str = url_wo_qs + session_str;
                    } else if (url_wo_qs.indexOf(session_id_name, index) == -1) {
                        ret_str = url_wo_qs + "&" + session_str;
                    }

                    // The raw query and fragment are reattached after the session part, so
                    // "/a?x=1#f" becomes "/a;sid=1?x=1#f" with its encoding kept.
                    if ( query_str != null ) {
                        ret_str = ret_str + "?" + query_str;
                    }
                    if ( fragment_str != null ) {
                        ret_str = ret_str + "#" + fragment_str;
                    }
                }
            } catch ( URISyntaxException use) {
            } catch (MalformedURLException mue) {}
        }
        // Both exceptions can only occur before ret_str is reassigned, so an unparsable URL comes
        // back unchanged.
        return ret_str;
    }

    @Override
    public void reset() {
        // Clears the stored content length and every header, including Set-Cookie entries, then
        // reapplies the defaults; the status returns to 200.
        this.cgiContext.removeAllAttrs();
        this.w3cHttpResponseMessage.removeAllHeaders();
        setHeaders();
        resetBuffer();
        res_status = HttpURLConnection.HTTP_OK;
    }

    
    @Override
    public void sendError(int errorCode) {
        // Both shorter forms delegate down to the three-argument sendError with null for the
        // missing parts.
        this.sendError(errorCode, null);
    }

    @Override
    public void sendError(int errorCode, String errorMessage) {
        this.sendError(errorCode, errorMessage, null);
    }

    @Override
    public void sendError(int errorCode, String errorMessage, String charset) {
        // Three cases: nothing sent yet, headers sent but body not finished, and response already
        // completed.
        if (fg_committed_res == false) {
            
            // clear buffer
            resetBuffer();

            res_status = errorCode;

            // set default content type and charset
            String temp_content_type = DEF_HDR_CONTENT_TYPE;
            if ( charset != null ) {
                temp_content_type = temp_content_type + "; charset=" + charset;
            }
            this.setContentType(DEF_HDR_CONTENT_TYPE);

            WebletOutputWriter webletOutputWriter = this.getBodyWriter();
            // Without a body writer the reply is built by hand as HTTP/1.0 with the date from
            // Date.toString and no length, then the connection is marked not persistable.
            if ( webletOutputWriter == null ) {
                // no body writer: write a raw reply directly to the socket
                try {
                    final String CRLF = "\r\n";
                    String reply_str =
                        "HTTP/1.0 " + errorCode + " Error" + CRLF +
                        "Date: " + new Date() + CRLF +
                        "Content-type: "  + temp_content_type + CRLF + CRLF +
                        (errorMessage != null ? errorMessage + CRLF : "");
                    serverOutputStream.write(reply_str.getBytes());
                } catch (IOException ioe) {}
                this.fg_persistable_connection = false;
            
            } else {
                // The message, if any, becomes the body, and endResponse finishes the response
                // with the new status.
                if ( errorMessage != null ) {
                    webletOutputWriter.println(errorMessage);
                }
            }
            this.endResponse();
        } else if (fg_completed_res == false) {
            WebletOutputWriter webletOutputWriter = this.getBodyWriter();
            if ( webletOutputWriter != null &&
                      errorMessage != null) {
                webletOutputWriter.println(errorMessage);
            }
            this.fg_persistable_connection = false;
            this.endResponse();
        } else { 
            // After completion nothing more can be written, so the message is only logged as a
            // warning.
            AppLogger.out.printWarn(
                    "Cannot sendError(): Response already commited\n" +
                    errorMessage);
            this.fg_persistable_connection = false;
            this.endResponse();
        }

    }


    @Override
    public void sendRedirect(String url_str) {
        if ( url_str == null ) return;
        try {
            URL  currenttUrl = this.w3cFirecatHttpWebletRequestCore.getCurrentRequestUrl();
            URL  redirectUrl = new URL(currenttUrl, url_str);
            // The 302 status and Location header are set before endResponse, which sends the
            // headers.
            setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
            String redirect_url_str = redirectUrl.toString();
            this.addHeader("Location", redirect_url_str);
            WebletOutputWriter webletOutputWriter = this.getBodyWriter();
            String escaped_url_str = escapeHtml(redirect_url_str);
            // The escaped URL is used both in the href and as link text, so quotes or angle
            // brackets in it cannot break out of the markup.
            String redirect_msg = "resource moved : <a href=\"" + escaped_url_str + "\">" +  escaped_url_str + "</a>";
            webletOutputWriter.println(redirect_msg);
            this.endResponse();
        } catch (MalformedURLException mue) {

        }
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities, so a"b<c becomes a&quot;b&lt;c;
     * a null input throws NullPointerException.
     */
    public static String escapeHtml(String str) {
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    @Override
    public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
        setHeader(header_name, HttpFactory.makeDate(header_date_in_ms).toExternalForm());
    }


    @Override
    public void setHeader(String header_name, String header_value) {
        if ( header_name != null ) {
            // Names are matched case-insensitively; content-type and content-length go through the
            // base class so the stored type and length stay in step with the message.
            if ( header_name.equalsIgnoreCase("content-type") ) {
                setContentType(header_value);
            } else if ( header_name.equalsIgnoreCase("content-length") ) {
                // A non-numeric value throws NumberFormatException, and a null value clears the
                // length.
                setContentLength(header_value == null ? -1 : Integer.parseInt(header_value));
            } else {
                // unsetHeader and both remove methods reach this line with a null value.
                this.w3cHttpResponseMessage.setValue(header_name, header_value);
            }
        }
    }

    @Override
    protected void updateContentTypeHeader() {
        // Copies the base class's current content type into the message's content-type header.
        this.w3cHttpResponseMessage.setValue("content-type", getContentType());
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#setHeaderAsInt(java.lang.String, int)
     */
    @Override
    public void setHeaderAsInt(String header_name, int header_value) {
        setHeader(header_name, String.valueOf(header_value));
    }

    /**
     * remove the header that has the given name.
     * @param name the removing headers name.
     */
    public void unsetHeader(String name) {
        setHeader(name, null);
    }


    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return this.res_status;
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#setStatusCode(int)
     */
    @Override
    public void setStatusCode(int status_code) {
        // Changes after commit are ignored because the status line has already been written.
        if (fg_committed_res == false) {
            this.res_status = status_code;
        }
    }

    /**
     * Convert WebCookie to HttpSetCookie
     * @param webCookie the cookie to convert
     * @return the converted HttpSetCookie, or null if webCookie is null
     */
    public HttpSetCookie convertWebCookieToHttpSetCookie(WebCookie webCookie) {
        HttpSetCookie ret_setCookie = null;
        // A null cookie gives null, which addWebCookie would then add to the list as is.
        if ( webCookie != null ) {
            // Every attribute is copied: comment, domain, max age, path, secure flag and version.
            ret_setCookie = new HttpSetCookie(true, webCookie.getName(), webCookie.getValue());
            ret_setCookie.setComment( webCookie.getComment() );
            ret_setCookie.setDomain( webCookie.getDomain() );
            ret_setCookie.setMaxAge( webCookie.getMaxAge() );
            ret_setCookie.setPath( webCookie.getPath() );
            ret_setCookie.setSecurity( webCookie.isSecure() );
            ret_setCookie.setVersion( webCookie.getVersion() );
        }
        return ret_setCookie;
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#getContentLength()
     */
    @Override
    public int getContentLength() {
        // Returns the larger of the declared length and the bytes written so far; declared 100
        // with 150 written gives 150, and -1 means neither is known.
        int ret_int = -1;
        String content_length_str = this.cgiContext.getAttr("CONTENT_LENGTH");
        if ( content_length_str != null ) {
            // A non-numeric stored value throws NumberFormatException.
            ret_int = Integer.parseInt(content_length_str);
        }
        if ( this.bodyFirecatWebletOutputStream != null &&
             ret_int < this.bodyFirecatWebletOutputStream.getBytesWritten()) {
            ret_int = (int) this.bodyFirecatWebletOutputStream.getBytesWritten();
        }
        return ret_int;
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#setContentLength(int)
     */
    @Override
    public void setContentLength(int length) {
        // Ignored after commit; otherwise the length is kept in three places at once: cgiContext,
        // the message and the body stream.
        if (fg_committed_res == false) {
            this.cgiContext.setAttr("CONTENT_LENGTH", String.valueOf(length));
            this.w3cHttpResponseMessage.setContentLength(length);
            if ( this.bodyFirecatWebletOutputStream != null &&
                 this.bodyFirecatWebletOutputStream.getContent_length() != length ) {
                this.bodyFirecatWebletOutputStream.setContent_length(length);
            }
        }
    }


    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#canPersistConnection()
     */
    @Override
    public boolean canPersistConnection() {
        // True while no body stream exists; once one does, false when the connection is not
        // persistable or the stream reports isUnderWritten.
        boolean ret_bool = true;

        if ( this.bodyFirecatWebletOutputStream != null &&
                (!this.fg_persistable_connection ||
                 this.bodyFirecatWebletOutputStream.isUnderWritten())
           ) {
            ret_bool = false;
        }
        return ret_bool;
    }


    @Override
    protected void prepareBodyOutputStream() {
        // The request method is read here, so configureWithRequest must have been called before
        // the body is opened.
        String content_length_str = this.cgiContext.getAttr("CONTENT_LENGTH");
        // A fresh stream is created on each call and picks up any length that was declared before
        // it. The body of a HEAD response is counted but not sent.
        this.bodyFirecatWebletOutputStream = new FirecatWebletSwitchingOutputStream(
            "HEAD".equals(this.w3cFirecatHttpWebletRequestCore.getReqMethod()) ? OutputStream.nullOutputStream() : serverOutputStream, res_buffer_size, this);
        if ( content_length_str != null ) {
            this.bodyFirecatWebletOutputStream.setContent_length(Long.parseLong(content_length_str));
        }
        // The stream's persistence flag is only ever switched on here, never off.
        if ( this.fg_persistable_connection == true ) {
            this.bodyFirecatWebletOutputStream.setFg_persistable_connection(true);
        }
    }


    /**
     * ヘッダを出力する.
     */
    @Override
    protected void writeHeaders() {
        try {
            // Connectionがpersistableなものでな出局, ヘッダにsetConnectionを追加
            if ( this.fg_persistable_connection == false ) {
                // These headers are added before writeResponseHeaders below, so they go out in the
                // same header block.
                addHeader("connection", "close");
            }

            // issue a session cookie when the request has no valid session
            if ( this.fg_establish_client_session &&
                 this.w3cFirecatHttpWebletRequestCore.isRequestedSessionIdValid() == false
               ) {
                // The cookie carries the request's session id name and id with path "/", so it
                // applies to every path on the host.
                WebCookie  session_idCookie = new WebCookie();
                session_idCookie.setName(this.w3cFirecatHttpWebletRequestCore.getSession_id_name());
                session_idCookie.setValue(this.w3cFirecatHttpWebletRequestCore.getSession_id());
                session_idCookie.setPath("/");
                this.addWebCookie(session_idCookie);
            }

            // 既に具体的なLENGTHが設定済みの場合は, LENGTHヘッダを追加
            if ( bodyFirecatWebletOutputStream != null &&
                 bodyFirecatWebletOutputStream.getContent_length() != -1L ) {
                // When no content-length value exists yet, addHeader falls to setHeader, which
                // routes it through setContentLength.
                addHeader("content-length", String.valueOf(bodyFirecatWebletOutputStream.getContent_length()));
            }

            // transfer-encoding
            if ( this.bodyFirecatWebletOutputStream != null ) {
                String stream_transfer_encoding = this.bodyFirecatWebletOutputStream.getTransferEncoding();
                // Identity is the default encoding and gets no header; any other encoding reported
                // by the stream, such as chunked, is added.
                if ( !stream_transfer_encoding.equalsIgnoreCase("identity") ){
                    this.addHeader("transfer-encoding", stream_transfer_encoding);
                }
            }

            // The status reaches the message only here; fg_committed_res is set after the write
            // succeeds, so an IOException leaves the response uncommitted and is rethrown wrapped.
            this.w3cHttpResponseMessage.setStatus(this.res_status);
            this.w3cHttpResponseMessage.writeResponseHeaders(this.serverOutputStream, this.req_protocol);
            this.fg_committed_res = true;
        } catch (IOException ioe) {
            throw new WebletRtException(ioe);
        }
    }

	@Override
	protected String getDefaultCharset() {

		// Used when no charset has been given for the content type.
		return "ISO-8859-1";
	}

    @Override
    public String[] getAllHeadersForName(String name) {
        // Gives at most one element holding the header's whole external form, merged values
        // included; null when the header is absent.
        String[] ret_str_arr = (String[])null;
        HeaderValue headerValue = this.w3cHttpResponseMessage.getHeaderValue(name);
        if ( headerValue != null ) {
            ret_str_arr = new String[1];
            ret_str_arr[0] = headerValue.toExternalForm();
        }
        return ret_str_arr;
     }


    @Override
    public String getHeader(String header_name) {
        return this.w3cHttpResponseMessage.getValue(header_name);
    }

    /**
     * return the value of the header that has the given name.<br>
     * The value of the header field could be parsed 'by 'Date', 'Expires,
     * or 'Last-Modified' headers into milliseconds from the epoch.
     * @param header_name the header name
     * @return the header value or -1 if the header is not defined.
     */
    @Override
    public long getHeaderAsDateInMilliSecs(String header_name) {
        // Gives -1 when the header is absent or not a date header; a date header whose value is
        // not a Long throws IllegalArgumentException.
        long ret_long = -1;
        HeaderValue headerValue = this.w3cHttpResponseMessage.getHeaderValue(header_name);
        if ( headerValue != null &&
             headerValue instanceof HttpDate ) {
            Object temp_object = ((HttpDate)headerValue).getValue();
            if ( temp_object != null &&
                 temp_object instanceof Long) {
                ret_long = ((Long)temp_object).longValue();
            } else {
                throw new IllegalArgumentException("Bad Date Header: " + header_name);
            }
        }
        return ret_long;
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#getHeaderAsInt(java.lang.String)
     */
    @Override
    public int getHeaderAsInt(String header_name) {
        // Gives -1 when the header or its value is absent; a value that is not a decimal integer
        // throws NumberFormatException.
        int ret_int = -1;
        HeaderValue headerValue = this.w3cHttpResponseMessage.getHeaderValue(header_name);
        if ( headerValue != null ) {
            Object temp_object = headerValue.getValue();
            if ( temp_object != null ) {
                ret_int = Integer.parseInt(temp_object.toString());
            }
        }
        return ret_int;
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#getHeaderNames()
     */
    @Override
    public String[] getHeaderNames() {
        // Lists the names of parsed headers and logs each name with its value at verbose level.
        Enumeration headerNameEnum = this.w3cHttpResponseMessage.enumerateParsedHeaderNames();
        StrVector temp_strVector = new StrVector();
        while (headerNameEnum.hasMoreElements()) {
            String temp_name = (String)headerNameEnum.nextElement();
            temp_strVector.addStr(temp_name);
            AppLogger.out.printlnVerb(temp_name+": "+this.w3cHttpResponseMessage.getValue(temp_name));
        }
        return temp_strVector.getAllStrs();
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#getWebCookies()
     */
    @Override
    public WebCookie[] getWebCookies() {
        // Never returns null: no Set-Cookie list gives an empty array.
        WebCookie[] ret_webCookie_arr = (WebCookie[])null;
        HttpSetCookieList httpSetCookieList = this.w3cHttpResponseMessage.getSetCookie();
        if ( httpSetCookieList != null ) {
            HttpSetCookie[] httpSetCookie_arr = httpSetCookieList.getSetCookies();
            if ( httpSetCookie_arr != null ) {
                int cookie_count = httpSetCookie_arr.length;
                ret_webCookie_arr = new WebCookie[cookie_count];
                for (int i=0; i<cookie_count; i++) {
                    ret_webCookie_arr[i] = convertHttpSetCookieToWebCookie(httpSetCookie_arr[i]);
                }
            }
        }
        if ( ret_webCookie_arr == null ) {
            ret_webCookie_arr = new WebCookie[0];
        }
        return ret_webCookie_arr;

    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#removeAllHeadersForName(java.lang.String)
     */
    @Override
    public void removeAllHeadersForName(String header_name) {
        // Both remove methods clear the header by setting it to null through unsetHeader.
        this.unsetHeader(header_name);
    }

    /*
     * (非 Javadoc)
     * @see jp.norsavia.weppli.WebletResponse#removeHeader(java.lang.String)
      */
    @Override
    public void removeHeader(String header_name) {
        this.unsetHeader(header_name);
    }


    /**
     * Converts  HttpSetCookie to WebCookie.
     * @param p_httpSetCookie  HttpSetCookie object
     * @return converted WebCookie objct
     */
    protected WebCookie convertHttpSetCookieToWebCookie(HttpSetCookie p_httpSetCookie) {
        // Copies only name, value, version, domain and path; a null domain or path is skipped so
        // the WebCookie keeps its own default.
        WebCookie ret_webCookie = null;
        if (p_httpSetCookie != null) {
            ret_webCookie = new WebCookie();

            // set the cookie name / value
            ret_webCookie.setName(p_httpSetCookie.getName());
            ret_webCookie.setValue(p_httpSetCookie.getValue());
            ret_webCookie.setVersion( p_httpSetCookie.getVersion() );

            String temp_str = null;

            // domain
            if ( (temp_str = p_httpSetCookie.getDomain()) != null ) {
                ret_webCookie.setDomain( temp_str );
            } //  end of domain

            // path
            if ( (temp_str = p_httpSetCookie.getPath()) != null ) {
                ret_webCookie.setPath( temp_str );
            } // end of path
        } // end of if(p_httpSetCookie != null)

        return ret_webCookie;
    }


}
