/*
 * Holds the parts of one request URI as plain strings and flags. The constructor stores the raw
 * URI and normalizes it with java.net.URI. The other fields start empty or false and are filled
 * only through the setters; no method here derives one field from another.
 */
package jp.norsavia.firecat.http.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Works only as a container: no method checks the values passed to a setter or keeps related
 * fields consistent with each other.
 */
public class WebUri {

    /**
     * Every string field starts as "" rather than null, so getters return "" until a setter
     * assigns another value.
     */
    String raw_uri_str = "";
    /**
     * Set once in the constructor and has no setter; it always reflects raw_uri_str as given at
     * construction.
     */
    String nomalized_uri_str = "";
    String actual_obj_name = "";
    String weppli_context_path = "";
    String weblet_full_path_str = "";
    String weblet_context_relative_path_str = "";
    String weblet_name_str = "";
    String weblet_context_relative_dir_str = "";
    String path_info_str = "";
    String path_param_string_str = "";
    String query_string_str = "";
    String map_scan_path = "";

    /**
     * These three flags start false and change only through their setters.
     */
    boolean fg_path_really_exists = false;
    boolean fg_is_directory = false;
    boolean fg_execution_target_exists = false;

    /**
     * Normalization removes "." and ".." segments, for example "/a/./b/../c" becomes "/a/c"; a raw
     * string that URI cannot parse, such as one containing a space, makes this throw an unchecked
     * RuntimeException that wraps the URISyntaxException.
     */
    public WebUri(String p_raw_uri) {

        raw_uri_str = p_raw_uri;
        try {
            nomalized_uri_str = new URI(raw_uri_str).normalize().toString();
        } catch (URISyntaxException use) {
            throw new RuntimeException(use);
        }
    }

    public boolean getFg_path_really_exists() {
        return fg_path_really_exists;
    }

    public void setFg_path_really_exists(boolean fg_path_really_exists) {
        this.fg_path_really_exists = fg_path_really_exists;
    }

    public boolean getFg_is_directory() {
        return fg_is_directory;
    }

    public void setFg_is_directory(boolean fg_is_directory) {
        this.fg_is_directory = fg_is_directory;
    }

    public String getActual_obj_name() {
        return actual_obj_name;
    }

    public void setActual_obj_name(String p_actual_obj_name) {
        actual_obj_name = p_actual_obj_name;
    }

    public boolean getFg_execution_target_exists() {
        return fg_execution_target_exists;
    }

    public void setFg_execution_target_exists(boolean fg_execution_target_exists) {
        this.fg_execution_target_exists = fg_execution_target_exists;
    }

    public String getRaw_uri() {
        return raw_uri_str;
    }

    /**
     * Returns the value normalized at construction, not anything assigned later.
     */
    public String getNormalized_uri() {
        return nomalized_uri_str;
    }

    public String getMap_scan_path() {
        return map_scan_path;
    }

    public void setMap_scan_path(String map_scan_path) {
        this.map_scan_path = map_scan_path;
    }

    public String getWeppli_context_path() {
        return weppli_context_path;
    }

    public void setWeppli_context_path(String p_weppli_context_path) {
        weppli_context_path = p_weppli_context_path;
    }

    public String getWeblet_full_path() {
        return weblet_full_path_str;
    }

    public void setWeblet_full_path(String p_weblet_full_path) {
        weblet_full_path_str = p_weblet_full_path;
    }

    public String getWeblet_context_relative_path() {
        return weblet_context_relative_path_str;
    }

    public void setWeblet_context_relative_path(String p_weblet_context_relative_path) {
        weblet_context_relative_path_str = p_weblet_context_relative_path;
    }

    public String getWeblet_name() {
        return weblet_name_str;
    }

    public void setWeblet_name(String p_weblet_name) {
        weblet_name_str = p_weblet_name;
    }

    public String getWeblet_context_relative_dir() {
        return weblet_context_relative_dir_str;
    }

    public void setWeblet_context_relative_dir(String p_weblet_context_relative_dir) {
        weblet_context_relative_dir_str = p_weblet_context_relative_dir;
    }

    public String getPath_info() {
        return path_info_str;
    }

    public void setPath_info(String p_path_info) {
        path_info_str = p_path_info;
    }

    public String getPath_param_string() {
        return path_param_string_str;
    }

    public void setPath_param_string(String p_path_param_string) {
        path_param_string_str = p_path_param_string;
    }

    public String getQuery_string() {
        return query_string_str;
    }

    public void setQuery_string(String p_query_string) {
        query_string_str = p_query_string;
    }

}
