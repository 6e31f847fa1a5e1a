/*
 * Acts as the end point of a weppli context's filter chain and serves static files. The request
 * path is made relative to the context and resolved to a resource URL. A regular file is streamed
 * with a content type taken, in order, from the context mapping, a MIME guess from its name, and
 * the context default. A directory request without path info is redirected to the first configured
 * default file that exists. Otherwise the response is a configured 404 redirect or a 404 error.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.GenUtils;
import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletRtException;

import org.w3c.www.mime.Utils;

/**
 * Serves static resource files (image/css/js) and redirects directory
 * requests to a default directory file.
 */

public class W3cStaticResourceEndPointFilter implements IEndPointFilter {

	IFilterConfig iFilterConfig = null;
	WeppliContextCore weppliContextCore = null;
	/**
	 * Empty by default, so no directory redirect happens unless default_dir_files is configured;
	 * the count is cached alongside the array.
	 */
	String[] default_dir_file_arr = new String[0];
	int default_dir_file_count = default_dir_file_arr.length;

	static final int REQ_BUFF_SIZE = 8192;

	/**
	 * default_dir_files is a comma list; "index.html,index.htm" gives two names, which are tried
	 * in that order.
	 */
	public void initConfig(IFilterConfig iFilterConfig) {
		this.iFilterConfig = iFilterConfig;
		this.weppliContextCore = (WeppliContextCore) iFilterConfig
				.getContext();
		String default_dir_files = iFilterConfig.getInitAttr("default_dir_files");

		if (isSpecified(default_dir_files)) {
			default_dir_file_arr = GenUtils
					.parseCommaDelimitedToStrArray(default_dir_files);
			default_dir_file_count = default_dir_file_arr.length;
		}
	}

	/**
	 * Marks the execution target as existing exactly when the requested path really exists.
	 */
	public boolean processRequestUri(WebUri reqWebUri) {
		reqWebUri.setFg_execution_target_exists(reqWebUri
				.getFg_path_really_exists());
		return true;
	}

	public void handleFilter(IHttpWebletRequest iHttpWebletRequest,
			IHttpWebletResponse iHttpWebletResponse, IFilterChain iFilterChain) {

		// The chain is not invoked, because this filter produces the final response itself.
		service(iHttpWebletRequest, iHttpWebletResponse);
	}

	public void service(IHttpWebletRequest iHttpWebletRequest,
			IHttpWebletResponse iHttpWebletResponse) {

		String resource_path = null;
		String weppli_context_path = null;
		String path_info = null;

		// Supports include request forwarding of staticResourceWeblet
		boolean fg_is_adjusted_request = false;
		String fg_is_adjusted_request_str = iHttpWebletRequest
				.getCgiVar("ADJUSTED_REQUEST");
		// Only the exact string "true" switches to the ADJUSTED_* CGI variables used for include
		// or forward requests.
		if (fg_is_adjusted_request_str != null
				&& fg_is_adjusted_request_str.equals("true")) {
			fg_is_adjusted_request = true;
		}

		if (fg_is_adjusted_request) {
			resource_path = iHttpWebletRequest
					.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
		} else {
			resource_path = iHttpWebletRequest.getWebletFullPath();
		}

		if (fg_is_adjusted_request) {
			weppli_context_path = iHttpWebletRequest
					.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
		} else {
			weppli_context_path = iHttpWebletRequest.getWeppliContextPath();
		}

		if (fg_is_adjusted_request) {
			path_info = iHttpWebletRequest.getCgiVar("ADJUSTED_PATH_INFO");
		} else {
			path_info = iHttpWebletRequest.getPathInfo();
		}

		// For example, "/app/img/a.png" under context "/app" becomes "/img/a.png"; under context
		// "/app/" the result "img/a.png" receives a leading slash.
		String resource_context_relative_path = resource_path
				.substring(weppli_context_path.length());

		if (!GenUtils.strStartsWith(resource_context_relative_path, "/")) {
			resource_context_relative_path = '/'
					+ resource_context_relative_path;
		}
		URL resourceUrl = weppliContextCore
				.getResourceUrl(resource_context_relative_path);

		try {
			boolean fg_file_found = false;

			if (resourceUrl != null) {
				File resourcePath = FileManager.me
						.createFileObjWithRawPathUsingUri(resourceUrl.getPath());
				if (resourcePath.isFile()) {

					String temp_content_type = weppliContextCore
							.getMappedContentType(resourcePath.getName());

					if (temp_content_type == null) {
						temp_content_type = Utils
								.guessContentTypeFromName(resourcePath
										.getName());
					}

					if (temp_content_type == null) {
						temp_content_type = weppliContextCore
								.getDefaultContentType();
					}

					iHttpWebletResponse.setContentType(temp_content_type);
					iHttpWebletResponse.setContentLength((int) resourcePath
							.length());
					FileInputStream fileInputStream = new FileInputStream(
							resourcePath);
					try {
					AWebletOutputStream aWebleOutputStream = iHttpWebletResponse
							.getBodyOutputStream();
					byte[] byte_arr = new byte[REQ_BUFF_SIZE];
					int read_byte_count = 0;
					while ((read_byte_count = fileInputStream.read(byte_arr)) != -1) {
						aWebleOutputStream.write(byte_arr, 0, read_byte_count);
					}
					fg_file_found = true;
					} finally {
						// Closing in finally releases the file even when writing to the response
						// fails.
						fileInputStream.close();
					}

				} else {
					// Possible directory, if no path_info
					if (!isSpecified(path_info)) {
						File temp_resourcePath = null;
						for (int i = 0; i < default_dir_file_count; i++) {
							temp_resourcePath = FileManager.me.createFileObj(
									resourcePath, default_dir_file_arr[i]);
							if (temp_resourcePath.exists()) {
								String redirect_path = resource_path;
								if (!redirect_path.endsWith("/")) {
									redirect_path += "/";
								}
								redirect_path += default_dir_file_arr[i];
								// Session information is appended only when this init attribute is
								// exactly "true".
								String append_session_info_to_directory_redirection = weppliContextCore
										.getInitAttr("firecat_append_session_info_to_directory_redirection");

								// Append cookie or url rewrite session to
								// redirection path
								if (isSpecified(append_session_info_to_directory_redirection)
										&& append_session_info_to_directory_redirection
												.equals("true")) {
									iHttpWebletResponse
											.sendRedirect(iHttpWebletResponse
													.appendRedirectSessionInfo(redirect_path));

								} else {
									iHttpWebletResponse
											.sendRedirect(redirect_path);
								}
								fg_file_found = true;
								break;
							}
						}
					}
				}
			}

			// Reached when the URL is null, no file was served, or no default directory file
			// exists.
			if (!fg_file_found) {
				String error_404_redirect_url = weppliContextCore
						.getInitAttr("firecat_error_404_redirect_url");

				if (isSpecified(error_404_redirect_url)) {
					iHttpWebletResponse.sendRedirect(error_404_redirect_url);
				} else {
					iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
					iHttpWebletResponse.sendError(404, "File not found.");
				}
			}

		} catch (IOException ioe) {
			// I/O failures while reading or writing are rethrown unchecked as WebletRtException.
			throw new WebletRtException(ioe);
		}
	}

	public void destroy() {
	}

	/**
	 * Treats null, an empty string and the literal text "null" as not specified.
	 */
	public boolean isSpecified(String str) {

		boolean result = false;
		if (str != null && !str.equals("") && !str.equals("null")) {
			result = true;
		}
		return result;
	}
}
