/*
 * Builds the request state for a request created inside the server from an attribute map. init
 * fills CGI-style values, a header table with lower-case keys, the URI, and the client address,
 * which it takes from X-Forwarded-For checked against a list of allowed proxies. The header
 * getters, parameter parsing, session lookup and dispatcher lookup all read that state later, so
 * init must run first. configureWithWeppliContextCore must also be called before any session or
 * dispatcher call, because both go through the context core. Session choice is lazy:
 * prepareSession decides once whether a new session is needed, and getSessionContext caches
 * whatever it finds or creates.
 */
package jp.norsavia.firecat.dispatcher;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.host.HostManager;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.session.SessionManager;
import jp.norsavia.firecat.weblet.AFirecatHttpWebletRequestBase;
import jp.norsavia.firecat.weblet.FirecatWebletInputStream;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.io.DummyInputStream;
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

import org.w3c.www.http.HttpDate;
import org.w3c.www.http.HttpFactory;

public class
InternalWebletRequestCore

    extends AFirecatHttpWebletRequestBase
{




    /** configureWithWeppliContextCore()で後から設定される。 */
    private WeppliContextCore weppliContextCore = null;

    /**
     * Keeps the attribute map that supplied every configured value; it is stored before the try
     * block, so it stays set even when init fails.
     */
    private AttrContext initAttrContext = null;
    /** 初期化済か否か。 */
    private boolean fg_class_inited = false;

    /**
     * Package-visible; obtained in init from Motor using the privilege_key_obj attribute, and used
     * there to reach hostManager.
     */
    MotorManager motorManager = null;


    /** セッションが準備されているか。 */
    private boolean fg_sesssion_prepared = false;
    /**
     * Cached session context; filled by the first getSessionContext call that finds or creates
     * one.
     */
    private IHttpSessionContext httpSessionImpl = null;
    /**
     * Starts as the empty string, not null. prepareSession flags a new session only for null, so
     * setRequestedSessionId must run before the first session-related call to affect that
     * decision.
     */
    private String requested_session_id = "";
    private boolean fg_requested_session_id_from_cookie = false;
    private boolean fg_requested_session_id_from_path = false;
    /** requested_session_idが無いとき新規にセッションを取得する */
    private boolean fg_create_new_session = false;

    /**
     * Set in init only when attribute FG_IS_HTTP_1_1_AND_ABOVE is exactly "true"; any other value,
     * or no attribute, leaves it false.
     */
    private boolean fg_http_1_1_and_above = false;
    /** 
        HTTP/1.1以上で、Connection: closeが指定されていなければtrue。
     */
    private boolean fg_persistable_connection = false;

    private String session_id_name = SessionManager.SESSION_ID_NAME;

    /**
     * Taken from motorManager in init; isRequestHostAlias dereferences it, so that call needs a
     * completed init.
     */
    private HostManager hostManager = null;


     /**
      * init and setHeader store keys in lower case, and getHeader and getAllHeadersForName
      * lower-case the name they look up, so header names match regardless of case.
      */
     protected StrParamContext  req_headerParamContext = null;




    public  void
    init( AttrContext p_initAttrContext )
    {

        // The lock and the flag turn repeated or concurrent init calls into no-ops after the first
        // success. The flag is set only after the try block completes, so an init that throws can
        // be retried.
        synchronized ( this )
            {
                //二重に初期化しない。
                if ( fg_class_inited == false )
                    {

                        this.initAttrContext = p_initAttrContext;

                        try
                            {

                                req_headerParamContext = new StrParamContext();
                                cgiContext = new StrAttrContext();
                                String req_scheme = p_initAttrContext.getAttrAsStr( "req_scheme" );
                                //requestAttrContextを用意する。
                                reqAttrContext = new AttrContext();
                                serverInputStream = ( InputStream )
                                    p_initAttrContext.getAttr( "serverInputStream" );
                                //リクエストメソッド。
                                req_method = p_initAttrContext.getAttrAsStr( "req_method" );
                                //接続先Address。String型。
                                String init_config_connecting_addr =
                                    p_initAttrContext.getAttrAsStr( "CONNECTING_ADDR" );
                                //接続先Port。String型。
                                String init_config_connecting_port =
                                    p_initAttrContext.getAttrAsStr( "CONNECTING_PORT" );
                                //接続先Host。String型。
                                String init_config_connecting_host =
                                    p_initAttrContext.getAttrAsStr( "CONNECTING_HOST" );

                                //リクエストを受けるこちらのAddress
                                String init_config_local_addr =
                                    p_initAttrContext.getAttrAsStr( "LOCAL_ADDR" );
                                //リクエストを受けるこちらのPort
                                String init_config_local_port =
                                    p_initAttrContext.getAttrAsStr( "LOCAL_PORT" );


                                //許可されたProxyのリスト。
                                StrVector allowedProxies = ( StrVector )
                                    p_initAttrContext.getAttr
                                    ( "allowedProxies" );


                                // If the manager obtained here is null, the next line throws
                                // NullPointerException, and the catch below turns it into
                                // WebletRtException("Bad config").
                                motorManager =
                                    Motor.getMotorManager
                                    ( p_initAttrContext.getAttr( "privilege_key_obj" ) );
                                hostManager = motorManager.getHostManager();

                                webUri = new WebUri( p_initAttrContext.getAttrAsStr( "raw_uri" ) );

                                //HTTP/1.1以上か否か。
                                if ( p_initAttrContext.hasAttr( "FG_IS_HTTP_1_1_AND_ABOVE" ) &&
                                     p_initAttrContext.getAttrAsStr( "FG_IS_HTTP_1_1_AND_ABOVE" ).equals( "true" ) )
                                    fg_http_1_1_and_above = true;


                                Object temp_value = null;

                                //Content-Length情報。
                                if ( p_initAttrContext.hasAttr( "CONTENT_LENGTH" ) )
                                    {
                                        // Content length goes both into the CGI attributes and
                                        // into the header table, so getHeader("Content-Length")
                                        // and getHeaderAsInt see the same value.
                                        cgiContext.setAttr
                                            ( CGI_CONTENT_LENGTH, p_initAttrContext.getAttrAsStr( "CONTENT_LENGTH" ) );
                                        //ヘッダにも、入れる。
                                        req_headerParamContext.setParam
                                            ( "content-length", p_initAttrContext.getAttrAsStr( "CONTENT_LENGTH" ) );
                                    }

                                //Content-Type情報。(mime型文字列)
                                if ( p_initAttrContext.hasAttr( "CONTENT_TYPE" ) )
                                    {
                                        cgiContext.setAttr
                                            ( CGI_CONTENT_TYPE, p_initAttrContext.getAttrAsStr( "CONTENT_TYPE" ) );
                                        //ヘッダにも、入れる。
                                        req_headerParamContext.setParam
                                            ( "content-type", p_initAttrContext.getAttrAsStr( "CONTENT_TYPE" ) );
                                    }

                                //サーバ名。
                                if ( p_initAttrContext.hasAttr( "SERVER_NAME" ) )
                                    cgiContext.setAttr
                                        ( CGI_SERVER_NAME, p_initAttrContext.getAttrAsStr( "SERVER_NAME" ) );
                                //サーバポート。
                                if ( p_initAttrContext.hasAttr( "SERVER_PORT" ) )
                                    cgiContext.setAttr
                                        ( CGI_SERVER_PORT, p_initAttrContext.getAttrAsStr( "SERVER_PORT" ) );
                                //サーバプロトコル(通常HTTP/1.1 もしくは、HTTP/1.0)
                                if ( p_initAttrContext.hasAttr( "SERVER_PROTOCOL" ) )
                                    cgiContext.setAttr
                                        ( CGI_SERVER_PROTOCOL, p_initAttrContext.getAttrAsStr( "SERVER_PROTOCOL" ) );
                                //スキーム(http or https)
                                cgiContext.setAttr
                                    ( CGI_SERVER_SCHEME, req_scheme );

                                //X-Forwarded-For ヘッダ値。
                                String forwarded_proxy_comma_delimited_str =
                                    p_initAttrContext.getAttrAsStr( "X_FORWARDED_FOR" );

                                // Becomes true only when X-Forwarded-For is present and
                                // allowedProxies is non-null and non-empty. It later sets the
                                // remote port to "-1" and chooses the local address as the local
                                // host.
                                boolean fg_is_request_forwarded = false;
                                String client_remote_addr = null;

                                //Forward_Forされていれば(==Proxy経由であれば)、
                                //許可されたProxyをチェック
                                if ( !( forwarded_proxy_comma_delimited_str == null ||
                                        allowedProxies == null ||
                                        ( allowedProxies != null &&
                                          allowedProxies.size() == 0 ) ) )
                                    {
                                        // Example: with header "C, P1, P2" and allowedProxies
                                        // holding P1 and P2, the backward scan skips P2 and P1 and
                                        // picks C. With "P1, P2", every entry is allowed, so the
                                        // first one, P1, is used.
                                        String[] forwarded_proxy_arr =
                                            GenUtils.parseCommaDelimitedToStrArray( forwarded_proxy_comma_delimited_str );

                                        //ここでxForwardedForの内、許可されたProxyにマッチしない一番最後を検索
                                        int forwarded_proxy_length = forwarded_proxy_arr.length;
                                        int i = 0;

                                        if ( forwarded_proxy_arr.length != 0 )
                                            {
                                                /* 後ろから見ていき、許可されたProxyに含まれない
                                                   最初のアドレスをクライアントのアドレスとする。
                                                   全て許可されたProxyであれば、先頭のアドレスを使う。
                                                */

                                                for ( i = forwarded_proxy_length - 1;  i >= 0;  i-- )
                                                    { //loop
                                                        // indexOf compares whole strings, so an entry counts
                                                        // as a proxy only if it equals a listed value
                                                        // exactly.
                                                        if ( allowedProxies.indexOf( forwarded_proxy_arr[i] ) == -1 )
                                                            {
                                                                //IF NOT PRIVILEGED
                                                                client_remote_addr = forwarded_proxy_arr[i];
                                                                break;
                                                            }
                                                    } //loop
                                                if ( client_remote_addr == null )
                                                    {
                                                        //見つからなかった。
                                                        client_remote_addr = forwarded_proxy_arr[0];
                                                    }
                                            }
                                        else
                                            {
                                                // An empty split result falls back to the socket
                                                // peer address, yet the request still counts as
                                                // forwarded below.
                                                client_remote_addr = init_config_connecting_addr;
                                            }
                                        // When the header is present but no allowed proxies are
                                        // configured, this branch is skipped, and the header is
                                        // neither trusted nor copied into the header table.
                                        cgiContext.setAttr( CGI_REMOTE_ADDR, client_remote_addr );
                                        fg_is_request_forwarded = true;
                                        //ヘッダにも、入れる。
                                        req_headerParamContext.setParam
                                            ( "x-forwarded-for", forwarded_proxy_comma_delimited_str );
                                    } //if
                                else
                                    {
                                        //Forward_Forされていなければ、接続先Address。
                                        cgiContext.setAttr
                                            ( CGI_REMOTE_ADDR, init_config_connecting_addr );
                                    }


                                // The remote host always comes from CONNECTING_HOST, even when the
                                // remote address was taken from X-Forwarded-For.
                                cgiContext.setAttr( CGI_REMOTE_HOST, init_config_connecting_host );
                                //これは複数のサーバアプリで使用される可能性があるが、
                                //FireCatでは使用しない
                                cgiContext.setAttr( CGI_AUTH_TYPE, null );
                                //リモートユーザ。ここでは設定しない。
                                cgiContext.setAttr( CGI_REMOTE_USER, null );
                                //接続先のport
                                if ( fg_is_request_forwarded )
                                    {
                                        // The forwarded chain carries no client port, so forwarded
                                        // requests report the string "-1".
                                        cgiContext.setAttr( CGI_REMOTE_PORT, "-1" );
                                    }
                                else
                                    {
                                        cgiContext.setAttr( CGI_REMOTE_PORT, init_config_connecting_port );

                                    }
                                cgiContext.setAttr( CGI_LOCAL_PORT, init_config_local_port );
                                cgiContext.setAttr( CGI_LOCAL_ADDR, init_config_local_addr );
                                if ( fg_is_request_forwarded )
                                    {
                                        cgiContext.setAttr( CGI_LOCAL_HOST, init_config_local_addr );
                                    }
                                else
                                    {
                                        // Not forwarded: the local host mirrors the SERVER_NAME
                                        // value stored in cgiContext above.
                                        cgiContext.setAttr( CGI_LOCAL_HOST, cgiContext.getAttr( CGI_SERVER_NAME ) );
                                    }

                                /* HTTP/1.1以上なら永続接続とし、
                                   Connection: closeが指定されていれば非永続とする。
                                */


                                if ( fg_http_1_1_and_above == true )
                                    {
                                        // HTTP/1.1 and above default to persistent. Only a value
                                        // equal to "close" ignoring case turns that off: "Close"
                                        // does, while "keep-alive" or "close, upgrade" do not.
                                        fg_persistable_connection = true;
                                        if ( p_initAttrContext.hasAttr( "CONNECTION" ) )
                                            {
                                                String connection_str = p_initAttrContext.getAttrAsStr( "CONNECTION" );
                                                if ( connection_str.equalsIgnoreCase( "close" ) )
                                                    fg_persistable_connection = false;
                                                // The Connection header enters the header table only
                                                // on this HTTP/1.1-and-above path; for older
                                                // versions it is not recorded.
                                                req_headerParamContext.setParam( "connection", connection_str );
                                            }
                                    }

                                //Host: Header値も作っておく。
                                String host_str = getServerName() + ":" + getServerPort();
                                // The Host header is always built from server name and port
                                // instead of being read from the attribute map; for example, name
                                // "example" and port 8080 give "example:8080".
                                req_headerParamContext.setParam( "host", host_str );

                            } //try
                        catch ( NullPointerException npe )
                            { throw new WebletRtException( "Bad config", npe ); }

                        fg_class_inited = true;

                    }
            }

    }



    public URL
    getCurrentRequestUrl()
    {

        URL ret_url = null;
        try
            {
                // Builds the URL from scheme, server name, port and the raw URI; a combination URL
                // rejects is rethrown unchecked as RuntimeException.
                ret_url = new URL
                    ( getServerScheme(), getServerName(), getServerPort(),
                      getRaw_uri() );
            }
        catch (MalformedURLException mue)
            { throw new RuntimeException( mue ); }
        return ret_url;

    }



    //////////////////////////////////////////////////////////
    //  IHTTP REQUEST API　IMPLEMENTATION
    //////////////////////////////////////////////////////////

    /**
     * リクエストされた生のURIを返す。
     */
    public String
    getRaw_uri()
    {
        return webUri.getRaw_uri();
    }



    /**
     * Normalized uri が取得できる。
     */
    public String
    getNormalized_uri()
    { return webUri.getNormalized_uri(); }



    public String
    getSession_id_name(){ return session_id_name; }



    /**
     * Goes through getSessionContext() with create set to true, so asking for the id can create a
     * new session.
     */
    public String
    getSession_id()
    { return getSessionContext().getSessionId(); }



    public boolean
    isPersistableConnection(){ return fg_persistable_connection; }



    /* getters */
    public WebUri
    getWebUri()
    { return webUri; }



    //setters
    public void
    setWebUri( WebUri webUri )
    {

        // Replaces the URI built by init. The raw and normalized URI getters, query parsing in
        // prepareReq_param and relative-path resolution in getRequestDispatcher all use the new
        // one.
        this.webUri = webUri;

    }



    public void
    configureWithWeppliContextCore( WeppliContextCore weppliContextCore )
    {

        // Needed before getSessionContext or getRequestDispatcher, which both call into this
        // context core.
        this.weppliContextCore = weppliContextCore;

    }


    public String[]
    getAllHeadersForName( String name )
    {

        // A null name returns null instead of throwing; otherwise every value stored under the
        // lower-cased name is returned.
        if ( name != null )
            return req_headerParamContext.getAllParamsForKey( name.toLowerCase() );
        else
            return null;

    }



    /** WebCookieを取得する */
    public WebCookie[]
    getWebCookies()
    {

        WebCookie[] ret_webCookie_arr = (WebCookie[]) null;
        if ( ret_webCookie_arr == null )
            ret_webCookie_arr = new WebCookie[ 0 ];
        return ret_webCookie_arr;

    }



     /** 指定されたヘッダ名のheaderValueをlong datetimeとして取得する */
    public long
    getHeaderAsDateInMilliSecs( String headerName )
    {

        long ret_long = -1;
        String header_value = getHeader( headerName );
        if ( header_value == null )
            return -1;

        // An absent header returns -1 above, while a present header whose parsed value is not a
        // Long throws IllegalArgumentException, so callers can tell missing from malformed.
        HttpDate httpDate = HttpFactory.parseDate( header_value );
        Object temp_object = httpDate.getValue();
        if ( temp_object != null && temp_object instanceof Long )
            {
                ret_long = ((Long) temp_object).longValue();
                return ret_long;
            }
        else
            {
                throw new IllegalArgumentException( "Bad Date Header: " + headerName );
            }

    }



    /** 指定されたヘッダ名のheaderValueを取得する */
    public String
    getHeader( String headerName )
    {

        if ( headerName != null )
            return req_headerParamContext.getParam( headerName.toLowerCase() );
        else
            return null;

    }



    public void
    setHeader( String headerName, String headerValue )
    {

        // A null header name is ignored and nothing is stored.
        if ( headerName != null )
            req_headerParamContext.setParam( headerName.toLowerCase(), headerValue );

    }



    /**
     * このリクエストの全ヘッダ名を返す。
     */
    public String[]
    getHeaderNames()
    { return req_headerParamContext.getParamKeys(); }



    /** 指定されたヘッダ名のheaderValueをintとして取得する */
    public int
    getHeaderAsInt( String name )
    {

        int ret_int = -1;
        String header_value = getHeader( name );
        if ( header_value == null )
            return -1;

        // A non-numeric value such as "12a" makes Integer.parseInt throw NumberFormatException. An
        // absent header returns -1, the same result as a literal "-1" header.
        ret_int = Integer.parseInt( header_value );
        return ret_int;

    }



    /**
     * Influences whether a new session is created only if called before prepareSession first runs,
     * because that decision is made once.
     */
    public void
    setRequestedSessionId( String session_id )
    { this.requested_session_id = session_id; }



    public String
    getRequestedSessionId()
    { prepareSession(); return requested_session_id; }



    /**
     * Delegates with create true, so this call can create a session.
     */
    public IHttpSessionContext
    getSessionContext()
    { return getSessionContext( true ); }



    public IHttpSessionContext
    getSessionContext( boolean create )
    {

        // Locking on the request makes the prepare, look-up and create steps atomic for concurrent
        // callers of the same request object.
        synchronized ( this )
            {
                prepareSession();

                // Once a context is found or created it is cached, and later calls return it
                // without another lookup. If create was false and nothing was found, the field
                // stays null, and a later call with create true can still make one.
                if ( httpSessionImpl == null )
                    {
                        // Set by prepareSession when no id was requested; then no lookup is made,
                        // and a session is created only when create is true.
                        if ( fg_create_new_session == true )
                            {
                                if ( create == true )
                                    httpSessionImpl = weppliContextCore.getNewHttpSessionContext();
                            }
                        else
                            {
                                // Existing-id lookup runs regardless of create; if the id is not
                                // valid, a new session is made only when create is true.
                                httpSessionImpl =
                                    weppliContextCore.getValidHttpSessionContextForSession_id( requested_session_id );
                                if ( httpSessionImpl == null && create == true )
                                    httpSessionImpl = weppliContextCore.getNewHttpSessionContext();
                            }
                    }
                return httpSessionImpl;
            }

    }



    public IUserPrincipal
    getRemoteUserPrincipal()
    { return null; }



    public boolean
    isRequestedSessionIdFromCookie()
    { prepareSession(); return fg_requested_session_id_from_cookie; }



    public boolean
    isRequestedSessionIdFromUrl()
    { prepareSession(); return fg_requested_session_id_from_path; }



    /**
     * Reports only whether an id was requested, using the flag prepareSession computed once; it
     * does not check the id against the session store.
     */
    public boolean
    isRequestedSessionIdValid()
    { prepareSession(); return !fg_create_new_session; }



    public boolean
    isUserInRole( String s )
    {  return false; }



    public boolean
    isRequestHostAlias( String host_val )
    {

        // Compares host_val against this request's server name through hostManager, which exists
        // only after init.
        return ( hostManager.isAlias( getServerName(), host_val ) );

    }



    public IRequestDispatcher
    getRequestDispatcher( String uri_path )
    {

        if ( uri_path == null )
            throw new IllegalArgumentException
                ( "getRequestDispatcher(): Uri path not specified." );

        //相対パスなら、Webletのディレクトリからのパスにする。
        String temp_uri_path = uri_path;
        // Relative paths are resolved against the weblet's directory. With a relative dir of
        // "docs/", "page" becomes "docs/page" and then "/docs/page". If the dir already starts
        // with "/", no extra slash is added.
        if ( ! temp_uri_path.startsWith( "/" ) )
            {
                temp_uri_path = this.webUri.getWeblet_context_relative_dir() + temp_uri_path;
                if ( !temp_uri_path.startsWith( "/" ) )
                    temp_uri_path = "/" + temp_uri_path;
            }
        // Needs configureWithWeppliContextCore to have run, since the lookup goes through that
        // context core.
        return weppliContextCore.getRequestDispatcher( temp_uri_path );

    }



    public String
    getWebletDirPathRelativeToWeppliContext()
    { return webUri.getWeblet_context_relative_dir(); }



    public String
    getWebletName()
    { return webUri.getWeblet_name(); }



    /**
     * Turns every slash into a dot; for example, "a/b/" becomes "a.b.".
     */
    public String
    getWeblet_context_relative_dir_in_package_name_format()
    { return webUri.getWeblet_context_relative_dir().replace( '/', '.' ); }



    //////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////



    //HTTPパラメタを取得する。
    protected void
    prepareReq_param()
    {

        String content_type = this.getContentType();

        // Each call builds a fresh context, so running this again rebuilds the parameters instead
        // of adding to the old set.
        req_paramCont = new StrParamContext();
        AppLogger.out.printlnDebug( "content_type: " + content_type );
        // The type is lower-cased and trimmed before a prefix test, so
        // "Application/X-WWW-Form-Urlencoded; charset=UTF-8" still matches. Any other type,
        // including multipart, leaves the body unread.
        if ( content_type != null )
            {
                //小文字か、トリムしておく
                content_type = content_type.toLowerCase().trim();
                
                //フォームエンコードされたボディのみパースする
                if ( GenUtils.strStartsWith( content_type, "application/x-www-form-urlencoded" ) )
                    {
                        try
                            {
                                AWebletInputStream bodyInputStream = getBodyInputStream();
                                UnsyncReuseableByteBuffer byteBuffer = null;
                                //1. デフォルトのサイズでバッファを作り、読み込んだ分だけ伸ばす。
                                //contentLengthがあるなら、そのサイズまでを読む。
                                int body_content_length = getContentLength();
                                byteBuffer = new UnsyncReuseableByteBuffer();
                                int read_byte = 0;
                                // Bytes are read one at a time. A negative content length means
                                // read until end of stream; otherwise reading stops after that
                                // many bytes or at end of stream. For example, length 5 with 8
                                // bytes available reads 5.
                                long read_count = 0;
                                //2. EncodeされたデータストリームbufferにBodyを転送する
                                while ( ( body_content_length < 0 || read_count < body_content_length ) &&
                                        ( read_byte = bodyInputStream.read() ) != -1 )
                                    {
                                        byteBuffer.append( (byte) read_byte );
                                        read_count++;
                                    }
                                //3. BufferをStringとして、getCharset()でパースする.
                                StrParamContext temp_paramCont =
                                    GenUtils.parseUrlEncodedStr
                                    ( new String( byteBuffer.getByteArr() ), getCharset() );
                                //4. req_paramContにput。
                                copyIntoStrParamContext( temp_paramCont, req_paramCont );
                            } //try
                        catch ( ParseException pe )
                            { throw new WebletRtException( pe ); }
                        catch ( UnsupportedEncodingException uee )
                            { throw new WebletRtException( uee ); }
                    }
            }
        //さらに、Request-URIのクエリ文字列をパースして、それもcontextに足し込む。
        String req_query_str = webUri.getQuery_string();
        // isSpecified skips null, the empty string and the literal "null", so no query parsing
        // happens for those.
        if ( isSpecified( req_query_str ) )
            {
                try
                    {
                        // The query string is parsed with the same charset, and its values are
                        // copied in after any body values.
                        StrParamContext temp_paramCont =
                            GenUtils.parseUrlEncodedStr
                            ( req_query_str , getCharset() );
                        //4. req_paramContにput。
                        copyIntoStrParamContext( temp_paramCont, req_paramCont );
                    } //try
                catch ( ParseException pe )
                    { throw new WebletRtException( pe ); }
                catch ( UnsupportedEncodingException uee )
                    { throw new WebletRtException( uee ); }
            }

        // Reached only when both parts parse; a ParseException or UnsupportedEncodingException
        // propagates as WebletRtException and leaves the flag false.
        fg_prepared_req_param = true;

    }




    /** 一度だけ、requested_session_idが無ければ
        新規にセッションを作るよう設定する。*/
    protected void
    prepareSession()
    {

        // Tests without the lock, then decides under it. The flag is written last inside the lock,
        // so the new-session decision is made at most once.
        if ( fg_sesssion_prepared == false )
            {
                synchronized ( this )
                    {
                        // Only null marks a new session; the field's initial empty string does not
                        // count as null.
                        if ( requested_session_id == null )
                            fg_create_new_session = true;
                        fg_sesssion_prepared = true;
                    }
            }

    }



    /**
     * The body stream is built over a DummyInputStream rather than the serverInputStream read in
     * init, and prepareReq_param reads its form body from this stream.
     */
    protected void
    prepareBodyInputStream()
    { bodyFirecatWebletInputStream = new FirecatWebletInputStream
                                    ( new DummyInputStream() ); }



    /**
     * Used as the fallback charset for decoding parameters.
     */
    protected String
    getDefaultCharset(){ return "ISO-8859-1"; }



    //---------------------------------------------------------
    //micro functions
    //---------------------------------------------------------

    public boolean
    isSpecified( String str )
    {

        boolean result = false;
        // The literal text "null" is treated as not specified, the same as null or empty.
        if ( str == null || str.equals("") )
            ;
        else if ( str.equals("null") )
            ;
        else
            result = true;
        return result;

    }



    private void
    copyIntoStrParamContext
    ( StrParamContext src_strParamContext, StrParamContext dest_strParamContext )
    {

        // Assumes getParamKeys and getParamValues return parallel arrays of equal length; each key
        // is paired with the value at the same index.
        String[] param_key_arr = src_strParamContext.getParamKeys();
        String[] param_value_arr = src_strParamContext.getParamValues();
        int param_count = param_key_arr.length;
        for ( int i = 0;  i < param_count;  i++ )
            dest_strParamContext.addParam( param_key_arr[ i ], param_value_arr[ i ] );

    }



    public String
    getPathTranslated()
    { return null; }



    public String
    getRawPathTranslated()
    { return null; }



}
