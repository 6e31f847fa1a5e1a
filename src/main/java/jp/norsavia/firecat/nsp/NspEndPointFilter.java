package jp.norsavia.firecat.nsp;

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

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.logger.AppLogger;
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
 * <p>
 * End point filter that lets a WeppliContext process NSP pages. Each page is
 * translated to a Java source file in the work directory, compiled when
 * needed, loaded and then executed.
 * </p>
 */
public class NspEndPointFilter implements IEndPointFilter {

	private WeppliContextCore weppliContextCore = null;

	// determines which java compiler to use (default is "jikes")
	// may be changed by the "src_compiler" init attribute.
	private String src_compiler = "jikes";

	@Override
	public void initConfig(IFilterConfig iFilterConfig) {
		// The context from the config is assumed to be a WeppliContextCore. Every path in
		// service() relies on it.
		this.weppliContextCore = (WeppliContextCore) iFilterConfig.getContext();

		String temp_src_compiler = iFilterConfig.getInitAttr("src_compiler");
		// if a "src_compiler" init attribute is defined use it instead.
		if (temp_src_compiler != null) {
			this.src_compiler = temp_src_compiler;
		}
	}

	@Override
	public boolean processRequestUri(WebUri reqWebUri) {

		// initially assume the uri does not match.
		boolean fg_uri_matches_exists = false;

		// only a uri that does not point to a directory can match.
		if (!reqWebUri.getFg_is_directory()) {

			// only a uri ending in ".nsp" matches.
			if (reqWebUri.getActual_obj_name().endsWith(".nsp")) {
				// A non-directory ".nsp" URI is claimed by this filter even when the file does not
				// exist. Existence is recorded separately.
				fg_uri_matches_exists = true;
				// the execution target exists if the path really exists.
				reqWebUri.setFg_execution_target_exists(reqWebUri.getFg_path_really_exists());
			}

		}

		return fg_uri_matches_exists;
	}

	// delegates the filter call to service().
	@Override
	public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
			IFilterChain chain) {
		this.service(iHttpWebletRequest, iHttpWebletResponse);
	}

	@Override
	public void service(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {

		/**
		 * The content type is only set when a content type other than the default
		 * "text/html; charset=ISO-8859-1" is configured. If it contains a charset,
		 * the request charset is set to the response charset as well.
		 */
		String content_type = weppliContextCore.getDefaultNspContentType();

		// If the user has *not* set a contentType then do *not* change anything.
		if (!content_type.equalsIgnoreCase("text/html; charset=ISO-8859-1")) {
			iHttpWebletResponse.setContentType(this.weppliContextCore.getDefaultNspContentType());
			// A charset in the configured type is copied to the request, so request data is
			// decoded with the same charset as the response.
			if (content_type.toLowerCase().indexOf("charset") != -1) {
				iHttpWebletRequest.setCharset(iHttpWebletResponse.getCharset());
			}
		}

		// ------------------------------
		// START: create path vars
		// ------------------------------
		String work_dir_path = FileManager.me.getAppHomePathStr();
		// A trailing slash is ensured so the "work/" segments below join correctly.
		if (!work_dir_path.endsWith("/")) {
			work_dir_path = work_dir_path + "/";
		}
		// work_dir_root_path is the class loader root. work_dir_path is the parent of per-host
		// source trees.
		String work_dir_root_path = work_dir_path + "work/";
		work_dir_path = work_dir_path + "work/" + "firecat_work/";

		String hostname_in_package_name_format = weppliContextCore.getHostname_in_package_name_format().toLowerCase();

		// package name of the generated java source
		String src_package_name = "firecat_work." + hostname_in_package_name_format;

		String nsp_weblet_name;
		String nsp_path;
		String nsp_name;
		String nsp_dir_relative_path;
		String nsp_dir_relative_path_in_package_name_format;
		String nsp_work_dir_path;
		String nsp_work_dir_full_src_path;
		String nsp_work_dir_full_class_path;

		boolean fg_is_adjusted_request = false;
		String weppli_context_path = null;
		String fg_is_adjusted_request_str;

		// ------------------------------
		// START: path mapping section
		// ------------------------------

		// an adjusted request carries its paths in CGI variables.
		fg_is_adjusted_request_str = iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST");
		// Only the exact string "true" marks an adjusted request. Any other value keeps the normal
		// request paths.
		if (fg_is_adjusted_request_str != null) {
			if (fg_is_adjusted_request_str.equals("true")) {
				fg_is_adjusted_request = true;
			}
		}

		if (fg_is_adjusted_request) {
			nsp_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
		} else {
			nsp_path = iHttpWebletRequest.getWebletFullPath();
		}

		if (fg_is_adjusted_request) {
			weppli_context_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
		} else {
			weppli_context_path = iHttpWebletRequest.getWeppliContextPath();
		}

		// Everything after the last slash is the page file name. Everything up to and including it
		// is the directory.
		int index_of_last_slash = nsp_path.lastIndexOf('/');

		nsp_name = nsp_path.substring(index_of_last_slash + 1);
		nsp_dir_relative_path = nsp_path.substring(0, index_of_last_slash + 1);
		nsp_dir_relative_path_in_package_name_format = nsp_dir_relative_path.replace('/', '.');
		// the weblet name is the nsp name with dots replaced by underscores,
		// so that it can be used as a java class name.
		nsp_weblet_name = nsp_name.replace('.', '_');

		// Example: nsp_path "/app/sub/page.nsp" gives nsp_name "page.nsp", directory "/app/sub/"
		// and package form ".app.sub.". Dropping the trailing dot gives
		// "firecat_work.<host>.app.sub", and the weblet name is "page_nsp". For "/page.nsp" the
		// package form is just "." and nothing is appended.
		if (!nsp_dir_relative_path_in_package_name_format.equals(".")) {
			// append the directory path in package format, without the trailing dot.
			src_package_name = src_package_name
					+ nsp_dir_relative_path_in_package_name_format.substring(0, nsp_dir_relative_path_in_package_name_format.length() - 1);
		}

		// The work path mirrors the package name: work/firecat_work/<host>/<dir>/<weblet>.java and
		// .class sit side by side.
		nsp_work_dir_path = work_dir_path + hostname_in_package_name_format + nsp_dir_relative_path;
		nsp_work_dir_full_src_path = nsp_work_dir_path + nsp_weblet_name + ".java";
		nsp_work_dir_full_class_path = nsp_work_dir_path + nsp_weblet_name + ".class";

		// ------------------------------
		// END: path mapping section
		// ------------------------------

		AppLogger.out.printlnDebug("work_dir_path: " + work_dir_path);
		AppLogger.out.printlnDebug("hostname_in_package_name_format: " + hostname_in_package_name_format);
		AppLogger.out.printlnDebug("nsp_path: " + nsp_path);
		AppLogger.out.printlnDebug("nsp_name: " + nsp_name);
		AppLogger.out.printlnDebug("nsp_dir_relative_path: " + nsp_dir_relative_path);
		AppLogger.out.printlnDebug();

		AppLogger.out.printlnDebug("src_package_name: " + src_package_name);
		AppLogger.out.printlnDebug("nsp_weblet_name: " + nsp_weblet_name);
		AppLogger.out.printlnDebug("nsp_work_dir_path: " + nsp_work_dir_path);
		AppLogger.out.printlnDebug();

		AppLogger.out.printlnDebug("nsp_work_dir_full_src_path: " + nsp_work_dir_full_src_path);
		AppLogger.out.printlnDebug("nsp_work_dir_full_class_path: " + nsp_work_dir_full_class_path);
		// ------------------------------
		// END: creating some path vars
		// ------------------------------

		// ------------------------------
		// START: figure out whether or not we need to re-compile this
		// ------------------------------
		String nsp_context_relative_path = nsp_path.substring(weppli_context_path.length());
		// Example: nsp_path "/ctx/a/b.nsp" with context path "/ctx" gives "/a/b.nsp". With context
		// path "/ctx/" the result "a/b.nsp" gets its leading slash back here.
		if (!GenUtils.strStartsWith(nsp_context_relative_path, "/")) {
			nsp_context_relative_path = '/' + nsp_context_relative_path;
		}
		URL nspUrl = weppliContextCore.getResourceUrl(nsp_context_relative_path);

		String nsp_virtual_path = "";
		try {
			boolean fg_file_found = false;
			boolean fg_do_compile = false;

			// a File representing the target class file.
			File nspWorkClassPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_class_path);

			// A null URL leaves fg_file_found false, so the request ends in the 404 handling
			// below.
			if (nspUrl != null) {
				nsp_virtual_path = nspUrl.getPath();
				File nspPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_virtual_path);
				if (nspPath.isFile()) {
					// If the nspWorkSrcPath exists and is newer than the nsp file,
					// only compile when the class file is missing; otherwise regenerate.
					File nspWorkSrcPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_src_path);
					// The source is regenerated when it is missing or not strictly newer than the
					// NSP file, so equal timestamps also regenerate. With a fresh source,
					// compilation runs only when the class file is absent.
					if (nspWorkSrcPath.exists() && nspPath.lastModified() < nspWorkSrcPath.lastModified()) {
						if (!nspWorkClassPath.exists()) {
							fg_do_compile = true;
						}
					} else {
						fg_do_compile = true;
					}
					fg_file_found = true;
				} else {
					fg_file_found = false;
				}
			}

			// ------------------------------
			// START: compile if necessary
			// ------------------------------
			if (fg_do_compile) {
				String context_dir_unresolved_real_path = weppliContextCore.getUnresolvedRealPath("/");
				String motor_class_path = System.getProperty("java.class.path");

				String rt_class_path = System.getProperty("java.home") + "/lib/rt.jar";

				String weppli_share_class_path = null;
				String weppli_share_repository_lib_path_arr[];
				int weppli_share_repository_lib_repository_count;
				String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
				if (!weppli_share_lib_dir_path.endsWith("/")) {
					weppli_share_lib_dir_path = weppli_share_lib_dir_path + "/";
				}
				weppli_share_lib_dir_path = weppli_share_lib_dir_path + "sys/lib/WEPPLI_SHARE/";

				weppli_share_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(null, weppli_share_lib_dir_path, true);

				// Join the shared library jars into a colon separated class path.
				weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length;

				// Jars are joined with ':' in the order returned. With no jars the value stays
				// null.
				for (int i = 0; i < weppli_share_repository_lib_repository_count; i++) {
					if (i == 0) {
						weppli_share_class_path = weppli_share_repository_lib_path_arr[i];
					} else {
						weppli_share_class_path = weppli_share_class_path + ":" + weppli_share_repository_lib_path_arr[i];
					}
				}
				// This writes the Java source for the page into the work directory. It must run
				// before the compilation command below, which reads nsp_work_dir_full_src_path.
				NspCompiler.compile(context_dir_unresolved_real_path, nsp_virtual_path, nsp_weblet_name, work_dir_path,
						hostname_in_package_name_format, nsp_dir_relative_path, src_package_name);

				// ------------------------------
				// START: compilation
				// ------------------------------
				String compilation_cmd = "";

				// Jikes gets rt.jar explicitly ahead of the JVM class path and the shared jars.
				if (src_compiler.equalsIgnoreCase("jikes")) {
					compilation_cmd = "jikes " + "+E " + "-classpath " + rt_class_path + ":" + motor_class_path + ":" + weppli_share_class_path + " " + nsp_work_dir_full_src_path;
				} else if (src_compiler.equalsIgnoreCase("javac")) {
					String compilation_classpath_arr[] = new String[2];
					compilation_classpath_arr[0] = motor_class_path;
					compilation_classpath_arr[1] = weppli_share_class_path;

					// The javac path is taken from the "jdk.home" system property.
					compilation_cmd = FileManager.me.getJavacCompilationCmd(System.getProperty("jdk.home") + "/bin/javac", compilation_classpath_arr,
							nsp_work_dir_full_src_path);

				} else {
					// Only "jikes" and "javac" are accepted, compared case-insensitively.
					throw new WebletRtException("Unknow src compiler: " + src_compiler);
				}

				AppLogger.out.printlnDebug("compilation_cmd: " + compilation_cmd);

				Process compilationProcess = new ProcessBuilder(compilation_cmd.trim().split("\\s+")).redirectErrorStream(true).start();
				String compiler_output = new String(compilationProcess.getInputStream().readAllBytes());

				// Waiting here means the compiler has finished before the class is loaded further
				// down.
				if (compilationProcess.waitFor() != 0) {
					nspWorkClassPath.delete();
					throw new WebletRtException("Compilation failed: " + compiler_output);
				}

				// ------------------------------
				// END: compilation
				// ------------------------------
			}
			// ------------------------------
			// END: compile if necessary
			// ------------------------------

			// ------------------------------
			// START: deal with given request if file is found
			// ------------------------------
			if (fg_file_found) {

				// ------------------------------
				// START: dispatch
				// ------------------------------
				String load_class_name = src_package_name + "." + nsp_weblet_name;

				URL[] url_arr = new URL[1];

				URI tempUri = FileManager.me.createUriObj(work_dir_root_path);

				// The URL points at the work root rather than firecat_work. The package
				// "firecat_work.<host>.<dir>" then maps onto work/firecat_work/<host>/<dir>/ below
				// it.
				url_arr[0] = new URL("file", "", tempUri.toString());

				// A new loader is built on every request, so a class recompiled since the last
				// request is loaded again rather than reused. The context class loader is the
				// parent, so page classes can see the context's classes.
				URLClassLoader urlClassLoader = new URLClassLoader(url_arr, weppliContextCore.getClassLoader());
				// The generated class must implement INspPage and have a public no-argument
				// constructor.
				INspPage iNspPage = (INspPage) urlClassLoader.loadClass(load_class_name).newInstance();

				// initialize the page with a config built from the context proxy.
				iNspPage.initConfig(new NspConfig(weppliContextCore.getProxy(), nsp_name));

				iNspPage.setPageTagManager(weppliContextCore.getWeppliContextTagManager());

				iNspPage.handleRequest(iHttpWebletRequest, iHttpWebletResponse);
				// ------------------------------
				// END: dispatch
				// ------------------------------
			} else { // !fg_file_found
				// Redirect to the configured 404 url if there is one,
				// otherwise send a 404 error.

				String error_404_redirect_url = weppliContextCore.getInitAttr("firecat_error_404_redirect_url");

				if (this.isSpecified(error_404_redirect_url)) {
					iHttpWebletResponse.sendRedirect(error_404_redirect_url);
				} else {
					iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
					iHttpWebletResponse.sendError(404, "File not found.");
				}

			}
			// ------------------------------
			// END: deal with given request if file is found
			// ------------------------------

		} catch (WebletRtException wre) {
			// Only an UnsupportedEncodingException root cause produces a response in this branch.
			Throwable t = wre.getRootCause();
			// if the WebletRtException occurred as a result of an
			// unsupported encoding we can report it.
			if (t instanceof UnsupportedEncodingException) {
				this.handleUnsupportedEncodingException((UnsupportedEncodingException) t, iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
			} else {
				throw wre;
			}
		} catch (SrcParseRtException spre) {
			this.handleSrcParseRtException(spre, iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
		} catch (ServerScriptRtException ssre) {
			Throwable t = ssre.getRootCause();
			AEcmaScriptException ese = null;
			if (t instanceof AEcmaScriptException) {
				ese = (AEcmaScriptException) t;
			} else if (t instanceof AJsException) {
				ese = ((AJsException) t).getOriginatingEcmaScriptException();
			}
			if (ese == null) {
				// A script exception with no ECMAScript cause cannot be mapped to a source line,
				// so it propagates unchanged.
				throw ssre;
			}

			Throwable originatingThrowable = ese.getOriginatingException();
			// HaltRequestRtException is how a page stops processing on purpose, so nothing is
			// sent.
			if (originatingThrowable instanceof HaltRequestRtException) {
				// a halted request needs no error handling.
			} else if (originatingThrowable instanceof WebletRtException) {
				Throwable t2 = ((WebletRtException) originatingThrowable).getRootCause();
				if (t2 instanceof UnsupportedEncodingException) {
					this.handleUnsupportedEncodingException((UnsupportedEncodingException) t2, iHttpWebletRequest, iHttpWebletResponse,
							nsp_virtual_path);
				} else {
					this.handleEcmaScriptException(ese, iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path, nsp_work_dir_full_src_path);
				}
			} else {
				this.handleEcmaScriptException(ese, iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path, nsp_work_dir_full_src_path);
			}
		} catch (Exception e) {
			// Any other exception, checked ones from exec, class loading and I/O included, is
			// wrapped as a WebletRtException.
			throw new WebletRtException(e);
		}
	}

	/**
	 * Reports a bad charset as a 500 with the escaped exception message.
	 */
	private void handleUnsupportedEncodingException(UnsupportedEncodingException uee, IHttpWebletRequest iHttpWebletRequest,
			IHttpWebletResponse iHttpWebletResponse, String nsp_virtual_path) {
		String exception_msg = "<h2>Server Script Encoding Exception:</h2><hr />";

		exception_msg = exception_msg + "Bad Encoding: "
				+ GenUtils.escapeHtml(uee.getMessage()) + "<br />";

		iHttpWebletResponse.sendError(500, exception_msg);
	}

	/**
	 * Reports an NSP parse error as a 500 with file, line, column and up to 32 chars of the line.
	 * A failure reading the fragment only drops that part.
	 */
	private void handleSrcParseRtException(SrcParseRtException spre, IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
			String nsp_virtual_path) {
		String exception_msg = "<h2>Server Script Parse Exception:</h2><hr />";

		exception_msg = exception_msg + "From file: " + GenUtils.escapeHtml(spre.getSrc_name()) + "<br />";
		exception_msg = exception_msg + "Around line number: " + spre.getSrc_line() + "<br />";
		exception_msg = exception_msg + "Near char number: " + spre.getSrc_col() + "<br />";
		exception_msg = exception_msg + "Exception Msg: " + GenUtils.escapeHtml(spre.getSimpleMessage()) + "<br />";

		try {
			String line_frag = this.readLineFragment(nsp_virtual_path, spre.getSrc_line(), spre.getSrc_col(),
					// show at most 32 chars of the line.
					32, iHttpWebletResponse.getCharset());

			exception_msg = exception_msg + "<hr />Line Fragment:<br />" + GenUtils.escapeHtml(line_frag);
		} catch (Exception ignored) {

		}

		iHttpWebletResponse.sendError(500, exception_msg);
	}

	/**
	 * Maps a script exception from a line in the generated Java source back to its NSP file, line
	 * and column, then sends a 500.
	 */
	private void handleEcmaScriptException(AEcmaScriptException ese, IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
			String nsp_virtual_path, String nsp_work_dir_full_src_path) {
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

		LineNumberReader src_file_reader;

		try {
			src_file_reader = new LineNumberReader(new FileReader(nsp_work_dir_full_src_path));
			String curr_line_str = null;
			boolean fg_error_line_found = false;

			// The generated source holds a SERVER_SCRIPT_START_MARKER line. The script line number
			// counts lines after that marker. Each generated line ends with a debug comment of the
			// form " // ln=[..] char=[..] file=[..]" giving the NSP location.
			while (!fg_error_line_found && (curr_line_str = src_file_reader.readLine()) != null) {
				if (curr_line_str.indexOf(server_script_start_marker) != -1) {
					// skip to the generated line where the script exception occurred.
					if (exception_line_number != -1) {

						// Reading exception_line_number more lines lands on the generated line for
						// the failing script statement. A value of -1 leaves the marker line
						// itself as the current line.
						for (int i = 0; i < exception_line_number; i++) {
							curr_line_str = src_file_reader.readLine();
						}
					} else {
						AppLogger.out.printlnDebug("exception_line_number: " + exception_line_number);
						AppLogger.out.printlnDebug("ecmaScriptException message: " + ese.getMessage());
						AppLogger.out.printDebug(ese);
					}

					AppLogger.out.printlnDebug("curr_line_str: " + curr_line_str);
					// index in the current line where the last debug info
					// comment " // ln=[" starts.
					int debug_info_start_index = curr_line_str.lastIndexOf(debug_info_start_marker);

					// If the line has no debug comment, lastIndexOf gives -1 and substring throws
					// IndexOutOfBoundsException. The catch below then only logs, and the 500
					// response carries the header alone.
					String debug_info_str = curr_line_str.substring(debug_info_start_index);

					// set line_number_start_index and
					// line_number_end_index to the indexes of the beginning
					// and end (or rather the character after the end) of the
					// line number.
					int line_number_start_index = debug_info_str.indexOf(line_number_start_marker) + line_number_start_marker.length();
					int line_number_end_index = debug_info_str.indexOf(line_number_end_marker, line_number_start_index);
					// the line number itself is a string at this point.
					String line_number_str = debug_info_str.substring(line_number_start_index, line_number_end_index);

					int char_number_start_index = debug_info_str.indexOf(char_number_start_marker) + char_number_start_marker.length();
					int char_number_end_index = debug_info_str.indexOf(char_number_end_marker, char_number_start_index);
					String char_number_str = debug_info_str.substring(char_number_start_index, char_number_end_index);

					int file_name_start_index = debug_info_str.indexOf(file_name_start_marker) + file_name_start_marker.length();
					int file_name_end_index = debug_info_str.indexOf(file_name_end_marker, file_name_start_index);
					String file_name_str = debug_info_str.substring(file_name_start_index, file_name_end_index);

					exception_msg = exception_msg + "From file: " + GenUtils.escapeHtml(file_name_str) + "<br />";

					exception_msg = exception_msg + "Around line number: " + line_number_str + "<br />";

					exception_msg = exception_msg + "Near char number: " + char_number_str + "<br />";

					Throwable originatingThrowable = ese.getOriginatingException();
					if (originatingThrowable != null) {

						exception_msg = exception_msg + "Exception Class: " + GenUtils.escapeHtml(originatingThrowable.toString()) + "<br />";
						exception_msg = exception_msg + "<hr />Exception Msg: " + GenUtils.escapeHtml(originatingThrowable.getMessage()) + "<br />";
						AppLogger.out.printDebug(originatingThrowable);
					} else {
						exception_msg = exception_msg + "Exception Class: FESI.Exceptions.EcmaScriptException<br />";

						exception_msg = exception_msg + "<hr />Exception Msg: " + GenUtils.escapeHtml(ese.getSimpleMessage()) + "<br />";

						AppLogger.out.printDebug(ese);

					}

					try {
						// A non-numeric ln or char value throws NumberFormatException. It is
						// swallowed here, so the message is sent without the fragment.
						String line_frag = this.readLineFragment(nsp_virtual_path, Integer.parseInt(line_number_str), Integer.parseInt(char_number_str),
								// show at most 32 chars of the line.
								32, iHttpWebletResponse.getCharset());

						exception_msg = exception_msg + "<hr />Line Fragment:<br />" + GenUtils.escapeHtml(line_frag);
					} catch (Exception ignored) {

					}

				}

			}

		} catch (FileNotFoundException fnfe) {
			throw new WebletRtException(fnfe);
		} catch (IOException ioe) {

			throw new WebletRtException(ioe);
		} catch (IndexOutOfBoundsException ioobe) {
			AppLogger.out.printlnDebug("exception_line_number: " + exception_line_number);
			AppLogger.out.printlnDebug("ecmaScriptException message: " + ese.getMessage());
			AppLogger.out.printDebug(ese);
		}
		iHttpWebletResponse.sendError(500, exception_msg);
	}

	/**
	 * Reads a fragment of the target line in the specified file, or null if the
	 * line lies beyond the end of the file.
	 * 
	 * @param file_src
	 *            The fully Qualified file to read.
	 * @param line_number
	 *            The line number location (1 based) in the file to be read.
	 * @param char_number
	 *            The char_number postion (1 based) on the line for the fragment.
	 * @param char_limit
	 *            The maximum number of chars to be included in the fragment, or
	 *            -1 for no limit.
	 * @param src_encoding_charset
	 *            The character encoding which should be used to read the file.
	 * @return The line fragment string or null if the line could not be read.
	 */
	private String readLineFragment(String file_src, int line_number, int char_number, int char_limit, String src_encoding_charset) {
		// ret_str is used for the value returned from this method.
		String ret_str = null;

		LineNumberReader src_FileReader;
		try {

			FileInputStream fileInputStream = new FileInputStream(file_src);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, src_encoding_charset);
			src_FileReader = new LineNumberReader(inputStreamReader);

			String curr_line_str = null;

			// Setting i to line_number ends the loop at end of file, leaving curr_line_str null.
			for (int i = 0; i < line_number; i++) {
				curr_line_str = src_FileReader.readLine();
				// stop reading once we are past EOF.
				if (curr_line_str == null) {
					i = line_number;
				}
			}
			// if curr_line_str is still null here we read past EOF
			// (or line_number was not positive).
			if (curr_line_str != null) {
				// The char_number is made zero based to match the
				// substring() start index.
				int read_start_index = char_number - 1;
				if (char_limit != -1) {
					// Example: char_number 5 and char_limit 32 give start 4 and end 36. On a
					// 20-char line the fragment is chars 4 to 20.
					int read_end_index = read_start_index + char_limit;
					if (read_end_index <= curr_line_str.length()) {
						// the fragment fits in the line: take exactly
						// char_limit characters.
						ret_str = curr_line_str.substring(read_start_index, read_end_index);
					} else {
						// the fragment would pass the end of the line,
						// so read to the end of the line instead.
						ret_str = curr_line_str.substring(read_start_index);
					}
				} else { // char_limit is -1
					ret_str = curr_line_str.substring(read_start_index);
				}
			}

		} catch (FileNotFoundException fnfe) {
			throw new WebletRtException(fnfe);
		} catch (IOException ioe) {
			throw new WebletRtException(ioe);
		}
		return ret_str;
	}

	@Override
	public void destroy() {
	}

	public boolean isSpecified(String value) {
		boolean result = false;
		// The literal string "null" counts as unspecified, as do null and "".
		if (value != null && !value.equals("") && !value.equals("null")) {
			result = true;
		}
		return result;
	}

}
