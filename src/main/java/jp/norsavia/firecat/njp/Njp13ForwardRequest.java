/*
 * Holds one forwarded request. Fixed fields cover method, URI, protocol, client, server and the
 * SSL flag. Optional named attributes live in a string attribute context, headers in a parameter
 * context, and there is a body flag and a stream. The typed getters such as getContext read and
 * write fixed keys in the optional attributes. getAttr gives a single string lookup across both
 * fixed fields and optional attributes, and reuse clears the object for pooling.
 */
package jp.norsavia.firecat.njp;

import java.io.InputStream;

import jp.norsavia.util.IReusableObj;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrParamContext;

public class Njp13ForwardRequest implements Njp13Request, Njp13Constants,
		IReusableObj {
	/**
	 * Fixed at NJP_FORWARD_REQUEST. There is no setter, and reuse does not change it.
	 */
	int req_type = NJP_FORWARD_REQUEST;

	StrParamContext headers = null;
	StrAttrContext opt_attrs = null;

	String method = null;
	String req_uri = null;
	String protocol = null;
	String remote_addr = null;
	String remote_host = null;
	String server_name = null;
	String server_port = null;
	boolean is_ssl = false;
	boolean has_body = false;
	InputStream bodyInputStream = null;

	public Njp13ForwardRequest() {
		headers = new StrParamContext();
		opt_attrs = new StrAttrContext();
	}

	/**
	 * Nulls the string fields and the stream, sets is_ssl to false, and empties both contexts. The
	 * same instance can then hold the next request.
	 */
	public void reuse() {
		method = null;
		req_uri = null;
		protocol = null;
		remote_addr = null;
		remote_host = null;
		server_name = null;
		server_port = null;
		is_ssl = false;
		headers.removeAllParams();
		opt_attrs.removeAllAttrs();
		bodyInputStream = null;
	}

	public int getReq_type() {
		return req_type;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String p_method) {
		this.method = p_method;
	}

	public String getReq_uri() {
		return req_uri;
	}

	public void setReq_uri(String p_req_uri) {
		this.req_uri = p_req_uri;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String p_protocol) {
		this.protocol = p_protocol;
	}

	public String getRemote_addr() {
		return remote_addr;
	}

	public void setRemote_addr(String p_remote_addr) {
		this.remote_addr = p_remote_addr;
	}

	public String getRemote_host() {
		return remote_host;
	}

	public void setRemote_host(String p_remote_host) {
		this.remote_host = p_remote_host;
	}

	public String getServer_name() {
		return server_name;
	}

	public void setServer_name(String p_server_name) {
		this.server_name = p_server_name;
	}

	public String getServer_port() {
		return server_port;
	}

	public void setServer_port(String p_server_port) {
		this.server_port = p_server_port;
	}

	public boolean getIs_ssl() {
		return is_ssl;
	}

	public void setIs_ssl(boolean p_is_ssl) {
		this.is_ssl = p_is_ssl;
	}

	/**
	 * These accessors store under keys such as "context" and "servlet_path".
	 * getOpt_attr("context") and getAttr("context") return the same value, and the key appears in
	 * getAllOpt_attr_names.
	 */
	public String getContext() {
		return opt_attrs.getAttr("context");
	}

	public void setContext(String p_context) {
		opt_attrs.setAttr("context", p_context);
	}

	public String getServlet_path() {
		return opt_attrs.getAttr("servlet_path");
	}

	public void setServlet_path(String p_servlet_path) {
		opt_attrs.setAttr("servlet_path", p_servlet_path);
	}

	public String getRemote_user() {
		return opt_attrs.getAttr("remote_user");
	}

	public void setRemote_user(String p_remote_user) {
		opt_attrs.setAttr("remote_user", p_remote_user);
	}

	public String getAuth_type() {
		return opt_attrs.getAttr("auth_type");
	}

	public void setAuth_type(String p_auth_type) {
		opt_attrs.setAttr("auth_type", p_auth_type);
	}

	public String getQuery_string() {
		return opt_attrs.getAttr("query_string");
	}

	public void setQuery_string(String p_query_string) {
		opt_attrs.setAttr("query_string", p_query_string);
	}

	public String getJvm_route() {
		return opt_attrs.getAttr("jvm_route");
	}

	public void setJvm_route(String p_jvm_route) {
		opt_attrs.setAttr("jvm_route", p_jvm_route);
	}

	public String getSsl_cert() {
		return opt_attrs.getAttr("ssl_cert");
	}

	public void setSsl_cert(String p_ssl_cert) {
		opt_attrs.setAttr("ssl_cert", p_ssl_cert);
	}

	public String getSsl_cipher() {
		return opt_attrs.getAttr("ssl_cipher");
	}

	public void setSsl_cipher(String p_ssl_cipher) {
		opt_attrs.setAttr("ssl_cipher", p_ssl_cipher);
	}

	public String getSsl_session() {
		return opt_attrs.getAttr("ssl_session");
	}

	public void setSsl_session(String p_ssl_session) {
		opt_attrs.setAttr("ssl_session", p_ssl_session);
	}

	public String getSsl_key_size() {
		return opt_attrs.getAttr("ssl_key_size");
	}

	public void setSsl_key_size(String p_ssl_key_size) {
		opt_attrs.setAttr("ssl_key_size", p_ssl_key_size);
	}

	public String getOpt_attr(String p_name) {
		return opt_attrs.getAttr(p_name);
	}

	/**
	 * Fixed names are checked first. An optional attribute stored through setOpt_attr under
	 * "method" is hidden here and can only be reached through getOpt_attr. The flag comes back as
	 * the string "true" or "false". Any other name, for example "query_string", falls through to
	 * the optional attributes. A null name throws NullPointerException from equals.
	 */
	public String getAttr(String p_attr_name) {
		String ret_val = null;
		if (p_attr_name.equals("method")) {
			ret_val = this.method;
		} else if (p_attr_name.equals("req_uri")) {
			ret_val = this.req_uri;
		} else if (p_attr_name.equals("protocol")) {
			ret_val = this.protocol;
		} else if (p_attr_name.equals("remote_addr")) {
			ret_val = this.remote_addr;
		} else if (p_attr_name.equals("remote_host")) {
			ret_val = this.remote_host;
		} else if (p_attr_name.equals("server_name")) {
			ret_val = this.server_name;
		} else if (p_attr_name.equals("server_port")) {
			ret_val = this.server_port;
		} else if (p_attr_name.equals("is_ssl")) {
			if (this.is_ssl) {
				ret_val = "true";
			} else {
				ret_val = "false";
			}
		} else {
			ret_val = opt_attrs.getAttr(p_attr_name);
		}
		return ret_val;
	}

	public String[] getAllOpt_attr_names() {
		return opt_attrs.getAttrKeys();
	}

	public void setOpt_attr(String p_name, String p_value) {
		this.opt_attrs.setAttr(p_name, p_value);
	}

	public String[] getAllOpt_attr_values() {
		return opt_attrs.getAttrValues();
	}

	/**
	 * getHeader returns the single value getParam gives. Headers are stored with addParam, and
	 * getAllHeadersForName reads every value held under one name.
	 */
	public String getHeader(String p_name) {
		return headers.getParam(p_name);
	}

	public String[] getAllHeadersForName(String p_name) {
		return headers.getAllParamsForKey(p_name);
	}

	public String[] getAllHeader_names() {
		return headers.getParamKeys();
	}

	public void addHeader(String p_name, String p_value) {
		this.headers.addParam(p_name, p_value);
	}

	public String[] getAllHeader_values() {
		return headers.getParamValues();
	}

  public boolean getHas_body() {
		return has_body;
	}

	public void setHas_body(boolean has_body) {
		this.has_body = has_body;
	}

	/**
	 * The stream is only held here, not read or closed. reuse drops the reference.
	 */
	public InputStream getBodyInputStream() {
		return bodyInputStream;
	}

	public void setBodyInputStream(InputStream bodyInputStream) {
		this.bodyInputStream = bodyInputStream;
	}
}
