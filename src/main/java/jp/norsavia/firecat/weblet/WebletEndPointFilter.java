/*
 * Resolves a request path to a mapped weblet and then runs that weblet. initConfig must run first,
 * because every other method uses the context core it stores. processRequestUri looks up mapping
 * info for the scanned path. When a mapping exists, adjustRequestUri splits the path by the map
 * pattern and records the weblet path, path info, name and directory on the WebUri. service later
 * looks the weblet up again by full path, taking the path from CGI variables when the request is
 * marked as adjusted.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingMapInfo;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeblet;

public class WebletEndPointFilter implements IEndPointFilter{

	private WeppliContextCore weppliContextCore = null;

	@Override
	public void initConfig(IFilterConfig filterConfig) {
		this.weppliContextCore = (WeppliContextCore)filterConfig.getContext();
	}

	@Override
	public boolean processRequestUri(WebUri reqWebUri) {
		boolean uriMatchesExists = false;
		// A null result means no mapping, so the method returns false and leaves the
		// execution-target flag unset.
		ILoadingMapInfo webletLoadingMapInfo = weppliContextCore.getMappedWebletInfo(reqWebUri.getMap_scan_path());
		if (webletLoadingMapInfo != null) {
			// adjustRequestUri returns true on every path that does not throw, so any found
			// mapping counts as a match.
			uriMatchesExists = adjustRequestUri(reqWebUri, webletLoadingMapInfo);
		}
		if (uriMatchesExists) {
			reqWebUri.setFg_execution_target_exists(true);
		}

		return uriMatchesExists;
	}

	// Splits the scanned path into weblet path and path info using the map pattern,
	// then derives the weblet name and its context-relative directory.
	private boolean adjustRequestUri(WebUri reqWebUri, ILoadingMapInfo loadingMapInfo) {
		boolean executionTargetExists = true;

		String mapPattern = loadingMapInfo.getMap_pattern();
		int lastAsteriskPtr = mapPattern.lastIndexOf('*');
		String mapPatternHangingPathStr = null;
		String mapScanPathStr = "";
		String weblet_full_path_str = "";
		String pathInfoStr = "";
		boolean noPathInfo = false;

		mapScanPathStr = reqWebUri.getMap_scan_path();

		if (lastAsteriskPtr != -1) {
			int secondLastAsteriskPtr = mapPattern.lastIndexOf('*',lastAsteriskPtr-1);
			if (secondLastAsteriskPtr != -1) {
				mapPatternHangingPathStr =
						mapPattern.substring(secondLastAsteriskPtr + 1,lastAsteriskPtr);
			} else {
				mapPatternHangingPathStr =
						mapPattern.substring(0,lastAsteriskPtr);
			}
			int mapScanPathMapPatternHangingPathStrPtr =
					mapScanPathStr.indexOf(mapPatternHangingPathStr);
			// indexOf finds the first occurrence; a pattern whose text is absent from the path is
			// a configuration error.
			if (mapScanPathMapPatternHangingPathStrPtr == -1) {
				throw new ConfigRtException
					("map_pattern_hanging_path_str(\"" +
							mapPatternHangingPathStr +
							"\") from map_pattern(\"" +
							mapPattern +
							"\") not found in map_scan_path(\"" +
							mapScanPathStr +
							"\")");
			}
			
			int afterMapScanPathMapPatternHangingPathStrPtr =
						mapScanPathMapPatternHangingPathStrPtr + mapPatternHangingPathStr.length();
			
			// When the matched text ends the path, nothing follows it, so there is no path info.
			if (afterMapScanPathMapPatternHangingPathStrPtr != mapScanPathStr.length()) {
				// Splits at the first slash from the last character of the matched text on: with
				// "/app/x.do/more" and ".do" the weblet path is "/app/x.do" and the path info
				// "more"; with no slash there the whole path is the weblet path.
				int trailingSlashPtr = mapScanPathStr.indexOf('/', afterMapScanPathMapPatternHangingPathStrPtr - 1);
				if (trailingSlashPtr != -1) {
					weblet_full_path_str = mapScanPathStr.substring(0,trailingSlashPtr);
					pathInfoStr = mapScanPathStr.substring(trailingSlashPtr+1);
				} else {
					noPathInfo = true;
				}
			} else {
				noPathInfo = true;
			}
		} else {
			// With no asterisk the whole scanned path is the weblet path.
			noPathInfo = true;
		}
		
		if (noPathInfo) {
			weblet_full_path_str = mapScanPathStr;
			pathInfoStr = "";
		}
		
		reqWebUri.setWeblet_full_path(weblet_full_path_str);
		reqWebUri.setPath_info(pathInfoStr);
		
		// The weblet path must start with the context path; a longer context path makes substring
		// throw.
		String webletContextRelativePathStr = weblet_full_path_str.substring(
				reqWebUri.getWeppli_context_path().length());
		String webletNameStr = "";
		String webletContextRelativeDirStr = "";
		// With context "/ctx" and path "/ctx/app/x.do", the relative path "/app/x.do" gives name
		// "x.do" and directory "/app/"; a trailing slash gives an empty name.
		int lastIndexOfSlash = webletContextRelativePathStr.lastIndexOf('/');
		
		if (lastIndexOfSlash != -1) {
			if (lastIndexOfSlash == webletContextRelativePathStr.length()-1) {
				lastIndexOfSlash = webletContextRelativePathStr.lastIndexOf('/');
			}
			webletNameStr = webletContextRelativePathStr.substring(lastIndexOfSlash+1);
			webletContextRelativeDirStr = webletContextRelativePathStr.substring(0,lastIndexOfSlash+1);
			reqWebUri.setWeblet_name(webletNameStr);
			reqWebUri.setWeblet_context_relative_dir(webletContextRelativeDirStr);
		} else {
			// With no slash the whole relative path is the name and the directory is empty.
			reqWebUri.setWeblet_name(webletContextRelativePathStr);
			reqWebUri.setWeblet_context_relative_dir("");
		}

		return executionTargetExists;
	}

	@Override
	public void handleFilter(IHttpWebletRequest request,
			IHttpWebletResponse response, IFilterChain chain)
			 {
		// The chain is never called, because this filter is the end point.
		service(request, response);
	}

	@Override
	public void service(IHttpWebletRequest request, IHttpWebletResponse response)
			 {
		String mapScanPathStr = null;
		String pathInfo = null;
		boolean adjustedRequest = false;
	
		// Only the exact value "true" switches to the ADJUSTED_* CGI variables.
		String adjustedRequestStr = request.getCgiVar("ADJUSTED_REQUEST");
		if (adjustedRequestStr != null && adjustedRequestStr.equals("true")) {
			adjustedRequest = true;
		}

		if (adjustedRequest) {
			mapScanPathStr = request.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
		} else {
			mapScanPathStr = request.getWebletFullPath();
		}
		
		if (adjustedRequest) {
			pathInfo = request.getCgiVar("ADJUSTED_PATH_INFO");
		} else {
			pathInfo = request.getPathInfo();
		}

		// A non-empty path info makes the lookup key end in a slash, so "/app/x.do" with info
		// "more" looks up "/app/x.do/".
		if (pathInfo != null && !pathInfo.equals("")) {
			mapScanPathStr += "/";
		}

		IWeblet weblet = weppliContextCore.getMappedWeblet(mapScanPathStr);
		weblet.handleRequest(request, response);
	}

	@Override
	public void destroy() {}

}
