/*
 * Wraps an incoming request so that code reached by an internal dispatch sees its own parameters
 * and CGI variables, while most other calls go straight to the wrapped request. The constructor
 * does all the preparation. When dispatch parameters are given, it builds a merged parameter
 * context from the dispatch parameters plus every parameter of the wrapped request. It always
 * fills a table of ADJUSTED_* CGI variables derived from the adjusted WebUri. getReqParam,
 * getUniqueReqParamNames and getCgiVar read these prepared structures first. Sessions are resolved
 * again through the WeppliContextCore by session id. Attributes, headers, body and connection data
 * are shared with the wrapped request.
 */
package jp.norsavia.firecat.dispatcher;

import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrParamContext;
import jp.norsavia.util.StrVector;
import jp.norsavia.weppli.AWebletInputStream;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.IUserPrincipal;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebLocale;
import jp.norsavia.weppli.WebletInputReader;
import jp.norsavia.weppli.WebletRtException;

public class AdjustedHttpWebletRequestProxy2 implements IHttpWebletRequest {

	private IHttpWebletRequest wrappedHttpWebletRequest = null;
	private WebUri adjustedWebUri = null;
	private StrAttrContext adjustedCgiVarContext = null;
	private WeppliContextCore weppliContextCore = null;
	/**
	 * Stays null when the constructor got no dispatch parameters; parameter lookups then go
	 * straight to the wrapped request.
	 */
	private StrParamContext adjustedParamContext = null;
	private boolean fg_prepared_req_param = false;

	public AdjustedHttpWebletRequestProxy2(IHttpWebletRequest wrappedHttpWebletRequest,
			WeppliContextCore weppliContextCore, WebUri adjustedWebUri, StrParamContext dispatchParamContext) {
		this.wrappedHttpWebletRequest = wrappedHttpWebletRequest;
		this.adjustedWebUri = adjustedWebUri;
		this.weppliContextCore = weppliContextCore;

		if (dispatchParamContext != null) {
			// Parameters are added to the clone rather than to dispatchParamContext itself, so the
			// caller's context object is not the one being filled here.
			this.adjustedParamContext = (StrParamContext) dispatchParamContext.clone();
			// copy the all parameters to the parameter context.
			String[] parameter_name_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
			int parameter_count = parameter_name_arr.length;
			// The dispatch values are in the clone before this loop runs. Each wrapped value is
			// then appended after them under the same name, including names that both sources
			// share. Every value of every wrapped parameter is added, so a name with three values
			// adds three entries.
			for (int i = 0; i < parameter_count; i++) {
				String[] parameter_value_arr = wrappedHttpWebletRequest
						.getAllReqParamValuesForName(parameter_name_arr[i]);
				int parameter_value_count = parameter_value_arr.length;
				for (int j = 0; j < parameter_value_count; j++)
					this.adjustedParamContext.addParam(parameter_name_arr[i], parameter_value_arr[j]);
			}
		}

		// decide the CGI vars info to be used by adjusted HttpWebletRequest object.
		this.adjustedCgiVarContext = new StrAttrContext();
		// This marker lets code reading getCgiVar tell that it is running under an adjusted,
		// dispatched request.
		this.adjustedCgiVarContext.setAttr("ADJUSTED_REQUEST", "true");
		String adjusted_request_uri_path_temp = adjustedWebUri.getRaw_uri();
		if (adjusted_request_uri_path_temp != null) {
			// Cuts off the query part, so a raw URI of "/app/a.do?x=1" becomes "/app/a.do".
			int index = adjusted_request_uri_path_temp.indexOf('?');
			if (index != -1) {
				adjusted_request_uri_path_temp = adjusted_request_uri_path_temp.substring(0, index);
			}
		}
		this.adjustedCgiVarContext.setAttr("ADJUSTED_REQUEST_URI_PATH", adjusted_request_uri_path_temp);
		StringBuffer ret_stringBuffer = new StringBuffer(wrappedHttpWebletRequest.isSecureConn() ? "https://" : "http://");
		ret_stringBuffer.append(wrappedHttpWebletRequest.getServerName());
		int server_port_int = wrappedHttpWebletRequest.getServerPort();
		if (server_port_int != (wrappedHttpWebletRequest.isSecureConn() ? 443 : 80))
			ret_stringBuffer.append(":" + server_port_int);
		ret_stringBuffer.append(adjusted_request_uri_path_temp);
		this.adjustedCgiVarContext.setAttr("ADJUSTED_REQUEST_URL_PATH", ret_stringBuffer.toString());
		this.adjustedCgiVarContext.setAttr("ADJUSTED_RAW_PATH_INFO", adjustedWebUri.getPath_info());
		String adjusted_path_info = null;
		try {
			// Path info is decoded with the wrapped request's charset. The raw form is kept
			// separately under ADJUSTED_RAW_PATH_INFO.
			adjusted_path_info = GenUtils.decodeFormUrl(adjustedWebUri.getPath_info(),
					wrappedHttpWebletRequest.getCharset());
		} catch (UnsupportedEncodingException uee) {
			// The checked encoding exception is rethrown as the runtime WebletRtException, so the
			// constructor declares no checked exception.
			throw new WebletRtException(uee);
		}
		this.adjustedCgiVarContext.setAttr("ADJUSTED_PATH_INFO", adjusted_path_info);
		this.adjustedCgiVarContext.setAttr("ADJUSTED_QUERY_STRING", adjustedWebUri.getQuery_string());
		this.adjustedCgiVarContext.setAttr("ADJUSTED_WEBLET_FULL_PATH", adjustedWebUri.getWeblet_full_path());
		this.adjustedCgiVarContext.setAttr("ADJUSTED_WEPPLI_CONTEXT_PATH", adjustedWebUri.getWeppli_context_path());
		this.adjustedCgiVarContext.setAttr("ADJUSTED_WEBLET_DIR_PATH_RELATIVE_TO_WEPPLI_CONTEXT",
				adjustedWebUri.getWeblet_context_relative_dir());
		this.adjustedCgiVarContext.setAttr("ADJUSTED_WEBLET_NAME", adjustedWebUri.getWeblet_name());
	}

	public String getReqParam(String param_name) {
		String ret_str = null;
		if (this.adjustedParamContext != null) {
			// The merged context already holds the wrapped request's values, so only it is
			// consulted here.
			ret_str = this.adjustedParamContext.getParam(param_name);
		} else {
			ret_str = this.wrappedHttpWebletRequest.getReqParam(param_name);
		}
		return ret_str;
	}

	public String[] getUniqueReqParamNames() {
		String[] ret_arr = null;
		if (this.adjustedParamContext != null) {
			// The dispatch context's names come first, and wrapped names are appended only if not
			// yet present. Dispatch names {a, b} and wrapped names {b, c} give a, b, c.
			StrVector temp_all_names = new StrVector(this.adjustedParamContext.getUniqueParamKeys());
			String[] unique_req_param_name_arr = this.wrappedHttpWebletRequest.getUniqueReqParamNames();
			for (int i = 0; i < unique_req_param_name_arr.length; i++) {
				if (!temp_all_names.contains(unique_req_param_name_arr[i])) {
					temp_all_names.addStr(unique_req_param_name_arr[i]);
				}
			}
			ret_arr = temp_all_names.getAllStrs();
			return ret_arr;
		} else {
			ret_arr = this.wrappedHttpWebletRequest.getUniqueReqParamNames();
			return ret_arr;
		}
	}

	/**
	 * Returns the wrapped request's path; the adjusted path is exposed only as the
	 * ADJUSTED_REQUEST_URI_PATH CGI variable.
	 */
	public String getRequestUriPath() {
		return this.wrappedHttpWebletRequest.getRequestUriPath();
	}

	/**
	 * Built from this object's delegating getters, so it reflects the wrapped request's URI path,
	 * not ADJUSTED_REQUEST_URL_PATH.
	 */
	public String getRequestUrlPath() {
		StringBuffer ret_stringBuffer = new StringBuffer(this.isSecureConn() ? "https://" : "http://");
		ret_stringBuffer.append(this.getServerName());
		int server_port_int = this.getServerPort();
		if (server_port_int != (this.isSecureConn() ? 443 : 80))
			ret_stringBuffer.append(":" + server_port_int);
		ret_stringBuffer.append(this.getRequestUriPath());
		return ret_stringBuffer.toString();
	}

	public IHttpSessionContext getSessionContext() {
		return this.getSessionContext(true);
	}

	public IHttpSessionContext getSessionContext(boolean create) {
		// The wrapped session is used only for its id. The object returned is whatever the context
		// core gives for that id, and a null from the wrapped request is returned as null.
		IHttpSessionContext ret_httpSession = this.wrappedHttpWebletRequest.getSessionContext(create);
		if (ret_httpSession != null) {
			ret_httpSession = this.weppliContextCore
					.getValidHttpSessionContextForSession_id(ret_httpSession.getSessionId());
		}

		return ret_httpSession;
	}

	public String[] getAllHeadersForName(String header_name) {
		return this.wrappedHttpWebletRequest.getAllHeadersForName(header_name);
	}

	/**
	 * Reads the wrapped request directly, so dispatch-only values are not part of this result.
	 */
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

	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		return this.wrappedHttpWebletRequest.getRequestDispatcher(uri_path);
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

	/**
	 * Adjusted variables take priority. A name missing from the adjusted table, or stored there as
	 * null, falls back to the wrapped request's value.
	 */
	public String getCgiVar(String var_name) {
		String ret_val = null;
		if (this.adjustedCgiVarContext != null)
			ret_val = this.adjustedCgiVarContext.getAttr(var_name);
		if (ret_val == null)
			ret_val = this.wrappedHttpWebletRequest.getCgiVar(var_name);
		return ret_val;
	}

	/**
	 * Attributes live on the wrapped request, so changes made during dispatch remain visible to
	 * the caller afterwards.
	 */
	public void removeAttr(String attr_name) {
		this.wrappedHttpWebletRequest.removeAttr(attr_name);
	}

	public void setAttr(String attr_name, Object attr_value) {
		this.wrappedHttpWebletRequest.setAttr(attr_name, attr_value);
	}

	public void setCharset(String charset) {
		this.wrappedHttpWebletRequest.setCharset(charset);
	}

	/**
	 * True only for a non-null value that is neither "" nor the literal text "null". So "abc"
	 * gives true, while "null" gives false.
	 */
	public boolean isSpecified(String value) {
		boolean result = false;
		if ((value != null) && !value.equals("") && !value.equals("null"))
			result = true;
		return result;
	}
}
