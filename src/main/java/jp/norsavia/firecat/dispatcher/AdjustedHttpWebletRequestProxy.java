/*
 * Wraps another request so that a dispatched call sees an adjusted URI and, optionally, extra
 * dispatch parameters, while most other calls pass straight through to the wrapped request. The
 * request and weblet paths, the path info and the query string are read from the adjusted WebUri.
 * Header, server and client data, attributes and the body come from the wrapped request. When
 * dispatch parameters are given, the constructor builds one merged parameter context up front.
 * Session lookups go from the wrapped request to the context core, keyed by session id.
 */
package jp.norsavia.firecat.dispatcher;

import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.GenUtils;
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

public class AdjustedHttpWebletRequestProxy implements IHttpWebletRequest{
	private IHttpWebletRequest wrappedHttpWebletRequest = null;
	/**
	 * Source of every URI-derived value, such as the request path, path info, query string and
	 * weblet path parts.
	 */
	private WebUri adjustedWebUri = null;
	private WeppliContextCore weppliContextCore = null;
	/**
	 * Stays null when no dispatch parameters were passed, and the parameter getters then defer to
	 * the wrapped request.
	 */
	private StrParamContext adjustedParamContext = null;
	private boolean fg_prepared_req_param = false;

	public AdjustedHttpWebletRequestProxy(final IHttpWebletRequest wrappedHttpWebletRequest,
			final WeppliContextCore weppliContextCore,
			final WebUri adjustedWebUri,
			final StrParamContext dispatchParamContext) {
		this.wrappedHttpWebletRequest = wrappedHttpWebletRequest;
		this.adjustedWebUri = adjustedWebUri;
		this.weppliContextCore = weppliContextCore;
		// A null dispatch context skips the merge entirely, so the proxy reports the wrapped
		// request's parameters unchanged.
		if(dispatchParamContext != null) {
			// dispatch parameters first, then the original request parameters
			this.adjustedParamContext = (StrParamContext)dispatchParamContext.clone();
			String [] parameter_name_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
			int parameter_count = parameter_name_arr.length;
			// Every value of every original name is appended, so a name with two values such as
			// x=1&x=2 adds two entries.
			for(int i=0; i<parameter_count; i++) {
				String [] parameter_value_arr = wrappedHttpWebletRequest.getAllReqParamValuesForName(parameter_name_arr[i]);
				int parameter_value_count = parameter_value_arr.length;
				for(int j=0; j<parameter_value_count; j++) {
					adjustedParamContext.addParam(parameter_name_arr[i], parameter_value_arr[j]);
				}
			}
		}
	}
	@Override
	public String getReqParam(String param_name) {
		String ret_str = null;
		// The merged context holds dispatch values ahead of the original ones, so this lookup is
		// answered from it alone.
		if( adjustedParamContext != null) {
			ret_str=adjustedParamContext.getParam(param_name) ;
		}
		else {
			ret_str = wrappedHttpWebletRequest.getReqParam(param_name);
		}
		return ret_str;
	}
	@Override
	public String [] getUniqueReqParamNames() {
		String [] ret_arr = (String [])null;
		if( adjustedParamContext != null) {
			// Names start in the order the merged context reports them, and original names are
			// appended only if still absent.
			StrVector temp_all_names = new StrVector(adjustedParamContext.getUniqueParamKeys());
			String [] unique_req_param_name_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
			// Duplicates are skipped, so dispatch names {a, b} with original names {b, c} give a,
			// b, c.
			for(int i=0; i<unique_req_param_name_arr.length; i++) {
				if(! temp_all_names.contains(unique_req_param_name_arr[i])) {
					temp_all_names.addStr(unique_req_param_name_arr[i]);
				}
			}
			ret_arr = temp_all_names.getAllStrs();
		}
		else {
			ret_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
		}
		return ret_arr;
	}
	@Override
	public String getRequestUriPath() {
		// Takes the raw adjusted URI and cuts it at the first '?', so "/app/w?x=1" becomes
		// "/app/w". A null raw URI is returned as null.
		String ret_str = adjustedWebUri.getRaw_uri();
		if(ret_str != null) {
			int index = ret_str.indexOf('?');
			if(index !=-1) {
				ret_str = ret_str.substring(0, index);
			}
		}
		return ret_str;
	}
	@Override
	public String getRequestUrlPath() {
		String scheme = this.getServerScheme();
		StringBuffer ret_stringBuffer = new StringBuffer(scheme + "://");
		ret_stringBuffer.append(this.getServerName());
		int server_port_int = this.getServerPort();
		if(! ((server_port_int == 80 && "http".equalsIgnoreCase(scheme))
				|| (server_port_int == 443 && "https".equalsIgnoreCase(scheme)))) {
			ret_stringBuffer.append(":" + server_port_int);
		}
			
		// Scheme, host and port come from the wrapped request, but the path comes from the
		// adjusted URI.
		ret_stringBuffer.append(this.getRequestUriPath());
		return ret_stringBuffer.toString();
	}
	@Override
	public IHttpSessionContext getSessionContext() {
		return getSessionContext(true);
	}
	@Override
	public IHttpSessionContext getSessionContext(boolean create) {
		// The wrapped request decides whether a session exists or is created. A session that is
		// found is then replaced by the one the context core holds for the same id.
		IHttpSessionContext ret_httpSession = wrappedHttpWebletRequest.getSessionContext(create);
		if(ret_httpSession != null) {
			ret_httpSession 
					=weppliContextCore.getValidHttpSessionContextForSession_id(ret_httpSession.getSessionId());
		}
		return ret_httpSession;
	}
	@Override
	public String[] getAllHeadersForName(String header_name) {
		return this.wrappedHttpWebletRequest.getAllHeadersForName(header_name);
	}
	@Override
	public String[] getAllReqParamValuesForName(String param_name) {
		return wrappedHttpWebletRequest.getAllReqParamValuesForName(param_name);
	}
	@Override
	public Object getAttr(String attr_name) {
		return wrappedHttpWebletRequest.getAttr(attr_name);
	}
	@Override
	public String[] getAttrNames() {
		return wrappedHttpWebletRequest.getAttrNames();
	}
	@Override
	public String getAuthType() {
		return wrappedHttpWebletRequest.getAuthType();
	}
	@Override
	public AWebletInputStream getBodyInputStream() {
		return wrappedHttpWebletRequest.getBodyInputStream();
	}
	@Override
	public WebletInputReader getBodyReader() {
		return wrappedHttpWebletRequest.getBodyReader();
	}
	@Override
	public String getCharset() {
		return wrappedHttpWebletRequest.getCharset();
	}
	@Override
	public int getContentLength() {
		return wrappedHttpWebletRequest.getContentLength();
	}
	@Override
	public String getContentType() {
		return wrappedHttpWebletRequest.getContentType();
	}
	@Override
	public String getHeader(String header_name) {
		return wrappedHttpWebletRequest.getHeader(header_name);
	}
	@Override
	public long getHeaderAsDateInMilliSecs(String header_name) {
		return wrappedHttpWebletRequest.getHeaderAsDateInMilliSecs(header_name);
	}
	@Override
	public int getHeaderAsInt(String header_name) {
		return wrappedHttpWebletRequest.getHeaderAsInt(header_name);
	}
	@Override
	public String[] getHeaderNames() {
		return wrappedHttpWebletRequest.getHeaderNames();
	}
	@Override
	public String getLocalAddr() {
		return wrappedHttpWebletRequest.getLocalAddr();
	}
	@Override
	public String getLocalHost() {
		return wrappedHttpWebletRequest.getLocalHost();
	}
	@Override
	public int getLocalPort() {
		return wrappedHttpWebletRequest.getLocalPort();
	}
	@Override
	public WebLocale getLocale() {
		return wrappedHttpWebletRequest.getLocale();
	}
	@Override
	public WebLocale[] getLocales() {
		return wrappedHttpWebletRequest.getLocales();
	}
	@Override
	public String getPathInfo() {
		String ret_str = null;
		try {
			// The raw adjusted path info is form-decoded with the request charset.
			ret_str = GenUtils.decodeFormUrl(adjustedWebUri.getPath_info(), getCharset());
		}
		catch(UnsupportedEncodingException uee) {
			// An unknown charset is rethrown wrapped in WebletRtException, which this method does
			// not declare.
			throw new WebletRtException(uee);
		}
		return ret_str;
	}
	@Override
	public String[] getPathInfoAsStrArr() {
		return wrappedHttpWebletRequest.getPathInfoAsStrArr();
	}
	@Override
	public String getPathTranslated() {
		return wrappedHttpWebletRequest.getPathTranslated();
	}
	@Override
	public String getQueryString() {
		// Returned as stored in the adjusted URI, without decoding.
		return adjustedWebUri.getQuery_string();
	}
	@Override
	public String getRawPathInfo() {
		return adjustedWebUri.getPath_info();
	}
	@Override
	public String getRawPathTranslated() {
		return wrappedHttpWebletRequest.getRawPathTranslated();
	}
	@Override
	public String getRemoteAddr() {
		return wrappedHttpWebletRequest.getRemoteAddr();
	}
	@Override
	public String getRemoteHost() {
		return wrappedHttpWebletRequest.getRemoteHost();
	}
	@Override
	public int getRemotePort() {
		return wrappedHttpWebletRequest.getRemotePort();
	}
	@Override
	public String getRemoteUser() {
		return wrappedHttpWebletRequest.getRemoteUser();
	}
	@Override
	public IUserPrincipal getRemoteUserPrincipal() {
		return wrappedHttpWebletRequest.getRemoteUserPrincipal();
	}
	@Override
	public String getReqMethod() {
		return wrappedHttpWebletRequest.getReqMethod();
	}
	@Override
	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		return wrappedHttpWebletRequest.getRequestDispatcher(uri_path);
	}
	@Override
	public String getRequestedSessionId() {
		return wrappedHttpWebletRequest.getRequestedSessionId();
	}
	@Override
	public String getServerName() {
		return wrappedHttpWebletRequest.getServerName();
	}
	@Override
	public int getServerPort() {
		return wrappedHttpWebletRequest.getServerPort();
	}
	@Override
	public String getServerProtocol() {
		return wrappedHttpWebletRequest.getServerProtocol();
	}
	@Override
	public String getServerScheme() {
		return wrappedHttpWebletRequest.getServerScheme();
	}
	@Override
	public WebCookie[] getWebCookies() {
		return wrappedHttpWebletRequest.getWebCookies();
	}
	@Override
	public String getWebletFullPath() {
		// This getter and the three weblet and context path getters after it all read the adjusted
		// URI, so they describe the dispatch target.
		return this.adjustedWebUri.getWeblet_full_path();
	}
	@Override
	public String getWeppliContextPath() {
		return this.adjustedWebUri.getWeppli_context_path();
	}
	@Override
	public String getWebletDirPathRelativeToWeppliContext() {
		return this.adjustedWebUri.getWeblet_context_relative_dir();
	}
	@Override
	public String getWebletName() {
		return this.adjustedWebUri.getWeblet_name();
	}
	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return wrappedHttpWebletRequest.isRequestedSessionIdFromCookie();
	}
	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return wrappedHttpWebletRequest.isRequestedSessionIdFromUrl();
	}
	@Override
	public boolean isRequestedSessionIdValid() {
		return wrappedHttpWebletRequest.isRequestedSessionIdValid();
	}
	@Override
	public boolean isSecureConn() {
		return wrappedHttpWebletRequest.isSecureConn();
	}
	@Override
	public void removeAttr(String attr_name) {
		wrappedHttpWebletRequest.removeAttr(attr_name);
	}
	@Override
	public void setAttr(String attr_name, Object attr_value) {
		wrappedHttpWebletRequest.setAttr(attr_name, attr_value);
	}
	@Override
	public void setCharset(String charset) {
		wrappedHttpWebletRequest.setCharset(charset);
	}
	@Override
	public String getCgiVar(String var_name) {
		return wrappedHttpWebletRequest.getCgiVar(var_name);
	}
	public boolean isSpecified(final String text) {
		boolean result = false;
		// Counts as specified only if the text is non-null, non-empty and not the literal text
		// "null". So "null" and "" give false, and "a" gives true.
		if(text != null && ! text.equals("") && ! text.equals("null")) {
			result = true;
		}
		return result;
	}
}
