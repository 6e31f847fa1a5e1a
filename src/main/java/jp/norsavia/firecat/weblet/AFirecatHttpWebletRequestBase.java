/*
 * Holds the state shared by the weppli's HTTP request classes and answers most getters from it.
 * That state covers CGI variables in cgiContext looked up by the CGI_* names, attributes, locales,
 * URI parts and the charset choices. Subclasses fill these fields and supply the abstract parts.
 * These include prepareReq_param, which the parameter getters call before a lookup, and
 * prepareBodyInputStream, which runs when the body is first taken. The body can be taken as a
 * stream or as a reader but not both, and the port getters fall back to -1 when their CGI value is
 * missing or not a number.
 */
package jp.norsavia.firecat.weblet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrParamContext;
import jp.norsavia.util.unicode.UnicodeUtils;
import jp.norsavia.weppli.AWebletInputStream;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IUserPrincipal;
import jp.norsavia.weppli.WebCookie;
import jp.norsavia.weppli.WebLocale;
import jp.norsavia.weppli.WebletInputReader;
import jp.norsavia.weppli.WebletRtException;

/**
 * 各種サーブレットRequest(IServerWebletRequest)に共通の処理。
 */
public abstract class AFirecatHttpWebletRequestBase implements
		IHttpWebletRequest {

	// CGI環境変数関連
	public String CGI_CONTENT_LENGTH="CONTENT_LENGTH";
	/**
	 * The CGI_* fields are instance fields used as keys into cgiContext, e.g. getContentType looks
	 * up "CONTENT_TYPE"; getContentLength instead returns content_length.
	 */
	public String CGI_CONTENT_TYPE="CONTENT_TYPE";
	public String CGI_SERVER_NAME="SERVER_NAME";
	public String CGI_SERVER_PORT="SERVER_PORT";
	public String CGI_SERVER_PROTOCOL="SERVER_PROTOCOL";
	public String CGI_SERVER_SCHEME="SERVER_SCHEME";
	public String CGI_REMOTE_ADDR="REMOTE_ADDR";
	public String CGI_REMOTE_HOST="REMOTE_HOST";
	public String CGI_REMOTE_PORT="REMOTE_PORT";
	public String CGI_LOCAL_PORT="LOCAL_PORT";
	public String CGI_LOCAL_ADDR="LOCAL_ADDR";
	public String CGI_LOCAL_HOST="LOCAL_HOST";
	public String CGI_AUTH_TYPE="AUTH_TYPE";
	public String CGI_REMOTE_USER="REMOTE_USER";

	// 属性
	protected AttrContext reqAttrContext=null;

	// CGI環境
	protected StrAttrContext cgiContext=null;

	// setCharsetで設定されたcharset
	protected String req_charset=null;
	
	/**
	 * Charset taken from the Content-Type; inferCharset uses it only while req_charset is null.
	 */
	protected String req_content_type_charset=null;

	// デフォルトのcharset
	public static final String DEFAULT_CHAR_ENCODING="ISO-8859-1";

	// デフォルトのlocale
	protected WebLocale req_locale_def=null;

	// localeの配列(ローケール優先順)
	protected WebLocale[] req_locale_arr=null;

	// リクエストパラメータ
	protected StrParamContext req_paramCont=null;

	// https接続
	protected boolean fg_secure_channel=false;

	// リクエスト入力ストリームに関する情報
	protected InputStream serverInputStream=null;
	/**
	 * Filled by prepareBodyInputStream. The two flags record which form of the body was handed
	 * out; once either is set, asking for the other throws IllegalStateException.
	 */
	protected FirecatWebletInputStream bodyFirecatWebletInputStream=null;
	protected boolean fg_retrieved_weblet_input_stream=false;
	/**
	 * Built on the first getBodyReader call and returned on every later call.
	 */
	protected WebletInputReader webletInputReader=null;
	protected boolean fg_retrieved_weblet_buffered_reader=false;

	// req_paramの準備をしたか否か
	protected boolean fg_prepared_req_param=false;

	// Content-Length
	protected int content_length=-1;

	// Weblet URI情報
	// 全体のURIに関する情報
	protected WebUri webUri=null;

	// リクエストメソッド
	protected String req_method=null;

	public Object getAttr(String attr_name) {
		return reqAttrContext.getAttr(attr_name);
	}

	public void setAttr(String attr_name, Object attr_value) {
		reqAttrContext.setAttr(attr_name, attr_value);
	}

	public void removeAttr(String attr_name) {
		reqAttrContext.removeAttr(attr_name);
	}

	public String[] getAttrNames() {
		return reqAttrContext.getAttrKeys();
	}

	public String getCharset() {
		return inferCharset();
	}

	/**
	 * The name is checked first, so an unsupported charset raises WebletRtException and leaves
	 * req_charset unchanged.
	 */
	public void setCharset(String charset) {

		try {
			UnicodeUtils
					.throwUnsupportedEncodingExceptionIfUnsupportedEncoding(charset);
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
		req_charset=charset;
	}

	/**
	 * Stays -1 unless a subclass sets content_length.
	 */
	public int getContentLength() {
		return content_length;
	}

	public String getContentType() {
		return cgiContext.getAttr(CGI_CONTENT_TYPE);
	}

	public AWebletInputStream getBodyInputStream() {
		if (fg_retrieved_weblet_buffered_reader) {
			throw new IllegalStateException(
					"body_input_stream has already been used.");
		}
		// The stream is prepared once, and later calls return the same object. The flag is set
		// only after preparing, so if prepareBodyInputStream throws, the next call tries again.
		if (!fg_retrieved_weblet_input_stream) {
			// Body InputStreamの準備
			prepareBodyInputStream();
			fg_retrieved_weblet_input_stream=true;
		}
		return this.bodyFirecatWebletInputStream;
	}

	public WebLocale getLocale() {
		return req_locale_def;
	}

	public WebLocale[] getLocales() {
		return req_locale_arr;
	}

	/**
	 * Like the other two parameter getters, runs prepareReq_param before the lookup while
	 * fg_prepared_req_param is false. This class never sets that flag, so parsing happens only
	 * once if prepareReq_param sets it.
	 */
	public String getReqParam(String param_name) {
		// 未解析なら解析
		if (!fg_prepared_req_param) {
			prepareReq_param();
		}
		return req_paramCont.getParam(param_name);
	}

	public String[] getUniqueReqParamNames() {
		// 未解析なら解析
		if (!fg_prepared_req_param) {
			prepareReq_param();
		}
		return req_paramCont.getUniqueParamKeys();
	}

	public String[] getAllReqParamValuesForName(String param_name) {
		// 未解析なら解析
		if (!fg_prepared_req_param) {
			prepareReq_param();
		}
		return req_paramCont.getAllParamsForKey(param_name);
	}

	public String getServerProtocol() {
		return cgiContext.getAttr(CGI_SERVER_PROTOCOL);
	}

	public WebletInputReader getBodyReader() {
		if (fg_retrieved_weblet_input_stream) {
			throw new IllegalStateException(
					"body_input_stream has already been used.");
		}
		if (!fg_retrieved_weblet_buffered_reader) {
			// Body InputStreamの準備
			prepareBodyInputStream();
			fg_retrieved_weblet_buffered_reader=true;
			InputStreamReader inputStreamReader=null;
			// The charset is fixed from inferCharset on this first call, so a later setCharset
			// does not change how the reader decodes.
			webletInputReader=
					new WebletInputReader(this.bodyFirecatWebletInputStream,
							inferCharset());
		}
		return this.webletInputReader;
	}

	public String getReqMethod()
	{
		return req_method;
	}

	public String getRemoteAddr() {
		return cgiContext.getAttr(CGI_REMOTE_ADDR);
	}

	public String getRemoteHost() {
		return cgiContext.getAttr(CGI_REMOTE_HOST);
	}

	public String getServerScheme() {
		return cgiContext.getAttr(CGI_SERVER_SCHEME);
	}

	public String getServerName() {
		return cgiContext.getAttr(CGI_SERVER_NAME);
	}

	/**
	 * Integer.parseInt throws on a missing (null) or non-numeric value, and the catch turns that
	 * into -1; getLocalPort and getRemotePort do the same.
	 */
	public int getServerPort() {
		int ret_int=-1;
		try {
			ret_int=Integer.parseInt(cgiContext.getAttr(CGI_SERVER_PORT));
		} catch (Exception e) {
		}
		return ret_int;
	}

	public boolean isSecureConn() {
		return fg_secure_channel;
	}

	public String getLocalAddr() {
		return cgiContext.getAttr(CGI_LOCAL_ADDR);
	}

	public String getLocalHost() {
		return cgiContext.getAttr(CGI_LOCAL_HOST);
	}

	public int getLocalPort() {

		int ret_int=-1;

		try {
			ret_int=Integer.parseInt(cgiContext.getAttr(CGI_LOCAL_PORT));
		} catch (Exception e) {
		}

		return ret_int;
	}

	public int getRemotePort() {
		int ret_int=-1;
		try {
			ret_int=Integer.parseInt(cgiContext.getAttr(CGI_REMOTE_PORT));
		} catch (Exception e) {
		}
		return ret_int;
	}
	
	//
	// --------------------------- 抽象メソッド
	//
	protected abstract void prepareReq_param();

	/**
	 * E.g. with no setCharset call and a Content-Type charset of "UTF-8", the result is "UTF-8";
	 * with neither, the subclass's getDefaultCharset decides.
	 */
	protected String inferCharset() {
		String ret_charset=null;
		if (req_charset != null) {
			// リクエストclassにsetCharsetで明示的に設定されている。
			ret_charset=req_charset;
		} else if (req_content_type_charset != null){
			// ContentType内にcharsetが設定されている。
			ret_charset=req_content_type_charset;
		} else {
			ret_charset=getDefaultCharset();
		}
		return ret_charset;
	}

	protected abstract void prepareBodyInputStream();

	protected abstract String getDefaultCharset();

	public String getAuthType() {
		return cgiContext.getAttr(CGI_AUTH_TYPE);
	}

	public String getWeppliContextPath() {
		return webUri.getWeppli_context_path();
	}

	public String getRawPathInfo() {
		return webUri.getPath_info();
	}

	/**
	 * Decodes the raw path info with the charset from getCharset; an unsupported charset surfaces
	 * as WebletRtException.
	 */
	public String getPathInfo() {
		String ret_str=null;
		try {
			ret_str=
					GenUtils.decodeFormUrl(webUri.getPath_info(),
							getCharset());
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
		return ret_str;
	}

	public String[] getPathInfoAsStrArr() {
		String[] ret_arr=(String[]) null;
		String path_info_str=getPathInfo();
		// One trailing "/" is dropped before splitting, so "/a/b/" is split as "/a/b"; an empty
		// path info gives a zero-length array.
		if (path_info_str.length() > 0) {
			if (path_info_str.endsWith("/")) {
				path_info_str=
						path_info_str.substring(0,
								path_info_str.length() - 1);
			}
			ret_arr=GenUtils.parseDelimitedToStrArray(path_info_str, "/");
		} else {
			ret_arr=new String[0];
		}
		return ret_arr;
	}

	public String getQueryString() {
		return webUri.getQuery_string();
	}

	public abstract WebCookie[] getWebCookies();

	public abstract String getHeader(String header_name);

	public abstract String[] getHeaderNames();

	public abstract String[] getAllHeadersForName(String header_name);

	public abstract long getHeaderAsDateInMilliSecs(String header_name);

	public abstract int getHeaderAsInt(String header_name);

	public String getRemoteUser() {
		return cgiContext.getAttr(CGI_REMOTE_USER);
	}

	/**
	 * Drops the query, so "/app/item?id=3" becomes "/app/item"; a null raw URI is returned as
	 * null.
	 */
	public String getRequestUriPath() {
		String ret_str=webUri.getRaw_uri();
		if (ret_str != null) {
			int index=ret_str.indexOf('?');
			if (index != -1) {
				ret_str=ret_str.substring(0, index);
			}
		}
		return ret_str;
	}

	/**
	 * The scheme follows the connection. The port is omitted only when it is the scheme's default,
	 * so an unparsable port appears as ":-1".
	 */
	public String getRequestUrlPath() {
		StringBuffer ret_stringBuffer=new StringBuffer(isSecureConn() ? "https://" : "http://");
		ret_stringBuffer.append(getServerName());
		int server_port_int=getServerPort();
		if (server_port_int != (isSecureConn() ? 443 : 80)) {
			ret_stringBuffer.append(":" + server_port_int);
		}
		ret_stringBuffer.append(getRequestUriPath());
		return ret_stringBuffer.toString();
	}

	public abstract String getRequestedSessionId();

	public abstract IHttpSessionContext getSessionContext();

	public abstract IHttpSessionContext getSessionContext(boolean create);

	public abstract IUserPrincipal getRemoteUserPrincipal();

	// Weblet情報
	public String getWebletFullPath() {
		return webUri.getWeblet_full_path();
	}

	// 生のCGI変数値を引き出す
	public String getCgiVar(String var_name) {
		String ret_val=null;
		// A null name returns null without consulting cgiContext.
		if (var_name != null) {
			ret_val=cgiContext.getAttr(var_name);
		}
		return ret_val;
	}

	public abstract boolean isRequestedSessionIdFromCookie();

	public abstract boolean isRequestedSessionIdFromUrl();

	public abstract boolean isRequestedSessionIdValid();

	public abstract String getWebletDirPathRelativeToWeppliContext();

	public abstract String getWebletName();

}
