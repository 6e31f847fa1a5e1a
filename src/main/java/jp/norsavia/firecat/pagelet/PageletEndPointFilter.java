/*
 * Maps an incoming request URI to a pagelet and forwards the request to it. processRequestUri
 * looks up the URI's scan path in the shared WeppliContextCore. On a hit, it splits that path into
 * weblet full path, path info, name and context-relative directory, and writes each back into the
 * WebUri. service then builds a lookup key from the request, or from its ADJUSTED_* CGI variables.
 * It resolves the pagelet's NSP URI path and forwards to that path's dispatcher, or else answers
 * with a redirect or a 404. initConfig must run first, because it sets the context that both steps
 * use.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.config.ILoadingMapInfo;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IRequestDispatcher;

public class PageletEndPointFilter implements IEndPointFilter {
  
  private WeppliContextCore weppliContextCore = null;
  
  public PageletEndPointFilter(){
  }
  
  public void initConfig(IFilterConfig iFilterCfg){
    // The cast assumes the filter context is a WeppliContextCore; any other type fails here with
    // ClassCastException.
    weppliContextCore = (WeppliContextCore) iFilterCfg.getContext();
  }
  
  public boolean processRequestUri(WebUri reqWebUri) {
    boolean fg_uri_matches_exists = false;
    // A null result means no pagelet mapping covers this scan path, so the URI is left untouched
    // and false is returned.
    ILoadingMapInfo pagelet_iLoadingMapInfo = weppliContextCore.getMappedPageletInfo(reqWebUri.getMap_scan_path());
    // adjustRequestUri returns true unless it throws, so every found mapping marks the URI as an
    // execution target.
    if (pagelet_iLoadingMapInfo != null) fg_uri_matches_exists = this.adjustRequestUri(reqWebUri, pagelet_iLoadingMapInfo);
    if (fg_uri_matches_exists) reqWebUri.setFg_execution_target_exists(true);
    return fg_uri_matches_exists;
  }
  
  private boolean adjustRequestUri(WebUri reqWebUri, ILoadingMapInfo iLoadingMapInfo) {
    boolean fg_execution_target_exists = true;
    String map_pattern = iLoadingMapInfo.getMap_pattern();
    int last_asterisk_ptr = map_pattern.lastIndexOf('*');
    boolean fg_no_path_info = false;
    String weppli_context_path_str = "";
    String pagelet_full_path_str = "";
    String pagelet_context_relative_path_str = "";
    String pagelet_name_str = "";
    String pagelet_context_relative_dir_str = "";
    String path_info_str = "";
    String map_scan_path_str = "";
    map_scan_path_str = reqWebUri.getMap_scan_path();
    weppli_context_path_str = reqWebUri.getWeppli_context_path();
    if (last_asterisk_ptr != -1) {
      String map_pattern_hanging_path_str = null;
      // The fixed text lies between the last two asterisks, or runs from the start up to the last
      // asterisk when there is only one.
      int second_last_asterisk_ptr = map_pattern.lastIndexOf('*', last_asterisk_ptr - 1);
      if (second_last_asterisk_ptr != -1) map_pattern_hanging_path_str = map_pattern.substring(second_last_asterisk_ptr + 1, last_asterisk_ptr);
      else map_pattern_hanging_path_str = map_pattern.substring(0, last_asterisk_ptr);
      int map_scan_path_map_pattern_hanging_path_str_ptr = map_scan_path_str.indexOf(map_pattern_hanging_path_str);
      // A scan path lacking the pattern's fixed text counts as a configuration error, not a miss.
      if (map_scan_path_map_pattern_hanging_path_str_ptr == -1) throw new ConfigRtException("map_pattern_hanging_path_str(\"" + map_pattern_hanging_path_str + "\") from map_pattern(\"" + map_pattern + "\") not found in map_scan_path(\"" + map_scan_path_str + "\")");
      int after_map_scan_path_map_pattern_hanging_path_str_ptr = map_scan_path_map_pattern_hanging_path_str_ptr + map_pattern_hanging_path_str.length();
      // When the fixed text ends the scan path, or no slash follows it, the whole scan path
      // becomes the full path with empty path info.
      if (after_map_scan_path_map_pattern_hanging_path_str_ptr != map_scan_path_str.length()) {
        int trailing_slash_ptr = map_scan_path_str.indexOf('/', after_map_scan_path_map_pattern_hanging_path_str_ptr - 1);
        if (trailing_slash_ptr != -1) {
          // The first slash from the last character of the fixed text on is the separator. It goes
          // into neither the full path nor the path info.
          pagelet_full_path_str = map_scan_path_str.substring(0, trailing_slash_ptr);
          path_info_str = map_scan_path_str.substring(trailing_slash_ptr + 1);
        }
        else fg_no_path_info = true;
      }
      else fg_no_path_info = true;
    }
    else fg_no_path_info = true;
    if (fg_no_path_info) {
      pagelet_full_path_str = map_scan_path_str;
      path_info_str = "";
    }
    reqWebUri.setWeblet_full_path(pagelet_full_path_str);
    reqWebUri.setPath_info(path_info_str);
    // Assumes the full path starts with the context path and is at least as long, or substring
    // throws.
    pagelet_context_relative_path_str = pagelet_full_path_str.substring(weppli_context_path_str.length());
    int last_index_of_slash = pagelet_context_relative_path_str.lastIndexOf('/');
    // The name is the text after the last slash, and the dir keeps that slash; with no slash, the
    // whole relative path is the name and the dir is empty.
    if (last_index_of_slash != -1) {
      if (last_index_of_slash == pagelet_context_relative_path_str.length() - 1) last_index_of_slash = pagelet_context_relative_path_str.lastIndexOf('/');
      pagelet_name_str = pagelet_context_relative_path_str.substring(last_index_of_slash + 1);
      pagelet_context_relative_dir_str = pagelet_context_relative_path_str.substring(0, last_index_of_slash + 1);
      reqWebUri.setWeblet_name(pagelet_name_str);
      reqWebUri.setWeblet_context_relative_dir(pagelet_context_relative_dir_str);
    }
    else {
      reqWebUri.setWeblet_name(pagelet_context_relative_path_str);
      reqWebUri.setWeblet_context_relative_dir("");
    }
    return fg_execution_target_exists;
  }
  
  /**
   * As the end point, the filter serves the request itself and never passes it on through
   * iFilterChain.
   */
  public void handleFilter(IHttpWebletRequest iHttpUri, IHttpWebletResponse iHttpRes, IFilterChain iFilterChain) {
    this.service(iHttpUri, iHttpRes);
  }
  
  public void service(IHttpWebletRequest iHttpUri, IHttpWebletResponse iHttpRes){
    String map_scan_path_str = null;
    String path_info = null;
    boolean fg_is_adjusted_request = false;
    String fg_is_adjusted_request_str = iHttpUri.getCgiVar("ADJUSTED_REQUEST");
    // Only the exact string "true" switches to the adjusted values; any other value or absence
    // uses the request's own full path and path info.
    if (fg_is_adjusted_request_str != null && fg_is_adjusted_request_str.equals("true")) fg_is_adjusted_request = true;
    if (fg_is_adjusted_request) map_scan_path_str = iHttpUri.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
    else map_scan_path_str = iHttpUri.getWebletFullPath();
    if (fg_is_adjusted_request) path_info = iHttpUri.getCgiVar("ADJUSTED_PATH_INFO");
    else path_info = iHttpUri.getPathInfo();
    // A non-empty path info adds a trailing slash to the lookup key, e.g. full path "/ctx/pages"
    // with info "foo/bar" looks up "/ctx/pages/".
    if (path_info != null && (!path_info.equals(""))) map_scan_path_str = map_scan_path_str + "/";
    String nsp_context_uri_path = weppliContextCore.getMappedPageletUriPath(map_scan_path_str);
    IRequestDispatcher iRequestDispatcher = weppliContextCore.getRequestDispatcher(nsp_context_uri_path);
    // No dispatcher for the resolved path means no target, so the configured redirect URL is used
    // when set, otherwise a plain 404.
    if (iRequestDispatcher != null) iRequestDispatcher.forward(iHttpUri, iHttpRes);
    else {
      String error_404_redirect_url = weppliContextCore.getInitAttr("firecat_error_404_redirect_url");
      if (this.isSpecified(error_404_redirect_url)) iHttpRes.sendRedirect(error_404_redirect_url);
      else {
        iHttpRes.setContentType("text/html; charset=ISO-8859-1");
        iHttpRes.sendError(404, "File not found.");
      }
    }
  }  
  
  public void destroy(){
  }
  
  /**
   * Null, the empty string and the literal text "null" all count as not specified.
   */
  public boolean isSpecified(String str) {
    boolean result = false;
    if (str != null && (!str.equals("")) && (!str.equals("null"))) result = true;
    return result;
  }
}
