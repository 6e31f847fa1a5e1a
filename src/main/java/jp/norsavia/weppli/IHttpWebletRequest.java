package jp.norsavia.weppli;

/**
 * @see jp.norsavia.weppli.IWeblet
 */
public interface IHttpWebletRequest {
    /**
     * Values getAuthType() can be compared against; they match the servlet auth type names. These
     * fields are implicitly static final because they sit in an interface.
     */
    public static String AUTH_TYPE_BASIC       = "BASIC";
    public static String AUTH_TYPE_FORM        = "FORM";
    public static String AUTH_TYPE_CLIENT_CERT = "CLIENT_CERT";
    public static String AUTH_TYPE_DIGEST      = "DIGEST";

    /**
     * Returns the length, in bytes, of the request body and made available by the input stream,
     * or -1 if the length is not known. For HTTP servlets, same as the value of the
     * CGI variable CONTENT_LENGTH.
     *
     * @return an integer containing the length of the request body or -1 if the length is not known
     */
    public int getContentLength();

    /**
     * Returns the Internet Media Type of the request body, or null if the type is not known.
     * For HTTP servlets, same as the value of the CGI variable CONTENT_TYPE.
     *
     * @return a String containing the name of the MIME type of the request body, or null if the type is not known
     */
    public String getContentType();

    /**
     * Returns the name and version of the protocol the request uses in the form protocol/majorVersion.minorVersion,
     * for example, HTTP/1.1. For HTTP servlets, the value returned is the same as the value of the CGI variable SERVER_PROTOCOL.
     *
     * @return a String containing the protocol name and version number
     */
    public String getServerProtocol();

    /**
     * Indicates the type of scheme used to get to this service. For example, http, https, or ftp.
     *
     * @return a String containing the scheme used to access this service
     */
    public String getServerScheme();

    /**
     * Returns the host name of the server that received the request. For HTTP servlets, same as the value of the CGI variable SERVER_NAME.
     *
     * @return a String containing the name of the server
     */
    public String getServerName();

    /**
     * Returns the port number to which the request was sent. It is the value of the CGI variable SERVER_PORT.
     *
     * @return an integer specifying the port number
     */
    public int getServerPort();

    /**
     * Returns the Internet Protocol (IP) address of the client that sent the request. For HTTP servlets,
     * same as the value of the CGI variable REMOTE_ADDR.
     *
     * @return a String containing the IP address of the client that sent the request.
     */
    public String getRemoteAddr();

    /**
     * Returns the name of the client that sent the request. For HTTP servlets,
     * same as the value of the CGI variable REMOTE_HOST.
     *
     * @return the fully qualified name of the client.
     */
    public String getRemoteHost();

    /**
     * returns input stream for the request. The input stream can be used to read the request body from the client.
     *
     * @return AWebletInputStream containing the request body from the client.
     */
    public AWebletInputStream getBodyInputStream();

    /**
     * Returns the value of a request parameter as a String, or null if the parameter does not exist.
     *
     * @param param_name - a String specifying the name of the parameter
     * @return a String representing the single value of the parameter
     */
    public String getReqParam(String param_name);


    /**
     * Returns an array of string values of a request parameter, or null if the parameter does not exist.
     *
     * @param param_name - a String specifying the name of the parameter
     * @return a String array representing the unique values of the parameter.
     */
    public String[] getAllReqParamValuesForName(String param_name);

    /**
     * Returns an array of unique Parameter names, or null if there are no parameters.
     *
     * @return a String array representing the unique names of the parameters.
     */
    public String[] getUniqueReqParamNames();

    /**
     * Provides access to an object for begin passed from one weblet to another.
     *
     * @param var_name - Name of the property whose value is required.
     * @return Returns a Object value for property identified by its name.
     * @see #setAttr
     */
    public Object getAttr(String var_name);

    /**
     * Allows to pass an object from one weblet to another.
     *
     * @param var_name   - name of the property to be set.
     * @param var_obj - value of the property to be set.
     * @see #getAttr
     */
    public void setAttr(String var_name, Object var_obj);

    /**
     * @return returns an array of attribute names.  An attribute is anything
     *         that has been set using {@link #setAttr}.
     */
    public String[] getAttrNames();


    /**
     * @param var_name - Name of the attribute whose value is required to be removed.
     * @see #setAttr
     */
    public void removeAttr(String var_name);

    /**
     * @return Returns a WebletInputReader object that reads the request body from the client.
     */
    public WebletInputReader getBodyReader();

    /**
     * Returns the preferred language accepted in the client.
     *
     * @return returns the language, null if no language specified in a request. This value is obtained from Accept-Language header set in the Http request headers.
     */
    public WebLocale getLocale();

    /**
     * Returns an array of locale objects.
     *
     * @return A WebLocale array containing Accept language preferences based locale objects set in the request.
     */
    public WebLocale[] getLocales();

    /**
     * Returns the character encoding posted by client for the request or null otherwise. This is read from request.
     *
     * @return a String representation of the charset.
     */
    public String getCharset();

    /**
     * Sets the character encoding of the request.
     *
     * @param charset - the character encoding to be used for the request.
     */
    public void setCharset(String charset);

    /**
     * Returns a boolean indicating whether this request was made using a secure channel, such as HTTPS.
     *
     * @return a boolean indicating if the request was made using a secure channel.
     */
    public boolean isSecureConn();

    /**
     * Gets the IRequestDispatcher object for the given weblet.
     *
     * @param webletName - name of the weblet to dispatch to.
     * @return returns an object of type IRequestDispatcher.
     */
    public IRequestDispatcher getRequestDispatcher(String webletName);

    /**
     * Returns the Internet Protocol (IP) source port of the client that sent the request.
     *
     * @return an integer specifying the port number
     */
    public int getRemotePort();

    /**
     * Returns the Internet Protocol (IP) address of the interface on which the request was received. For HTTP servlets, same as the value of the CGI variable SERVER_ADDR.
     *
     * @return a String containing the IP address on which the request was received.
     */
    public String getLocalAddr();

    /**
     * Returns the host name of the Internet Protocol (IP) interface on which the request was received.
     *
     * @return a String containing the host name of the IP on which the request was received.
     */
    public String getLocalHost();

    /**
     * Returns the Internet Protocol (IP) port number of the interface on which the request was received.
     *
     * @return an integer specifying the port number
     */
    public int getLocalPort();

    /**
     * @return Returns the name of the authentication scheme used to protect the servlet.
     *         All servlet containers support basic, form and client certificate authentication, and
     *         may additionally support digest authentication.
     *         If the servlet is not authenticated null is returned. Same as the value of the CGI variable AUTH_TYPE.
     */
    public String getAuthType();


    /**
     * @return Returns a list of WebCookie objects.
     */
    public WebCookie[] getWebCookies();


    /**
     * Returns the value of the specified request header as a String. If the request did not include a header of the specified name, this method returns null. If there are multiple headers with the same name, this method returns the first head in the request. The header name is case insensitive. You can use this method with any request header.
     *
     * @param headerName - a String specifying the header name
     * @return a String containing the value of the requested header, or null if the request does not have a header of that name
     */
    public String getHeader(String headerName);


    /**
     * Returns the value of the specified request header as an int. If the request does not have a header of the specified name, this method returns -1.
     *
     * @param headerName - a String specifying the name of a request header
     * @return an integer expressing the value of the request header or -1 if the request doesn't have a header of this name
     */
    public int getHeaderAsInt(String headerName);


    /**
     * returns date header.
     *
     * @param headerName - The name of the request header
     * @return the date in milliseconds since the "epoch" ( 1970-01-01 ). Will return -1 if not found.
     */
    public long getHeaderAsDateInMilliSecs(String headerName);


    /**
     * Returns all the values of the specified request header as an Array of String objects. Some headers, such as Accept-Language can be sent by clients as several headers each with a different value rather than sending the header as a comma separated list. If the request did not include any headers of the specified name, this method returns an empty Array. The header name is case insensitive. You can use this method with any request header.
     *
     * @param headerName - a String specifying the header name
     * @return a String Array containing the values of the requested header
     */
    public String[] getAllHeadersForName(String headerName);

    /**
     * Returns all the header names this request contains.
     *
     * @return an array of all the header names sent with this request. If the request has no headers, an empty array is returned.
     */
    public String[] getHeaderNames();

    /**
     * Returns the name of the HTTP method with which this request was made, for example, GET, POST, or PUT.
     *
     * @return a String specifying the name of the method with which this request was made
     */
    public String getReqMethod();

    /**
     * Returns the portion of the request URI that indicates the context of the request.
     * The context path always comes first in a request URI. The path starts with a "/" character but does not end with a "/" character. For servlets in the default (root) context, this method returns "". The weblet container does not decode this string.
     *
     * @return a String specifying the portion of the request URI that indicates the context of the request
     */
    public String getWeppliContextPath();

    /**
     * Returns any extra path information associated with the URL the client sent when it made this request. The extra path information follows the weblet path but precedes the query string and will start with a "/" character. This method returns null if there was no extra path information. Same as the value of the CGI variable PATH_INFO.
     *
     * @return a String specifying extra path information that comes after the weblet path but before the query string in the request URI;
     *         or null if the URI does not have any extra path information
     */
    public String getPathInfo();

    /**
     * Returns any extra path information associated with the URL the client sent when it made this request, as a String array.
     *
     * @return a String array holding the extra path information that comes after the weblet path but before the query string in the request URI
     */
    public String[] getPathInfoAsStrArr();

    /**
     * Returns the extra path information as it was sent, without decoding.
     *
     * @return a String specifying the raw extra path information.
     */
    public String getRawPathInfo();

    /**
     * Returns any extra path information after the servlet name but before the query string, and translates it to a real path. Same as the value of the CGI variable PATH_TRANSLATED. If the URL does not have any extra path information, this method returns null.
     *
     * @return a String specifying the real path, or null if the URL does not have any extra path information
     */
    public String getPathTranslated();

    /**
     * Returns any extra path information after the servlet name but before the query string, and translates it to a real path. Same as the value of the CGI variable PATH_TRANSLATED. If the URL does not have any extra path information, this method returns null. The weblet container does not decode this String.
     *
     * @return a String specifying the real path, or null if the URL does not have any extra path information
     */
    public String getRawPathTranslated();

    /**
     * Returns the query string that is contained in the request URL after the path.
     * This method returns null if the URL does not have a query string. Same as the value of the CGI variable QUERY_STRING.
     *
     * @return a String containing the query string or null if the URL contains no query string. The value is not decoded by the weblet container.
     */
    public String getQueryString();


    /**
     * Returns the login of the user making this request, if the user has been authenticated, or null if the user has not been authenticated. Whether the user name is sent with each subsequent request depends on the browser and type of authentication. Same as the value of the CGI variable REMOTE_USER.
     *
     * @return a String specifying the login of the user making this request, or null if it is not known
     */
    public String getRemoteUser();

    /**
     * Returns an IUserPrincipal object containing the name of the current authenticated user. If the user has not been authenticated, the method returns null.
     *
     * @return an IUserPrincipal containing the name of the user making this request with;
     *         null if the user has not been authenticated
     */
    public IUserPrincipal getRemoteUserPrincipal();

    /**
     * Returns the session ID specified by the client. This may not be the same as the ID of the current valid session for this request.
     *
     * @return a String specifying the session ID
     */
    public String getRequestedSessionId();

    /**
     * Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP request.
     * The web container does not decode this String.
     *
     * @return a String containing the part of the URL from the protocol name up to the query string
     */
    public String getRequestUriPath();

    /**
     * Reconstructs the URL the client used to make the request. The returned URL contains a protocol, server name, port number, and server path, but it does not include query string parameters.
     * <p/>
     * This method is useful for creating redirect messages and for reporting errors.
     *
     * @return a String containing the reconstructed URL
     */
    public String getRequestUrlPath();

    /**
     * Returns the path of request without query params.
     *
     * @return a String containing the part of the URL from the protocol name up to the query string
     */
    public String getWebletFullPath();

    /**
     * returns the session associated with this request.
     *
     * @return A IHttpSessionContext object.
     */
    public IHttpSessionContext getSessionContext();

    /**
     * returns a session associated with this request, if create flag is set to true then a new session is created.
     *
     * @param create A boolean value, if true then new session gets created.
     * @return A IHttpSessionContext object.
     */
    public IHttpSessionContext getSessionContext(boolean create);

    /**
     * Checks whether the requested session ID is still valid.
     *
     * @return true if this request has an id for a valid session false otherwise.
     */
    public boolean isRequestedSessionIdValid();

    /**
     * Checks whether the requested session ID came in as a cookie.
     *
     * @return true if the session ID came in as a cookie; otherwise, false
     */
    public boolean isRequestedSessionIdFromCookie();

    /**
     * Checks whether the requested session ID came in as part of the request URL.
     *
     * @return true if the session ID came in as part of a URL; otherwise, false
     */
    public boolean isRequestedSessionIdFromUrl();

    /**
     * Method returns the directory path of the weblet relative to the weppli context.
     *
     * @return String representation of the weblet's directory path relative to its weppli context.
     */
    public String getWebletDirPathRelativeToWeppliContext();

    /**
     * Method returns the name of the weblet.
     */
    public String getWebletName();

    /**
     * This method returns value of the CGI variable set in the incoming request.
     *
     * @param headerName Name of the CGI variable whose value is required.
     * @return Value of 'headerName' CGI variable. It is looked in the incoming request.
     */
    public String getCgiVar(String headerName);
}
