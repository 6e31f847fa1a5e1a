/*
 * Wraps another IHttpWebletRequest and forwards every call to it unchanged, returning its result
 * as is. Because the class is not final, a subclass can override chosen methods to change one
 * aspect of a request while every other call keeps the wrapped object's behaviour. The proxy keeps
 * no state besides the reference, so attributes, charset, body and session all live in the wrapped
 * request and are shared with anyone holding it.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.weppli.AWebletInputStream;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.IUserPrincipal;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebLocale;
import jp.norsavia.weppli.WebletInputReader;

public class HttpWebletRequestProxy implements IHttpWebletRequest {

	/**
	 * Target of every call. The constructor stores it without a null check, so a proxy built with
	 * null throws NullPointerException on its first call.
	 */
	private IHttpWebletRequest wrappedHttpWebletRequest = null;

	public HttpWebletRequestProxy(IHttpWebletRequest wrappedHttpWebletRequest) {
		this.wrappedHttpWebletRequest = wrappedHttpWebletRequest;
	}
	public String[] getAllHeadersForName(String header_name) {
		return this.wrappedHttpWebletRequest.getAllHeadersForName(header_name);
	}

	public String[] getAllReqParamValuesForName(String param_name) {
		return this.wrappedHttpWebletRequest.getAllReqParamValuesForName(param_name);
	}

	public Object getAttr(String attr_name) {
		return this.wrappedHttpWebletRequest.getAttr(attr_name);
	}

	public String[] getAttrNames() {
		return this.wrappedHttpWebletRequest.getAttrNames();
	}

	public String getAuthType() {
		return this.wrappedHttpWebletRequest.getAuthType();
	}

	/**
	 * Hands back exactly the object the wrapped request returns; neither the body stream nor the
	 * reader is wrapped, so reading them bypasses this proxy.
	 */
	public AWebletInputStream getBodyInputStream() {
		return this.wrappedHttpWebletRequest.getBodyInputStream();
	}

	public WebletInputReader getBodyReader() {
		return this.wrappedHttpWebletRequest.getBodyReader();
	}

	public String getCharset() {
		return this.wrappedHttpWebletRequest.getCharset();
	}

	public int getContentLength() {
		return this.wrappedHttpWebletRequest.getContentLength();
	}

	public String getContentType() {
		return this.wrappedHttpWebletRequest.getContentType();
	}

	public String getHeader(String header_name) {
		return this.wrappedHttpWebletRequest.getHeader(header_name);
	}

	/**
	 * Parsing of the header value, and what comes back when the header is missing, are left
	 * entirely to the wrapped request.
	 */
	public long getHeaderAsDateInMilliSecs(String header_name) {
		return this.wrappedHttpWebletRequest.getHeaderAsDateInMilliSecs(header_name);
	}

	public int getHeaderAsInt(String header_name) {
		return this.wrappedHttpWebletRequest.getHeaderAsInt(header_name);
	}

	public String[] getHeaderNames() {
		return this.wrappedHttpWebletRequest.getHeaderNames();
	}

	public String getLocalAddr() {
		return this.wrappedHttpWebletRequest.getLocalAddr();
	}

	public String getLocalHost() {
		return this.wrappedHttpWebletRequest.getLocalHost();
	}

	public int getLocalPort() {
		return this.wrappedHttpWebletRequest.getLocalPort();
	}

	public WebLocale getLocale() {
		return this.wrappedHttpWebletRequest.getLocale();
	}

	public WebLocale[] getLocales() {
		return this.wrappedHttpWebletRequest.getLocales();
	}

	public String getPathInfo() {
		return this.wrappedHttpWebletRequest.getPathInfo();
	}

	/**
	 * Returns the wrapped request's array itself; the proxy makes no copy of it.
	 */
	public String[] getPathInfoAsStrArr() {
		return this.wrappedHttpWebletRequest.getPathInfoAsStrArr();
	}

	public String getPathTranslated() {
		return this.wrappedHttpWebletRequest.getPathTranslated();
	}

	public String getQueryString() {
		return this.wrappedHttpWebletRequest.getQueryString();
	}

	public String getRawPathInfo() {
		return this.wrappedHttpWebletRequest.getRawPathInfo();
	}

	public String getRawPathTranslated() {
		return this.wrappedHttpWebletRequest.getRawPathTranslated();
	}

	public String getRemoteAddr() {
		return this.wrappedHttpWebletRequest.getRemoteAddr();
	}

	public String getRemoteHost() {
		return this.wrappedHttpWebletRequest.getRemoteHost();
	}

	public int getRemotePort() {
		return this.wrappedHttpWebletRequest.getRemotePort();
	}

	public String getRemoteUser() {
		return this.wrappedHttpWebletRequest.getRemoteUser();
	}

	public IUserPrincipal getRemoteUserPrincipal() {
		return this.wrappedHttpWebletRequest.getRemoteUserPrincipal();
	}

	public String getReqMethod() {
		return this.wrappedHttpWebletRequest.getReqMethod();
	}

	public String getReqParam(String param_name) {
		return this.wrappedHttpWebletRequest.getReqParam(param_name);
	}

	public String[] getUniqueReqParamNames() {
		return this.wrappedHttpWebletRequest.getUniqueReqParamNames();
	}

	/**
	 * The dispatcher is created by the wrapped request, and this proxy is not passed along to it.
	 */
	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		return this.wrappedHttpWebletRequest.getRequestDispatcher(uri_path);
	}

	public String getRequestUriPath() {
		return this.wrappedHttpWebletRequest.getRequestUriPath();
	}

	public String getRequestUrlPath() {
		return this.wrappedHttpWebletRequest.getRequestUrlPath();
	}

	public String getRequestedSessionId() {
		return this.wrappedHttpWebletRequest.getRequestedSessionId();
	}

	public String getServerName() {
		return this.wrappedHttpWebletRequest.getServerName();
	}

	public int getServerPort() {
		return this.wrappedHttpWebletRequest.getServerPort();
	}

	public String getServerProtocol() {
		return this.wrappedHttpWebletRequest.getServerProtocol();
	}

	public String getServerScheme() {
		return this.wrappedHttpWebletRequest.getServerScheme();
	}

	public IHttpSessionContext getSessionContext() {
		return this.wrappedHttpWebletRequest.getSessionContext();
	}

	/**
	 * The flag is passed through, so the wrapped request alone decides whether a new session
	 * context is created.
	 */
	public IHttpSessionContext getSessionContext(boolean fg_create_new_session_context) {
		return this.wrappedHttpWebletRequest.getSessionContext(fg_create_new_session_context);
	}

	public WebCookie[] getWebCookies() {
		return this.wrappedHttpWebletRequest.getWebCookies();
	}

	public String getWebletFullPath() {
		return this.wrappedHttpWebletRequest.getWebletFullPath();
	}

	public String getWeppliContextPath() {
		return this.wrappedHttpWebletRequest.getWeppliContextPath();
	}

	public String getWebletDirPathRelativeToWeppliContext() {
		return this.wrappedHttpWebletRequest.getWebletDirPathRelativeToWeppliContext();
	}

	public String getWebletName() {
		return this.wrappedHttpWebletRequest.getWebletName();
	}

	/**
	 * Session-id checks are answered by the wrapped request; the proxy adds no session handling of
	 * its own.
	 */
	public boolean isRequestedSessionIdFromCookie() {
		return this.wrappedHttpWebletRequest.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return this.wrappedHttpWebletRequest.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return this.wrappedHttpWebletRequest.isRequestedSessionIdValid();
	}

	public boolean isSecureConn() {
		return this.wrappedHttpWebletRequest.isSecureConn();
	}

	public void removeAttr(String attr_name) {
		this.wrappedHttpWebletRequest.removeAttr(attr_name);
	}

	/**
	 * Attribute changes go to the wrapped request, and getAttr, getAttrNames and removeAttr read
	 * from the same place, so the proxy holds no attribute state.
	 */
	public void setAttr(String attr_name, Object attr_value) {
		this.wrappedHttpWebletRequest.setAttr(attr_name, attr_value);
	}

	/**
	 * After this call, getCharset through the proxy reports whatever the wrapped request now
	 * holds.
	 */
	public void setCharset(String charset) {
		this.wrappedHttpWebletRequest.setCharset(charset);
	}
	/**
	 * Lookups by var_name, like header and parameter lookups, are resolved wholly by the wrapped
	 * request.
	 */
	public String getCgiVar(String var_name) {
		return this.wrappedHttpWebletRequest.getCgiVar(var_name);		
	}

}
