package jp.norsavia.firecat.njp.client;

import java.util.Enumeration;

import jp.norsavia.firecat.njp.Njp13Constants;
import jp.norsavia.firecat.njp.Njp13ForwardRequest;
import jp.norsavia.util.IReusableObj;

import org.w3c.www.http.HeaderDescription;
import org.w3c.www.http.HttpAccept;
import org.w3c.www.http.HttpAcceptCharset;
import org.w3c.www.http.HttpAcceptEncoding;
import org.w3c.www.http.HttpAcceptLanguage;
import org.w3c.www.http.HttpCookie;
import org.w3c.www.http.HttpCookieList;
import org.w3c.www.http.HttpCredential;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.mime.MimeType;

public class Njp13ForwardRequestBuilder implements Njp13Constants, IReusableObj {

  /**
   * Connection-level settings that are not carried in the HTTP message itself. Set them before
   * calling buildFromHttpRequestMessage, because they are copied into each request it builds.
   */
  String remote_addr = null;
  String remote_host = null;
  String server_name = null;
  /**
   * The port is held as text because it is passed on unchanged to the request's String setter.
   */
  String server_port = null;
  boolean is_ssl = false;
  /**
   * The route and the four SSL values below are optional; buildFromHttpRequestMessage passes each
   * one on only when it is non-null.
   */
  String jvm_route = null;
  String ssl_cert = null;
  String ssl_cipher = null;
  String ssl_session = null;
  String ssl_key_size = null;

  /**
   * Calling reuse here makes a new builder's state identical to a reset one.
   */
  public Njp13ForwardRequestBuilder() {
    reuse();
  }

  /**
   * Clears every setting so values from a previous connection are not carried into the next
   * request.
   */
  public void reuse() {
    remote_addr = null;
    remote_host = null;
    server_name = null;
    server_port = null;
    is_ssl = false;
    jvm_route = null;
    ssl_cert = null;
    ssl_cipher = null;
    ssl_session = null;
    ssl_key_size = null;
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

  public String getJvm_route() {
    return jvm_route;
  }

  public void setJvm_route(String p_jvm_route) {
    this.jvm_route = p_jvm_route;
  }

  public String getSsl_cert() {
    return ssl_cert;
  }

  public void setSsl_cert(String p_ssl_cert) {
    this.ssl_cert = p_ssl_cert;
  }

  public String getSsl_cipher() {
    return ssl_cipher;
  }

  public void setSsl_cipher(String p_ssl_cipher) {
    this.ssl_cipher = p_ssl_cipher;
  }

  public String getSsl_session() {
    return ssl_session;
  }

  public void setSsl_session(String p_ssl_session) {
    this.ssl_session = p_ssl_session;
  }

  public String getSsl_key_size() {
    return ssl_key_size;
  }

  public void setSsl_key_size(String p_ssl_key_size) {
    this.ssl_key_size = p_ssl_key_size;
  }

  public Njp13ForwardRequest buildFromHttpRequestMessage(
      HttpRequestMessage httpRequestMessage) {
    Enumeration headerEnum = httpRequestMessage.enumerateHeaderDescriptions();
    
    Njp13ForwardRequest ret_njp13ForwardRequest = new Njp13ForwardRequest();
    
    // Req_method_type
    String method = null; // mandatory
    
    // Req_req_uri 
    String req_uri = null; // mandatory
    
    // Req_protocol
    String protocol = null; // mandatory
    String queryString = null; // optional
    

    // add from settings
    ret_njp13ForwardRequest.setRemote_addr(remote_addr);
    ret_njp13ForwardRequest.setRemote_host(remote_host);
    ret_njp13ForwardRequest.setServer_name(server_name);
    ret_njp13ForwardRequest.setServer_port(server_port);
    ret_njp13ForwardRequest.setIs_ssl(is_ssl);
    // Null-checked so that an unset optional value never reaches the request's setters.
    if (jvm_route != null) {
      ret_njp13ForwardRequest.setJvm_route(jvm_route);
    }
    if (ssl_cert != null) {
      ret_njp13ForwardRequest.setSsl_cert(ssl_cert);
    }
    if (ssl_cipher != null) {
      ret_njp13ForwardRequest.setSsl_cipher(ssl_cipher);
    }
    if (ssl_session != null) {
      ret_njp13ForwardRequest.setSsl_session(ssl_session);
    }
    if (ssl_key_size != null) {
      ret_njp13ForwardRequest.setSsl_key_size(ssl_key_size);
    }

    // Each header of the message is visited in turn. The name comparisons below are exact and
    // case-sensitive, so only these lower-case names take the typed branches.
    while (headerEnum.hasMoreElements()) {

      HeaderDescription headerDescription = (HeaderDescription) headerEnum
          .nextElement();
      String header_name = headerDescription.getName();

      
      // Each parsed Accept element becomes its own "accept" entry, re-serialised with
      // toExternalForm; an Accept header listing two media types yields two entries.
      if (header_name.equals("accept")) {
        HttpAccept[] httpAccept_arr = httpRequestMessage.getAccept();
        int arr_size = httpAccept_arr.length;
        for (int i=0; i < arr_size; i++) {

          ret_njp13ForwardRequest.addHeader(header_name, httpAccept_arr[i]
              .toExternalForm());
        }
      } else if (header_name.equals("accept-charset")) {
        // Accept-Charset is split the same way, giving one "accept-charset" entry per parsed
        // element.
        HttpAcceptCharset[] httpAcceptCharset_arr = httpRequestMessage
            .getAcceptCharset();
        int arr_size = httpAcceptCharset_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name,
              httpAcceptCharset_arr[i].toExternalForm());
        }
      } else if (header_name.equals("accept-encoding")) {
        // Accept-Encoding gives one "accept-encoding" entry per parsed element.
        HttpAcceptEncoding[] httpAcceptEncoding_arr = httpRequestMessage
            .getAcceptEncoding();
        int arr_size = httpAcceptEncoding_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name,
              httpAcceptEncoding_arr[i].toExternalForm());

        }
      } else if (header_name.equals("accept-language")) {
        // Accept-Language gives one "accept-language" entry per parsed element.
        HttpAcceptLanguage[] httpAcceptLanguage_arr = httpRequestMessage
            .getAcceptLanguage();
        int arr_size = httpAcceptLanguage_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name,
              httpAcceptLanguage_arr[i].toExternalForm());
        }
      } else if (header_name.equals("authorization")) {
        // Authorization holds a single credential, so exactly one entry is added, in its external
        // form.
        HttpCredential httpCredential = httpRequestMessage.getAuthorization();
        ret_njp13ForwardRequest.addHeader(header_name, httpCredential
            .toExternalForm());

      } else if (header_name.equals("connection")) {
        // Connection tokens are already strings and are added one entry per token.
        String[] connection_str_arr = httpRequestMessage.getConnection();
        int arr_size = connection_str_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name,
              connection_str_arr[i]);
        }
      } else if (header_name.equals("content-type")) {
        // The content type is written with the MimeType's toString form.
        MimeType mimeType = httpRequestMessage.getContentType();
        ret_njp13ForwardRequest.addHeader(header_name, mimeType.toString());

      } else if (header_name.equals("content-length")) {
        // The parsed int length is turned back into decimal text by string concatenation; for
        // example, 512 becomes "512".
        int content_length = httpRequestMessage.getContentLength();
        ret_njp13ForwardRequest.addHeader(header_name, ""
            + content_length);

      } else if (header_name.equals("cookie")) {
        // Every cookie in the list becomes its own "cookie" entry, using HttpCookie.toString.
        HttpCookieList httpCookieList = httpRequestMessage.getCookie();
        HttpCookie[] httpCookie_arr = httpCookieList.getCookies();
        int arr_size = httpCookie_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name, httpCookie_arr[i]
              .toString());
        }
      } else if (header_name.equals("host")) {
        // Host, Referer and User-Agent are single string values and each gives one entry.
        ret_njp13ForwardRequest.addHeader(header_name, httpRequestMessage
            .getHost());
      } else if (header_name.equals("pragma")) {
        String[] pragma_str_arr = httpRequestMessage.getPragma();
        int arr_size = pragma_str_arr.length;
        for (int i=0; i < arr_size; i++) {
          ret_njp13ForwardRequest.addHeader(header_name,
              pragma_str_arr[i]);
        }
      } else if (header_name.equals("referer")) {
        ret_njp13ForwardRequest.addHeader(header_name, httpRequestMessage
            .getReferer());
      } else if (header_name.equals("user-agent")) {
        ret_njp13ForwardRequest.addHeader(header_name, httpRequestMessage
            .getUserAgent());

      } else {
        // Any other header is copied as one raw string from getValue, under its own name.
        ret_njp13ForwardRequest.addHeader(header_name, httpRequestMessage
            .getValue(header_name));
      }


    }
    httpRequestMessage.getTransferEncoding();

    return ret_njp13ForwardRequest;
  }

}
