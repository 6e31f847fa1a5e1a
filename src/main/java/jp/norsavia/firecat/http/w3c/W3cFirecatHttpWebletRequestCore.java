/*
 * Adapts a parsed W3C HTTP request message to the weblet request API. init must run first: it
 * takes the message, the socket input stream and the connection addresses from an attribute
 * context, and fills CGI-style attributes. These cover server name and port, remote address
 * (honouring X-Forwarded-For only from allowed proxies), protocol and scheme, along with the
 * HTTP/1.1 and keep-alive flags. Header, cookie and URI accessors then read that message and the
 * WebUri built from its target. Session data is resolved lazily: prepareSession picks a session id
 * once from a cookie or a path parameter, and getSessionContext looks up or creates the session
 * through the WeppliContextCore given to configureWithWeppliContextCore. Request parameters and
 * the body stream are built on demand by the overriding prepare methods.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.host.HostManager;
import jp.norsavia.firecat.http.util.ReuseableChunkedInputStream;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.session.SessionManager;
import jp.norsavia.firecat.weblet.AFirecatHttpWebletRequestBase;
import jp.norsavia.firecat.weblet.FirecatWebletInputStream;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrParamContext;
import jp.norsavia.util.StrVector;
import jp.norsavia.util.unsync.UnsyncReuseableByteBuffer;
import jp.norsavia.weppli.AWebletInputStream;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.IUserPrincipal;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebletRtException;

import org.w3c.www.http.HeaderValue;
import org.w3c.www.http.HttpCookie;
import org.w3c.www.http.HttpCookieList;
import org.w3c.www.http.HttpDate;
import org.w3c.www.http.HttpMessageAccess;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.mime.MimeType;

/**
 * Per-request object whose state is set up once by init; most accessors dereference the message or
 * WebUri it creates and throw NullPointerException if called before init.
 */
public class W3cFirecatHttpWebletRequestCore extends AFirecatHttpWebletRequestBase {

    /**
     * Supplied by configureWithWeppliContextCore; session and dispatcher methods dereference it,
     * so it must be set before any of them is called.
     */
    private WeppliContextCore weppliContextCore = null;

    private AttrContext initAttrContext = null;

    /**
     * Guards init so a second call is ignored; it stays false if init fails with "Bad config",
     * allowing a retry.
     */
    private boolean fg_class_inited = false;

    MotorManager motorManager = null;

    /**
     * Source of every header, cookie, method and version value this class reports.
     */
    private HttpRequestMessage w3cHttpRequestMessage = null;

    /**
     * Set only after prepareSession finishes without a parse error, so the id selection runs at
     * most once per successful call.
     */
    private boolean fg_sesssion_prepared = false;

    /**
     * Cached session context; once non-null, getSessionContext returns it without asking the
     * context core again.
     */
    private IHttpSessionContext httpSessionImpl = null;

    /**
     * Stays empty unless a cookie or path session id was accepted by
     * checkAndRenewHttpSessionContextForSession_id.
     */
    private String requested_session_id = "";

    private boolean fg_requested_session_id_from_cookie = false;

    private boolean fg_requested_session_id_from_path = false;

    /**
     * True when neither the cookie nor the path offered an accepted session id, meaning a new
     * session must be created on demand.
     */
    private boolean fg_create_new_session = false;

    /**
     * Cookie変数を保持します.
     */
    private HttpCookieList httpCookieList = null;

    /**
     * クライアントリクエストがHTTP1.1またはそれ以上のバージョンであれば、その真偽値を保持します.
     */
    private boolean fg_http_1_1_and_above = false;

    /**
     * 永続的接続か否かを示す真偽値を保持します.
     */
    private boolean fg_persistable_connection = false;

    /**
     * セッションID名です.
     */
    private String session_id_name = SessionManager.SESSION_ID_NAME;

    /**
     * Host Manager
     */
    private HostManager hostManager = null;

    /**
     * Reads the init attributes (req_scheme, w3cHttpRequestMessage, serverInputStream,
     * CONNECTING_*, LOCAL_*, allowedProxies, privilege_key_obj) and derives the CGI attributes
     * from them. Synchronized with a one-time flag so concurrent or repeated calls initialise
     * once. Any missing required attribute that causes a NullPointerException is reported as
     * WebletRtException "Bad config".
     */
    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;
                try {
                    cgiContext = new StrAttrContext();
                    String req_scheme = p_initAttrContext.getAttrAsStr("req_scheme");
                    reqAttrContext = new AttrContext();
                    w3cHttpRequestMessage = (HttpRequestMessage) p_initAttrContext
                            .getAttr("w3cHttpRequestMessage");
                    serverInputStream = (InputStream) p_initAttrContext.getAttr("serverInputStream");
                    req_method = w3cHttpRequestMessage.getMethod();
                    String init_config_connecting_addr = p_initAttrContext
                            .getAttrAsStr("CONNECTING_ADDR");
                    String init_config_connecting_port = p_initAttrContext
                            .getAttrAsStr("CONNECTING_PORT");
                    String init_config_connecting_host = p_initAttrContext
                            .getAttrAsStr("CONNECTING_HOST");
                    String init_config_local_addr = p_initAttrContext.getAttrAsStr("LOCAL_ADDR");
                    String init_config_local_port = p_initAttrContext.getAttrAsStr("LOCAL_PORT");
                    StrVector allowedProxies = (StrVector) p_initAttrContext.getAttr("allowedProxies");
                    // The privilege key object from the init context is what grants access to the
                    // motor manager and, through it, the host manager used by isRequestHostAlias.
                    motorManager = Motor
                            .getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
                    hostManager = motorManager.getHostManager();
                    httpCookieList = w3cHttpRequestMessage.getCookie();
                    webUri = new WebUri(HttpMessageAccess.getTarget(w3cHttpRequestMessage));
                    // Because && binds tighter than ||, this reads major > 1 or (major == 1 and
                    // minor >= 1): 1.1 and 2.0 set the flag, 1.0 does not.
                    if ((w3cHttpRequestMessage.getMajorVersion() > 1) || ((w3cHttpRequestMessage.getMajorVersion() == 1))
                            && (w3cHttpRequestMessage.getMinorVersion() >= 1)) {
                        fg_http_1_1_and_above = true;
                    }
                    Object temp_value = null;
                    content_length = w3cHttpRequestMessage.getContentLength();
                    // -1 means the message carried no Content-Length, so CONTENT_LENGTH is left
                    // unset; the numeric value is kept for limiting the body stream.
                    if (content_length != -1) {
                        cgiContext.setAttr(CGI_CONTENT_LENGTH, content_length + "");
                    }
                    temp_value = w3cHttpRequestMessage.getContentType();
                    if (temp_value != null) {
                        MimeType temp_mimeType = (MimeType) temp_value;
                        cgiContext.setAttr(CGI_CONTENT_TYPE, temp_mimeType.toString());
                        // The charset parameter of Content-Type is kept so getCharset can decode
                        // parameters with the client's declared encoding.
                        req_content_type_charset = temp_mimeType.getParameterValue("charset");
                    }
                    temp_value = w3cHttpRequestMessage.getHost();
                    if (temp_value != null) {
                        String full_host = (String) temp_value;
                        String host_str = "";
                        String port_str = "";
                        // Splits at the first colon: "host:8080" gives name "host" and port
                        // "8080"; without a colon the port falls back to the configured local
                        // port.
                        int index = full_host.indexOf(":");
                        if (index != -1) {
                            host_str = full_host.substring(0, index);
                            port_str = full_host.substring(index + 1);
                            cgiContext.setAttr(CGI_SERVER_NAME, host_str);
                            cgiContext.setAttr(CGI_SERVER_PORT, port_str);
                        } else {
                            cgiContext.setAttr(CGI_SERVER_NAME, full_host);
                            cgiContext.setAttr(CGI_SERVER_PORT, init_config_local_port);
                        }
                    } else {
                        // No Host header (typical of HTTP/1.0) leaves only the local address and
                        // port to describe the server.
                        cgiContext.setAttr(CGI_SERVER_NAME, init_config_local_addr);
                        cgiContext.setAttr(CGI_SERVER_PORT, init_config_local_port);
                    }
                    cgiContext.setAttr(CGI_SERVER_PROTOCOL, w3cHttpRequestMessage.getVersion());
                    cgiContext.setAttr(CGI_SERVER_SCHEME, req_scheme);
                    // Only the exact lowercase scheme "https" marks the channel as secure.
                    fg_secure_channel = "https".equals(req_scheme);
                    String forwarded_proxy_comma_delimited_str = w3cHttpRequestMessage.getValue("x-forwarded-for");
                    boolean fg_is_request_forwarded = false;
                    // The header is honoured only when a non-empty allowed proxy list is
                    // configured and the socket peer is one of those proxies; otherwise the
                    // socket peer address is reported as the remote address.
                    if ((forwarded_proxy_comma_delimited_str != null) && (allowedProxies != null)
                            && (allowedProxies.size() != 0)
                            && (allowedProxies.indexOf(init_config_connecting_addr) != -1)) {
                        String[] forwarded_proxy_arr = GenUtils
                                .parseCommaDelimitedToStrArray(forwarded_proxy_comma_delimited_str);
                        String client_remote_addr = null;
                        if (forwarded_proxy_arr.length != 0) {
                            int forwarded_proxy_length = forwarded_proxy_arr.length;
                            // 末尾から辿り、許可プロキシでない最初のアドレスをクライアントとみなす
                            for (int i = (forwarded_proxy_length - 1); i >= 0; i--) {
                                if (allowedProxies.indexOf(forwarded_proxy_arr[i]) == -1) {
                                    client_remote_addr = forwarded_proxy_arr[i];
                                    break;
                                }
                            }
                            // When every listed address is an allowed proxy, the left-most entry
                            // is taken as the client.
                            if (client_remote_addr == null) {
                                client_remote_addr = forwarded_proxy_arr[0];
                            }
                        } else {
                            // A header that parses to no entries falls back to the socket peer
                            // address.
                            client_remote_addr = init_config_connecting_addr;
                        }
                        cgiContext.setAttr(CGI_REMOTE_ADDR, client_remote_addr);
                        fg_is_request_forwarded = true;
                    } else {
                        cgiContext.setAttr(CGI_REMOTE_ADDR, init_config_connecting_addr);
                    }
                    cgiContext.setAttr(CGI_REMOTE_HOST, init_config_connecting_host);
                    cgiContext.setAttr(CGI_AUTH_TYPE, null);
                    cgiContext.setAttr(CGI_REMOTE_USER, null);
                    // The client's port is not known for forwarded requests, so "-1" is reported
                    // instead of the proxy's port.
                    if (fg_is_request_forwarded) {
                        cgiContext.setAttr(CGI_REMOTE_PORT, "-1");
                    } else {
                        cgiContext.setAttr(CGI_REMOTE_PORT, init_config_connecting_port);
                    }
                    cgiContext.setAttr(CGI_LOCAL_PORT, init_config_local_port);
                    cgiContext.setAttr(CGI_LOCAL_ADDR, init_config_local_addr);
                    // For forwarded requests the local host is the configured local address;
                    // otherwise it mirrors the server name derived from the Host header.
                    if (fg_is_request_forwarded) {
                        cgiContext.setAttr(CGI_LOCAL_HOST, init_config_local_addr);
                    } else {
                        cgiContext.setAttr(CGI_LOCAL_HOST, cgiContext.getAttr(CGI_SERVER_NAME));
                    }
                    // HTTP/1.1 and later default to a persistent connection unless any Connection
                    // token equals "close", ignoring case; HTTP/1.0 requests are never marked
                    // persistent here.
                    if (fg_http_1_1_and_above) {
                        fg_persistable_connection = true;
                        String[] connection_arr = w3cHttpRequestMessage.getConnection();
                        if (connection_arr != null) {
                            int length = connection_arr.length;
                            for (int i = 0; i < length; i++) {
                                if (connection_arr[i].equalsIgnoreCase("close")) {
                                    fg_persistable_connection = false;
                                    break;
                                }
                            }
                        }
                    }
                } catch (NullPointerException npe) {
                    throw new WebletRtException("Bad config", npe);
                }
                fg_class_inited = true;
            }
        }
    }

    /**
     * Rebuilds the absolute URL from scheme, server name, port and raw URI; a malformed
     * combination is rethrown unchecked.
     */
    public URL getCurrentRequestUrl() {
        URL ret_url = null;
        try {
            ret_url = new URL(getServerScheme(), getServerName(), getServerPort(), getRaw_uri());
        } catch (MalformedURLException mue) {
            throw new RuntimeException(mue);
        }
        return ret_url;
    }

    public String getRaw_uri() {
        return webUri.getRaw_uri();
    }

    public String getNormalized_uri() {
        return webUri.getNormalized_uri();
    }

    public String getSession_id_name() {
        return session_id_name;
    }

    /**
     * Uses getSessionContext(true), so asking for the id creates a session when no accepted one
     * was requested.
     */
    public String getSession_id() {
        return getSessionContext().getSessionId();
    }

    public boolean isPersistableConnection() {
        return fg_persistable_connection;
    }

    public WebUri getWebUri() {
        return webUri;
    }

    public void setWebUri(WebUri webUri) {
        this.webUri = webUri;
    }

    public void configureWithWeppliContextCore(WeppliContextCore weppliContextCore) {
        this.weppliContextCore = weppliContextCore;
    }

    /*
     * Publicメソッド群
     */

    @Override
    public String[] getAllHeadersForName(String name) {
        // Returns null when the header is absent, otherwise a single element holding the message's
        // combined value for that name, not one entry per occurrence.
        String[] ret_str_arr = (String[]) null;
        HeaderValue headerValue = w3cHttpRequestMessage.getHeaderValue(name);
        if (headerValue != null) {
            ret_str_arr = new String[1];
            ret_str_arr[0] = w3cHttpRequestMessage.getValue(name);
        }
        return ret_str_arr;
    }

    @Override
    public WebCookie[] getWebCookies() {
        // Always returns an array, empty when the request has no cookies; each cookie is converted
        // by convertHttpCookieToWebCookie.
        WebCookie[] ret_webCookie_arr = (WebCookie[]) null;
        if (httpCookieList != null) {
            HttpCookie[] httpCookie_arr = httpCookieList.getCookies();
            if (httpCookie_arr != null) {
                int cookie_count = httpCookie_arr.length;
                ret_webCookie_arr = new WebCookie[cookie_count];
                for (int i = 0; i < cookie_count; i++) {
                    ret_webCookie_arr[i] = convertHttpCookieToWebCookie(httpCookie_arr[i]);
                }
            }
        }
        if (ret_webCookie_arr == null) {
            ret_webCookie_arr = new WebCookie[] {};
        }
        return ret_webCookie_arr;
    }

    @Override
    public long getHeaderAsDateInMilliSecs(String header_name) {
        // -1 means absent, and also results when the parsed header is not a date header. A date
        // header whose value is not a Long raises IllegalArgumentException.
        long ret_long = -1;
        HeaderValue headerValue = w3cHttpRequestMessage.getHeaderValue(header_name);
        if (headerValue != null) {
            if (headerValue instanceof HttpDate) {
                Object temp_object = ((HttpDate) headerValue).getValue();
                if ((temp_object != null) && (temp_object instanceof Long)) {
                    ret_long = ((Long) temp_object).longValue();
                } else {
                    throw new IllegalArgumentException("Bad Date Header: " + header_name);
                }
            }
        }
        return ret_long;
    }

    @Override
    public String getHeader(String header_name) {
        return w3cHttpRequestMessage.getValue(header_name);
    }

    @Override
    public String[] getHeaderNames() {
        // Only headers the message has parsed are listed; each name and value is also written to
        // the verbose log.
        Enumeration headerNameEnum = HttpMessageAccess.enumerateParsedHeaderNames(w3cHttpRequestMessage);
        StrVector temp_strVector = new StrVector();
        while (headerNameEnum.hasMoreElements()) {
            String temp_name = (String) headerNameEnum.nextElement();
            temp_strVector.addStr(temp_name);
            AppLogger.out.printlnVerb(temp_name + ": " + w3cHttpRequestMessage.getValue(temp_name));

        }
        return temp_strVector.getAllStrs();
    }

    @Override
    public int getHeaderAsInt(String header_name) {
        // -1 when the header is absent or has no value; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        int ret_int = -1;
        HeaderValue headerValue = w3cHttpRequestMessage.getHeaderValue(header_name);
        if (headerValue != null) {
            Object temp_object = headerValue.getValue();
            if (temp_object != null) {
                ret_int = Integer.parseInt(temp_object.toString());
            }
        }
        return ret_int;
    }


    @Override
    public String getRequestedSessionId() {
        // Returns the empty string when no cookie or path session id was accepted.
        prepareSession();
        return requested_session_id;
    }

    @Override
    public IHttpSessionContext getSessionContext() {
        return getSessionContext(true);
    }

    @Override
    public IHttpSessionContext getSessionContext(boolean create) {
        // With an accepted requested id the existing session is looked up whatever create says;
        // when a new session is needed and create is false, null is returned and nothing is
        // cached.
        synchronized (this) {
            prepareSession();
            if (httpSessionImpl == null) {
                if (fg_create_new_session == true) {
                    if (create == true) {
                        httpSessionImpl = weppliContextCore.getNewHttpSessionContext();
                    }
                } else {
                    httpSessionImpl = weppliContextCore
                            .getValidHttpSessionContextForSession_id(requested_session_id);
                }
            }
            return httpSessionImpl;
        }
    }

    @Override
    public IUserPrincipal getRemoteUserPrincipal() {
        return null;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        prepareSession();
        return fg_requested_session_id_from_cookie;
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        prepareSession();
        return fg_requested_session_id_from_path;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        prepareSession();
        // True exactly when prepareSession accepted an id from the cookie or the path.
        return !fg_create_new_session;
    }

    public boolean isUserInRole(String role) {
        return false;
    }


    @Override
    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getRawPathTranslated() {
        return null;
    }

    public boolean isRequestHostAlias(String hostname) {
        // Asks the host manager whether hostname is an alias of the server name taken from the
        // Host header or local address.
        return hostManager.isAlias(getServerName(), hostname);
    }

    @Override
    public IRequestDispatcher getRequestDispatcher(String uri_path) {
        // A null path is rejected; relative paths are resolved against the weblet's
        // context-relative directory, e.g. directory "sub/" and "x.html" give "/sub/x.html" after
        // the leading slash is added.
        if (uri_path == null) {
            throw new IllegalArgumentException(
                    "getRequestDispatcher(): Uri path not specified.");
        } else {
            String temp_uri_path = uri_path;
            if (temp_uri_path.startsWith("/") == false) {
                temp_uri_path = webUri.getWeblet_context_relative_dir() + temp_uri_path;
                if (temp_uri_path.startsWith("/") == false) {
                    temp_uri_path = "/" + temp_uri_path;
                }
            }
            return weppliContextCore.getRequestDispatcher(temp_uri_path);
        }
    }

    @Override
    public String getWebletDirPathRelativeToWeppliContext() {
        return webUri.getWeblet_context_relative_dir();
    }

    @Override
    public String getWebletName() {
        return webUri.getWeblet_name();
    }

    public String getWeblet_context_relative_dir_in_package_name_format() {
        // Turns the directory path into dotted form, e.g. "a/b" becomes "a.b".
        return webUri.getWeblet_context_relative_dir().replace('/', '.');
    }

    /*
     * 内部メソッド群
     */

    @Override
    protected void prepareReq_param() {
        // Content type is lowercased and trimmed before the prefix test, so
        // "Application/X-WWW-Form-Urlencoded; charset=UTF-8" still counts as a form body.
        String content_type = getContentType();
        req_paramCont = new StrParamContext();
        AppLogger.out.printlnDebug("content_type: " + content_type);

        if (content_type != null) {
            content_type = content_type.toLowerCase().trim();
            if (GenUtils.strStartsWith(content_type, "application/x-www-form-urlencoded")) {
                try {
                    // The whole body stream is drained byte by byte into a buffer, so parameters
                    // must be prepared before anything else reads the body.
                    AWebletInputStream bodyInputStream = getBodyInputStream();
                    UnsyncReuseableByteBuffer byteBuffer = new UnsyncReuseableByteBuffer();
                    int read_byte = 0;
                    while ((read_byte = bodyInputStream.read()) != -1) {
                        byteBuffer.append((byte) read_byte);
                    }
                    // Decoding uses getCharset, which draws on the Content-Type charset kept by
                    // init; parse and encoding errors become WebletRtException.
                    StrParamContext temp_paramCont = GenUtils.parseUrlEncodedStr(
                            new String(byteBuffer.getByteArr()), getCharset());
                    copyIntoStrParamContext(temp_paramCont, req_paramCont);
                } catch (ParseException pe) {
                    throw new WebletRtException(pe);
                } catch (UnsupportedEncodingException uee) {
                    throw new WebletRtException(uee);
                }
            }
        }
        // Query-string parameters are added after body parameters, into the same container; a
        // query of "null" is ignored by isSpecified.
        String req_query_str = webUri.getQuery_string();
        if (isSpecified(req_query_str)) {
            try {
                StrParamContext temp_paramCont = GenUtils.parseUrlEncodedStr(req_query_str,
                        getCharset());
                copyIntoStrParamContext(temp_paramCont, req_paramCont);
            } catch (ParseException pe) {
                throw new WebletRtException(pe);
            } catch (UnsupportedEncodingException uee) {
                throw new WebletRtException(uee);
            }
        }
        // Marks parameters as built so later lookups reuse req_paramCont.
        fg_prepared_req_param = true;
    }

    protected WebCookie convertHttpCookieToWebCookie(HttpCookie p_httpCookie) {
        // Null input gives null; domain and path are copied only when the incoming cookie carries
        // them.
        WebCookie ret_webCookie = null;
        if (p_httpCookie != null) {
            ret_webCookie = new WebCookie();
            ret_webCookie.setName(p_httpCookie.getName());
            ret_webCookie.setValue(p_httpCookie.getValue());
            ret_webCookie.setVersion(p_httpCookie.getVersion());
            // comment はサポートしない
            String temp_str = null;
            if ((temp_str = p_httpCookie.getDomain()) != null) {
                ret_webCookie.setDomain(temp_str);
            }
            if ((temp_str = p_httpCookie.getPath()) != null) {
                ret_webCookie.setPath(temp_str);
            }
        }
        return ret_webCookie;
    }

    /**
     * Picks the requested session id once: a non-empty cookie id accepted by the context core
     * wins, then a non-empty path-parameter id with the same name, otherwise a new session is
     * flagged. Accepted ids are also renewed by checkAndRenewHttpSessionContextForSession_id.
     */
    protected void prepareSession() {
        if (fg_sesssion_prepared == false) {
            synchronized (this) {
                try {
                    String requested_session_id_from_cookie = null;
                    if (httpCookieList != null) {
                        HttpCookie session_idCookie = httpCookieList.getCookie(session_id_name);
                        if (session_idCookie != null) {
                            requested_session_id_from_cookie = session_idCookie.getValue();
                        }
                    }
                    // The path parameter string of the URI is parsed like a query string, so a
                    // session id can travel in the URL when cookies are absent.
                    String path_param_string = webUri.getPath_param_string();
                    StrParamContext pathPramStringContext = GenUtils
                            .parseUrlEncodedStr(path_param_string);
                    String requested_session_id_from_path = pathPramStringContext
                            .getParam(session_id_name);
                    AppLogger.out.printlnDebug("weppliContextCore: " + weppliContextCore);
                    AppLogger.out.printlnDebug("requested_session_id_from_cookie present: "
                            + (requested_session_id_from_cookie != null));
                    if ((requested_session_id_from_cookie != null)
                            && (!requested_session_id_from_cookie.equals(""))
                            && (weppliContextCore
                                    .checkAndRenewHttpSessionContextForSession_id(requested_session_id_from_cookie) == true)) {
                        fg_requested_session_id_from_cookie = true;
                        requested_session_id = requested_session_id_from_cookie;
                    } else if ((requested_session_id_from_path != null)
                            && (!requested_session_id_from_path.equals(""))
                            && (weppliContextCore
                                    .checkAndRenewHttpSessionContextForSession_id(requested_session_id_from_path) == true)) {
                        fg_requested_session_id_from_path = true;
                        requested_session_id = requested_session_id_from_path;
                    } else {
                        fg_create_new_session = true;
                    }
                    fg_sesssion_prepared = true;
                } catch (ParseException pe) {
                    // Resetting the flag lets a later call retry after a malformed path parameter
                    // string.
                    fg_sesssion_prepared = false;
                    throw new WebletRtException(pe);
                }
            }
        }
    }

    @Override
    protected void prepareBodyInputStream() {
        // The chunked decoder is used only for HTTP/1.1 or later when "chunked" is the last
        // transfer coding, e.g. "gzip, chunked"; otherwise the raw socket stream is used.
        String[] transfer_encoding_arr = w3cHttpRequestMessage.getTransferEncoding();
        int size = 0;
        if (transfer_encoding_arr != null) {
            size = transfer_encoding_arr.length;
        }
        if ((fg_http_1_1_and_above == true) && (size > 0)
                && (transfer_encoding_arr[size - 1].equalsIgnoreCase("chunked"))) {
            bodyFirecatWebletInputStream = new FirecatWebletInputStream(
                    new ReuseableChunkedInputStream(serverInputStream));
        } else {
            bodyFirecatWebletInputStream = new FirecatWebletInputStream(serverInputStream);
            // Without a known Content-Length the raw stream is left unbounded.
            if (content_length != -1) {
                bodyFirecatWebletInputStream.setBytesToBeRead(content_length);
            }
        }
    }

    @Override
    protected String getDefaultCharset() {
        // Used when the request declares no charset; ISO-8859-1 is the HTTP/1.1 default for text.
        return "ISO-8859-1";
    }

    public boolean isSpecified(String str) {
        boolean result = false;
        // Treats null, the empty string and the literal text "null" as not specified.
        if ((str != null) && (!str.equals("")) && (!str.equals("null"))) {
            result = true;
        }
        return result;
    }

    private void copyIntoStrParamContext(StrParamContext src_strParamContext,
            StrParamContext dest_strParamContext) {
        // Keys and values are paired by index, so both arrays are expected to have the same length
        // and order.
        String[] param_key_arr = src_strParamContext.getParamKeys();
        String[] param_value_arr = src_strParamContext.getParamValues();
        int param_count = param_key_arr.length;
        for (int i = 0; i < param_count; i++) {
            dest_strParamContext.addParam(param_key_arr[i], param_value_arr[i]);
        }
    }
}
