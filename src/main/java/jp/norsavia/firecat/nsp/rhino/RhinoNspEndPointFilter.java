/*
 * Serves requests for .nsp pages by turning each page into a Java class under the application's
 * work directory and running that class. service maps the request path to a package name and to
 * source and class file paths under work/firecat_work/<host>/. When the page is newer than the
 * generated source, or the class file is missing, doCompile regenerates the source through
 * RhinoNspCompiler and builds it with an external jikes or javac process. The class is then loaded
 * through a URLClassLoader rooted at work/ and given the request as an INspPage. initConfig must
 * run before service, because service reads the context core that initConfig stores. Parse, script
 * and encoding failures become HTML 500 pages, and a missing page becomes a redirect or a 404.
 */
package jp.norsavia.firecat.nsp.rhino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.script.ScriptException;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.nsp.NspConfig;
import jp.norsavia.firecat.nsp.ServerScriptRtException;
import jp.norsavia.firecat.nsp.SrcParseRtException;
import jp.norsavia.firecat.nsp.ecmascript.AEcmaScriptException;
import jp.norsavia.firecat.nsp.ecmascript.AJsException;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.GenUtils;
import jp.norsavia.weppli.HaltRequestRtException;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletRtException;
import jp.norsavia.weppli.nsp.INspPage;

/**
 * Acts as the last filter: handleFilter answers the request itself and never hands it on to the
 * chain it receives.
 */
public class RhinoNspEndPointFilter implements IEndPointFilter {


    /**
     * Assigned only in initConfig; service and doCompile dereference it without a null check, so
     * initConfig is a precondition for both.
     */
    private WeppliContextCore weppliContextCore = null;

    /**
     * Matched case-insensitively in doCompile against "jikes" and "javac"; any other value is
     * rejected only when a compile actually runs, by throwing WebletRtException.
     */
    private String src_compiler = "jikes";

    /**
     * <pre>
     * 
     * コンストラクタ。
     * 
     * </pre>
     */
    public RhinoNspEndPointFilter(){
    }



    public void initConfig(IFilterConfig iFilterConfig){

        // The cast requires the filter config's context to be a WeppliContextCore; any other
        // context type throws ClassCastException here.
        this.weppliContextCore = (WeppliContextCore)iFilterConfig.getContext();

        // ソースコンパイラ : [javac]もしくは[jikes]
        String temp_src_compiler = iFilterConfig.getInitAttr("src_compiler");
        // Only an absent attribute keeps the "jikes" default; any present value replaces it, even
        // an empty one.
        if(temp_src_compiler != null){
            this.src_compiler = temp_src_compiler;
        }

    }



    /**
     * <pre>
     * 
     * リクエストされた URI がディレクトリではなく .nsp ファイルであるかを判定し、
     * 該当する場合は実行対象の存在有無を設定する。
     * 
     * </pre>
     *
     * @param reqWebUri
     * @return .nsp ファイルへのリクエストの場合 true
     */
    public boolean processRequestUri( WebUri reqWebUri ) {

        // ディレクトリなんかじゃなくてファイルである
        boolean fg_uri_matches_exists = false;

        // Both conditions must hold, and the suffix test is case-sensitive, so "foo.NSP" or a
        // directory named "x.nsp" is not claimed by this filter.
        if( !reqWebUri.getFg_is_directory() && reqWebUri.getActual_obj_name().endsWith(".nsp") ){

            fg_uri_matches_exists = true;
            // The URI is claimed even when the file is missing; only the execution-target flag
            // records existence, and service later answers such a request with the 404 path.
            reqWebUri.setFg_execution_target_exists( reqWebUri.getFg_path_really_exists() );

        }

        return fg_uri_matches_exists;

    }



    public void handleFilter(
        IHttpWebletRequest iHttpWebletRequest,
        IHttpWebletResponse iHttpWebletResponse,
        IFilterChain chain
    ) {

        // The chain argument is dropped, so no later filter runs for a request routed here.
        service(iHttpWebletRequest, iHttpWebletResponse);
    }



    public void service(
        IHttpWebletRequest iHttpWebletRequest,
        IHttpWebletResponse iHttpWebletResponse
    ) {

        String content_type = weppliContextCore.getDefaultNspContentType();

        // A default type equal to this exact literal (ignoring case) leaves the response's content
        // type and the request charset untouched; the same literal is set later for the plain 404
        // page.
        if( !content_type.equalsIgnoreCase( "text/html; charset=ISO-8859-1" )  ){

            // ContentType を設定する。
            iHttpWebletResponse.setContentType( weppliContextCore.getDefaultNspContentType() );

            // The request charset is copied from the response only after setContentType, so it
            // picks up the charset the content type just gave the response, e.g. UTF-8 for
            // "text/html; charset=UTF-8".
            if( content_type.toLowerCase().indexOf( "charset" ) != -1 ){

                // ContentType に指定されたキャラセットを Request にも指定する。
                iHttpWebletRequest.setCharset( iHttpWebletResponse.getCharset() );

            }

        }


        // Example: app home "/app" gives work_dir_root_path "/app/work/" and work_dir_path
        // "/app/work/firecat_work/"; the slash check stops "/app/" from becoming "/app//work/".
        String work_dir_path = FileManager.me.getAppHomePathStr();
        if( !work_dir_path.endsWith( "/" ) ){
            work_dir_path += "/";
        }
        String work_dir_root_path = work_dir_path + "work/";          // work
        work_dir_path += "work/" + "firecat_work/";         // work/firecat_work

        // Lower-cased once and used both as a directory under firecat_work and as a package
        // segment, so the two stay in step.
        String hostname_in_package_name_format = this.weppliContextCore.getHostname_in_package_name_format().toLowerCase();


        String nsp_path = null;
        String weppli_context_path = null;

        // 再リクエストされた場合は、ここに再リクエストされた情報がセットされてリクエストされるニャ
        boolean fg_is_adjusted_request = false;

        // The match is exact and case-sensitive; any value except "true" makes the page path and
        // the context path come from the request itself rather than from the ADJUSTED_* CGI
        // variables.
        String fg_is_adjusted_request_str = iHttpWebletRequest.getCgiVar( "ADJUSTED_REQUEST" );
        if( fg_is_adjusted_request_str != null && fg_is_adjusted_request_str.equals( "true" ) ){
            fg_is_adjusted_request = true;
        }
        if( fg_is_adjusted_request ){
            nsp_path = iHttpWebletRequest.getCgiVar( "ADJUSTED_WEBLET_FULL_PATH" );
        }else{
            nsp_path = iHttpWebletRequest.getWebletFullPath();
        }
        if( fg_is_adjusted_request ){
            weppli_context_path = iHttpWebletRequest.getCgiVar( "ADJUSTED_WEPPLI_CONTEXT_PATH" );
        }else{
            weppli_context_path = iHttpWebletRequest.getWeppliContextPath();
        }

        // 例：/boo/foo.nsp
        int index_of_last_slash = nsp_path.lastIndexOf( '/' );

        // 例：foo.nsp
        String nsp_name = nsp_path.substring( index_of_last_slash + 1 );

        // 例：/boo/
        String nsp_dir_relative_path = nsp_path.substring( 0, index_of_last_slash + 1 );

        // 例：/boo/ --> .boo.
        String nsp_dir_relative_path_in_package_name_format = nsp_dir_relative_path.replace( '/', '.' );

        // .nsp を _nsp に変更する。
        String nsp_weblet_name = nsp_name.replace( '.', '_' );

        // Example: directory "/boo/" becomes ".boo.", its trailing dot is cut, and the package is
        // "firecat_work.<host>.boo"; a page at the root gives ".", so the package stays
        // "firecat_work.<host>".
        String src_package_name = "firecat_work." + hostname_in_package_name_format;
        if( !nsp_dir_relative_path_in_package_name_format.equals( "." ) ){
            src_package_name += nsp_dir_relative_path_in_package_name_format.substring(
                0,
                nsp_dir_relative_path_in_package_name_format.length() - 1
            );
        }

        // 例：work/firecat_work/<hostname>/boo/
        String nsp_work_dir_path = work_dir_path + hostname_in_package_name_format + nsp_dir_relative_path;

        // 例：work/firecat_work/<hostname>/boo/foo_nsp.java
        String nsp_work_dir_full_src_path = nsp_work_dir_path + nsp_weblet_name + ".java";

        // 例：work/firecat_work/<hostname>/boo/foo_nsp.class
        String nsp_work_dir_full_class_path = nsp_work_dir_path + nsp_weblet_name + ".class";




        // The debug lines below only trace the derived names and paths; nothing reads their
        // output.
        AppLogger.out.printlnDebug( "work_dir_path: " + work_dir_path );

        AppLogger.out.printlnDebug( "hostname_in_package_name_format: " + hostname_in_package_name_format );

        AppLogger.out.printlnDebug( "nsp_path: " + nsp_path );

        AppLogger.out.printlnDebug( "nsp_name: " + nsp_name );

        AppLogger.out.printlnDebug( "nsp_dir_relative_path: " + nsp_dir_relative_path );
        AppLogger.out.printlnDebug();


        AppLogger.out.printlnDebug( "src_package_name: " + src_package_name );

        AppLogger.out.printlnDebug( "nsp_weblet_name: " + nsp_weblet_name );

        AppLogger.out.printlnDebug( "nsp_work_dir_path: " + nsp_work_dir_path );
        AppLogger.out.printlnDebug();


        AppLogger.out.printlnDebug( "nsp_work_dir_full_src_path: " + nsp_work_dir_full_src_path );

        AppLogger.out.printlnDebug( "nsp_work_dir_full_class_path: " + nsp_work_dir_full_class_path );


        // Cuts the context prefix from the page path, e.g. "/ctx/boo/foo.nsp" with context "/ctx"
        // gives "/boo/foo.nsp"; the slash is added back when the context path itself ends in one.
        String nsp_context_relative_path = nsp_path.substring( weppli_context_path.length() );
        if( !GenUtils.strStartsWith( nsp_context_relative_path, "/" ) ){
            nsp_context_relative_path = '/' + nsp_context_relative_path;
        }

        // NSP ページの場所を指し示すための URL インスタンス.
        URL nspUrl = weppliContextCore.getResourceUrl( nsp_context_relative_path );

        // Starts empty and is set only once the page URL resolves; every error handler receives it
        // as the page to read a line fragment from.
        String nsp_virtual_path = "";

        try {

            // fg_file_found decides between running the page and the not-found answer, while
            // fg_do_compile decides only whether to regenerate first.
            boolean fg_file_found = false;
            boolean fg_do_compile = false;

            File nspWorkClassPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_class_path);

            // Canonical paths are compared, so a page path whose ".." segments would put the
            // generated source outside work/firecat_work is handled as not found and never
            // compiled.
            if( nspUrl != null && isInsideDir( work_dir_path, nsp_work_dir_full_src_path ) ){

                nsp_virtual_path = nspUrl.getPath();

                File nspPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_virtual_path);

                if( nspPath.isFile() ){

                    File nspWorkSrcPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_src_path);

                    // Outcomes: no generated source means compile; a page older than its source
                    // compiles only when the class file is missing; a page as new as or newer than
                    // the source always compiles, equal timestamps included.
                    if( nspWorkSrcPath.exists() ){

                        // リソースのタイム・スタンプがワークのタイム・スタンプよりも新しい場合は、コンパイルする。
                        if( nspPath.lastModified() < nspWorkSrcPath.lastModified() ){
                            // リソースのタイムスタンプがワークのタイムスタンプより古い場合は、ワークのclassがなければコンパイルする。
                            if( !nspWorkClassPath.exists() ){
                                fg_do_compile = true;
                            }
                        }else{
                            fg_do_compile = true;
                        }

                    }else{

                        fg_do_compile = true;

                    }

                    fg_file_found = true;

                }else{

                    fg_file_found = false;

                }

            }

            if( fg_do_compile ){

                // The last argument is always false on this path; the other values are the names
                // and paths derived above, so the source is written where the timestamp checks
                // look.
                doCompile(
                    nsp_virtual_path,
                    nsp_weblet_name,
                    work_dir_path,
                    hostname_in_package_name_format,
                    nsp_dir_relative_path,
                    src_package_name,
                    nsp_work_dir_full_src_path,
                    false
                );

            }



            if( fg_file_found ){

                // work ディレクトリをクラスパスとして、生成されたページクラスをロードする。
                String load_class_name = src_package_name + '.' + nsp_weblet_name;

                // The class path root is work/, not work/firecat_work/, because the package name
                // itself starts with "firecat_work.".
                URL[] url_arr = new URL[ 1 ];

                URI tempUri = FileManager.me.createUriObj(work_dir_root_path);
                url_arr[ 0 ] = new URL( "file", "", tempUri.toString() );

                // A new loader is built on every request with the context's loader as parent, so
                // classes the parent does not supply are read from the work directory again each
                // time.
                URLClassLoader urlClassLoader = new URLClassLoader( url_arr, weppliContextCore.getClassLoader() );

                // The generated class needs a public no-argument constructor and must implement
                // INspPage; a failure here is wrapped by the final catch into WebletRtException.
                INspPage iNspPage = (INspPage)urlClassLoader.loadClass( load_class_name ).newInstance();

                // Config and tag manager are set before handleRequest, which is the order the page
                // object receives them in.
                iNspPage.initConfig( new NspConfig( weppliContextCore.getProxy(), nsp_name ) );
                iNspPage.setPageTagManager( weppliContextCore.getWeppliContextTagManager() );
                iNspPage.handleRequest( iHttpWebletRequest, iHttpWebletResponse );

            }else{

                // isSpecified counts null, "" and the text "null" as not set, so any of those
                // falls through to the plain 404.
                String error_404_redirect_url = weppliContextCore.getInitAttr( "firecat_error_404_redirect_url" );

                if( isSpecified( error_404_redirect_url ) ){

                    iHttpWebletResponse.sendRedirect( error_404_redirect_url );

                }else{

                    iHttpWebletResponse.setContentType( "text/html; charset=ISO-8859-1" );
                    iHttpWebletResponse.sendError( 404, "File not found." );

                }

            }


        }catch( WebletRtException wre ){

            // Only a root cause of UnsupportedEncodingException produces a response here. Any
            // other WebletRtException is thrown on.
            Throwable throwable = wre.getRootCause();

            if( throwable instanceof UnsupportedEncodingException ){
                handleUnsupportedEncodingException(
                    (UnsupportedEncodingException)throwable,
                    iHttpWebletRequest,
                    iHttpWebletResponse,
                    nsp_virtual_path
                );
            }else{
                throw wre;
            }

        }catch( SrcParseRtException spre ){

            handleSrcParseRtException(spre, iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);

        }catch( ServerScriptRtException ssre ){

            Throwable throwable = ssre.getRootCause();

            // Three cause types are reduced to one AEcmaScriptException: taken directly, unwrapped
            // from an AJsException, or wrapped from a JDK ScriptException; any other cause
            // rethrows the original exception.
            AEcmaScriptException ese = null;
            if( throwable instanceof AEcmaScriptException ){
                ese = (AEcmaScriptException)throwable;
            }else if( throwable instanceof AJsException ){
                ese = ((AJsException)throwable).getOriginatingEcmaScriptException();
            }else if( throwable instanceof ScriptException ){
                ese = new JdkJsEcmaScriptException( (ScriptException)throwable );
            }

            if( ese == null ){
                throw ssre;
            }

            Throwable originatingThrowable = ese.getOriginatingException();

            // A HaltRequestRtException behind the script error is a halted request: no error page
            // is sent and service returns normally.
            if( !(originatingThrowable instanceof HaltRequestRtException) ){

                // An encoding failure nested inside the script's own WebletRtException gets the
                // encoding page; every other origin gets the script error page built from the
                // generated source.
                if( originatingThrowable instanceof WebletRtException ){

                    Throwable deepThrowable = ((WebletRtException)originatingThrowable).getRootCause();

                    if( deepThrowable instanceof UnsupportedEncodingException ){

                        handleUnsupportedEncodingException(
                            (UnsupportedEncodingException)deepThrowable,
                            iHttpWebletRequest,
                            iHttpWebletResponse,
                            nsp_virtual_path
                        );

                    }else{

                        handleEcmaScriptException(
                           ese,
                           iHttpWebletRequest,
                           iHttpWebletResponse,
                           nsp_virtual_path,
                           nsp_work_dir_full_src_path
                        );

                    }

                }else{

                        handleEcmaScriptException(
                           ese,
                           iHttpWebletRequest,
                           iHttpWebletResponse,
                           nsp_virtual_path,
                           nsp_work_dir_full_src_path
                        );


                }

            }

        }catch( Exception e ){
            // Everything else, such as class loading failures or the IOException from a failed
            // compile, reaches the caller as WebletRtException.
            throw new WebletRtException( e );
        }

    }



    private void handleUnsupportedEncodingException(
        UnsupportedEncodingException uee,
        IHttpWebletRequest iHttpWebletRequest,
        IHttpWebletResponse iHttpWebletResponse,
        String nsp_virtual_path
    ){

        // The message from the exception is HTML-escaped because the text becomes the body of the
        // 500 page.
        String exception_msg = "<h2>Server Script Encoding Exception:</h2><hr />";

        exception_msg += "Bad Encoding: " + GenUtils.escapeHtml( uee.getMessage() ) + "<br />";


        iHttpWebletResponse.sendError( 500, exception_msg );


    }



    private void handleSrcParseRtException(
        SrcParseRtException spre,
        IHttpWebletRequest iHttpWebletRequest,
        IHttpWebletResponse iHttpWebletResponse,
        String nsp_virtual_path
    ){

        String exception_msg = "<h2>Server Script Parse Exception:</h2><hr />";

        // The source name and message are escaped; line and column are ints, so they go in as they
        // are.
        exception_msg += "From file: " + GenUtils.escapeHtml( spre.getSrc_name() ) + "<br />";
        exception_msg += "Around line number: " + spre.getSrc_line() + "<br />";
        exception_msg += "Near char number: " + spre.getSrc_col() + "<br />";
        exception_msg += "Exception Msg: " + GenUtils.escapeHtml( spre.getSimpleMessage() ) + "<br />";

        // Adds up to 32 characters of the page line at the reported position, read in the response
        // charset; any failure drops only the fragment and the 500 page is still sent.
        try{

            String line_frag = readLineFragment(
                nsp_virtual_path, spre.getSrc_line(), spre.getSrc_col(), 32, iHttpWebletResponse.getCharset()
            );

            exception_msg += "<hr />Line Fragment:<br />" + GenUtils.escapeHtml( line_frag );

        }catch( Exception e ){}


        iHttpWebletResponse.sendError( 500, exception_msg );


    }



    /**
     * Maps a script error back to the page by reading the generated Java source: after a line
     * holding " // SERVER_SCRIPT_START_MARKER", script line N is the Nth following line, whose
     * trailing comment carries ln=[...], char=[...] and file=[...] for the page position.
     */
    private void handleEcmaScriptException(
        AEcmaScriptException ese,
        IHttpWebletRequest iHttpWebletRequest,
        IHttpWebletResponse iHttpWebletResponse,
        String nsp_virtual_path,
        String nsp_work_dir_full_src_path
    ){

        String exception_msg = "<h2>Server Script Exception:</h2><hr />";

        int exception_line_number = ese.getLineNumber();

        String server_script_start_marker = " // SERVER_SCRIPT_START_MARKER";
        String debug_info_start_marker = " // ln=[";

        String line_number_start_marker = "ln=[";
        String line_number_end_marker = "]";
        String char_number_start_marker = "char=[";
        String char_number_end_marker = "]";
        String file_name_start_marker = "file=[";
        String file_name_end_marker = "]";

        try{

            LineNumberReader nsp_work_dir_full_src_pathFileReader = new LineNumberReader( new FileReader( nsp_work_dir_full_src_path ));

            String curr_line_str = null;
            boolean fg_error_line_found = false;

            // Reading continues while lines remain; each marker line found starts the lookup
            // again.
            while(
                !fg_error_line_found
                && (curr_line_str = nsp_work_dir_full_src_pathFileReader.readLine()) != null
            ){

                if( curr_line_str.indexOf( server_script_start_marker ) != -1 ){
                    // マーカー行からスクリプトの行番号分だけ読み進め、その行のデバッグ情報を取り出す。

                    if( exception_line_number != -1 ){
                        for( int i = 0; i < exception_line_number; i++ ){curr_line_str = nsp_work_dir_full_src_pathFileReader.readLine();}
                    }else{

                        AppLogger.out.printlnDebug( "exception_line_number: " + exception_line_number );
                        AppLogger.out.printlnDebug( "ecmaScriptException message: " + ese.getMessage() );
                        AppLogger.out.printDebug( ese );

                    }

                    AppLogger.out.printlnDebug( "curr_line_str: " + curr_line_str );

                    // lastIndexOf picks the final " // ln=[" on the line, so the same text inside
                    // the script code before the debug comment is passed over; if none is found,
                    // substring(-1) throws and the catch below handles it.
                    int debug_info_start_index = curr_line_str.lastIndexOf( debug_info_start_marker );
                    String debug_info_str = curr_line_str.substring( debug_info_start_index );

                    // Each value runs from just after its opening marker to the next "]"; e.g. "
                    // // ln=[12] char=[5] file=[/boo/foo.nsp]" yields "12", "5" and
                    // "/boo/foo.nsp".
                    int line_number_start_index = debug_info_str.indexOf( line_number_start_marker ) + line_number_start_marker.length();
                    int line_number_end_index = debug_info_str.indexOf( line_number_end_marker, line_number_start_index );
                    String line_number_str = debug_info_str.substring( line_number_start_index, line_number_end_index );

                    int char_number_start_index = debug_info_str.indexOf( char_number_start_marker ) + char_number_start_marker.length();
                    int char_number_end_index = debug_info_str.indexOf( char_number_end_marker, char_number_start_index );
                    String char_number_str = debug_info_str.substring( char_number_start_index, char_number_end_index );

                    int file_name_start_index = debug_info_str.indexOf( file_name_start_marker ) + file_name_start_marker.length();
                    int file_name_end_index = debug_info_str.indexOf( file_name_end_marker, file_name_start_index );
                    String file_name_str = debug_info_str.substring( file_name_start_index, file_name_end_index );

                    exception_msg += "From file: " + GenUtils.escapeHtml( file_name_str ) + "<br />";
                    exception_msg += "Around line number: " + line_number_str + "<br />";
                    exception_msg += "Near char number: " + char_number_str + "<br />";

                    Throwable originatingThrowable = ese.getOriginatingException();

                    // A Java exception behind the script error is reported with its own class and
                    // message; without one, a fixed class label and the script's simple message
                    // are used.
                    if( originatingThrowable != null ){

                        exception_msg += "Exception Class: " + GenUtils.escapeHtml( originatingThrowable.toString() ) + "<br />";
                        exception_msg += "<hr />Exception Msg: " + GenUtils.escapeHtml( originatingThrowable.getMessage() ) + "<br />";

                        AppLogger.out.printDebug( originatingThrowable );

                    }else{

                        exception_msg += "Exception Class: FESI.Exceptions.EcmaScriptException<br />";
                        exception_msg += "<hr />Exception Msg: " + GenUtils.escapeHtml( ese.getSimpleMessage() ) + "<br />";

                        AppLogger.out.printDebug( ese );

                    }

                    try{

                        // The fragment uses the page position decoded from the debug comment, not
                        // the script line number; a non-numeric value throws
                        // NumberFormatException, which only drops the fragment.
                        String line_frag = readLineFragment(
                            nsp_virtual_path, Integer.parseInt( line_number_str ), Integer.parseInt( char_number_str ), 32, iHttpWebletResponse.getCharset()
                        );

                        exception_msg += "<hr />Line Fragment:<br />" + GenUtils.escapeHtml( line_frag );

                    }catch( Exception e ){}

                }

            }

        }catch( FileNotFoundException fnfe ){
            throw new WebletRtException( fnfe );
        }catch( IOException ioe ){
            throw new WebletRtException( ioe );
        }catch( IndexOutOfBoundsException ioobe ){

            AppLogger.out.printlnDebug( "exception_line_number: " + exception_line_number );
            AppLogger.out.printlnDebug( "ecmaScriptException message: " + ese.getMessage() );
            AppLogger.out.printDebug( ese );

        }


        // Reached unless the generated source could not be opened or read, in which case the error
        // is rethrown instead of answered.
        iHttpWebletResponse.sendError( 500, exception_msg );


    }



    /**
     * Returns up to char_limit characters of the line_number-th line (1-based) from char_number
     * (1-based), or the rest of the line when char_limit is -1; null when the file has fewer lines
     * or line_number is below 1.
     */
    private String readLineFragment(
        String file_src,
        int line_number,
        int char_number,
        int char_limit,
        String src_encoding_charset
    ){

        String ret_str = null;

        try {

            FileInputStream fileInputStream = new FileInputStream( FileManager.me.createFileObjWithRawPathUsingUri(file_src) );
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // leaves here wrapped as WebletRtException.
            InputStreamReader inputStreamReader = new InputStreamReader( fileInputStream, src_encoding_charset );

            LineNumberReader src_FileReader = new LineNumberReader( inputStreamReader );

            String curr_line_str = null;

            for( int i = 0; i < line_number; ++i ){

                curr_line_str = src_FileReader.readLine();
                if( curr_line_str == null ){ break; }

            }

            if( curr_line_str != null ){

                // Example: char 5, limit 32, a 20-character line: start index 4, end 36 passes the
                // length, so the 16 characters from index 4 onward are returned.
                int read_start_index = char_number - 1;

                if( char_limit != -1 ){

                    int read_end_index = read_start_index + char_limit;

                    if( read_end_index <= curr_line_str.length() ){

                        // A start index past the line's end throws
                        // StringIndexOutOfBoundsException; both callers catch it and drop the
                        // fragment.
                        ret_str = curr_line_str.substring( read_start_index, read_end_index );

                    }else{

                        ret_str = curr_line_str.substring( read_start_index );

                    }

                }else{

                    ret_str = curr_line_str.substring( read_start_index );

                }

            }

            return ret_str;

        } catch (FileNotFoundException fnfe) {
            throw new WebletRtException(fnfe);
        } catch (IOException ioe) {
            throw new WebletRtException(ioe);
        }

    }



    /**
     * コンパイル処理を行う。
     */
    private void doCompile(
        String nsp_virtual_path,
        String nsp_weblet_name,
        String work_dir_path,
        String hostname_in_package_name_format,
        String nsp_dir_relative_path,
        String src_package_name,
        String nsp_work_dir_full_src_path,
        boolean fg_do_compile_script
    ) throws InterruptedException, IOException {

        // コンテキストディレクトリの実パス
        String context_dir_unresolved_real_path = weppliContextCore.getUnresolvedRealPath("/");

        // The compile class path is assembled from the running JVM's own class path, its rt.jar,
        // and every jar under <app home>/sys/lib/WEPPLI_SHARE/.
        String motor_class_path = System.getProperty( "java.class.path" );
        String rt_class_path = System.getProperty( "java.home" ) + "/lib/rt.jar";

        String weppli_share_class_path = null;

        String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
        if( !weppli_share_lib_dir_path.endsWith( "/" ) ){
            weppli_share_lib_dir_path += "/";
        }
        weppli_share_lib_dir_path += "sys/lib/" + "WEPPLI_SHARE/";

        String[] weppli_share_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir( null, weppli_share_lib_dir_path, true );
        int weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length;

        // The jars are joined with ':' in the order the repository factory returns them.
        for( int i=0; i<weppli_share_repository_lib_repository_count; i++ ){
            if( i == 0 ){
                weppli_share_class_path = weppli_share_repository_lib_path_arr[ i ];
            }else{
                weppli_share_class_path += ":" + weppli_share_repository_lib_path_arr[ i ];
            }
        }


        // Runs before the external compiler, which is then handed nsp_work_dir_full_src_path as
        // its only source file.
        RhinoNspCompiler.compile(
            context_dir_unresolved_real_path,
            nsp_virtual_path,
            nsp_weblet_name,
            work_dir_path,
            hostname_in_package_name_format,
            nsp_dir_relative_path,
            src_package_name,
            fg_do_compile_script
        );

        String[] compilation_classpath_arr;

        String compilation_cmd = "";
        // jikes gets rt.jar explicitly on its class path; the javac branch uses the compiler under
        // the jdk.home system property and leaves the command layout to FileManager.
        if( src_compiler.equalsIgnoreCase( "jikes" ) ){

            compilation_cmd =
                "jikes +E -classpath "
                + rt_class_path + ":"
                + motor_class_path
                + ":" + weppli_share_class_path + " "
                + nsp_work_dir_full_src_path;

        }else if( src_compiler.equalsIgnoreCase( "javac" ) ){

            compilation_classpath_arr = new String[] {
                motor_class_path,
                weppli_share_class_path
            };

            compilation_cmd =
                  FileManager.me.getJavacCompilationCmd(
                      System.getProperty( "jdk.home" ) + "/bin/javac", compilation_classpath_arr, nsp_work_dir_full_src_path
                  );

        }else{
            throw new WebletRtException( "Unknow src compiler: " + this.src_compiler );
        }

        AppLogger.out.printlnDebug( "compilation_cmd: " + compilation_cmd );

        // The command string is split on whitespace, so each path placed in it must be free of
        // spaces to stay one argument; stderr is merged into stdout.
        Process compilationProcess = new ProcessBuilder( compilation_cmd.trim().split( "\\s+" ) ).redirectErrorStream( true ).start();
        // All output is read before waiting, so a full output pipe cannot stall the compiler, and
        // the text is kept for the failure message.
        String compiler_output = new String( compilationProcess.getInputStream().readAllBytes() );
        // Waits so the class file is written before the caller loads it. A failed compile drops
        // the generated source, so the next request compiles the page again.
        if( compilationProcess.waitFor() != 0 ){
            FileManager.me.createFileObjWithRawPathUsingUri( nsp_work_dir_full_src_path ).delete();
            throw new IOException( "Compilation failed: " + compiler_output );
        }

    }



    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    public void destroy(){
    }



    /**
     * Both paths are canonicalised first, resolving ".." and links; the added separator stops
     * "/a/work2/x" from counting as inside "/a/work".
     */
    private boolean isInsideDir( String base_path, String target_path ) throws IOException {

        String base = FileManager.me.createFileObjWithRawPathUsingUri( base_path ).getCanonicalPath();
        String target = FileManager.me.createFileObjWithRawPathUsingUri( target_path ).getCanonicalPath();

        return target.equals( base ) || target.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );

    }



    /**
     * The literal "null" counts as unset alongside null and the empty string, so an init attribute
     * holding that text is ignored.
     */
    public boolean isSpecified( String str ){

        boolean result = false;

        if(
            str != null
            && !str.equals( "" )
            && !str.equals( "null" )
        ){
            result = true;
        }

        return result;

    }


}
