/*
 * Mutable cookie value object whose only check is on the name: setName enforces the allowed
 * character set, while every other setter stores its argument as given. Fields start with a name
 * and value of "default", null comment, domain and path, not secure, and -1 for max age and
 * version. clone builds a new instance through the same setters, so the copied name passes the
 * check again.
 */
package jp.norsavia.weppli;

/**
 * Representation of a cookie. This is the
 * weppli independent representation of a cookie.
 */
public class WebCookie implements Cloneable {
    /**
     * A string containing valid characters for
     * cookie name.
     */
    private static String valid_chars = "!#$%&'*+-.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ^_`abcdefghijklmnopqrstuvwxyz|~";

    /**
     * Name of cookie.
     */
    private String cookie_name = "default";
    /**
     * Value of cookie.
     */
    private String cookie_value = "default";
    /**
     * Comment of cookie.
     */
    private String cookie_comment = null;
    /**
     * Domain of cookie.
     */
    private String cookie_domain = null;
    /**
     * Max Age of cookie.
     */
    private int cookie_max_age = -1;
    /**
     * Path of cookie.
     */
    private String cookie_path = null;
    /**
     * Whether cookie is secure or not.
     */
    private boolean fg_is_secure_cookie = false;
    /**
     * Cookie version.
     */
    private int cookie_version = -1;

    public String getName() {
        return this.cookie_name;
    }

    /**
     * Rejects null or empty, a leading '$', and any character outside valid_chars, each with
     * WebletRtException; on failure the old name stays. Example: "sid" is accepted, "$sid" fails
     * on the first-character test, and "my id" fails at the space, which is not in the list.
     */
    public void setName(String cookie_name) {
        if (cookie_name == null || cookie_name.equals("")) {
            throw (new WebletRtException("Cookie name not specified"));
        }
        // Checked separately because '$' itself is in valid_chars and would pass the loop below.
        if (cookie_name.charAt(0) == '$') {
            throw (new WebletRtException("Cookie name cannot start with a '$' char: " + cookie_name));
        }
        int cookie_name_char_count = cookie_name.length();
        for (int i = 0; i < cookie_name_char_count; i++) {
            if (valid_chars.indexOf(cookie_name.charAt(i)) == -1) {
                throw (new WebletRtException("Cookie name cannot contain a '" + cookie_name.charAt(i) + "' char: " + cookie_name));
            }
        }
        this.cookie_name = cookie_name;
    }

    /**
     * Returns the value of the cookie.
     *
     * @return value of the cookie.
     */
    public String getValue() {
        return this.cookie_value;
    }

    /**
     * Unlike setName, takes any value, including null.
     */
    public void setValue(String cookie_value) {
        this.cookie_value = cookie_value;
    }

    public String getComment() {
        return this.cookie_comment;
    }

    public void setComment(String cookie_comment) {
        this.cookie_comment = cookie_comment;
    }

    public String getDomain() {
        return this.cookie_domain;
    }

    public void setDomain(String cookie_domain) {
        this.cookie_domain = cookie_domain;
    }

    public int getMaxAge() {
        return this.cookie_max_age;
    }

    public void setMaxAge(int cookie_max_age) {
        this.cookie_max_age = cookie_max_age;
    }

    public String getPath() {
        return this.cookie_path;
    }

    public void setPath(String cookie_path) {
        this.cookie_path = cookie_path;
    }

    public boolean isSecure() {
        return this.fg_is_secure_cookie;
    }

    public void setSecure(boolean fg_is_secure_cookie) {
        this.fg_is_secure_cookie = fg_is_secure_cookie;
    }

    public int getVersion() {
        return this.cookie_version;
    }

    public void setVersion(int cookie_version) {
        this.cookie_version = cookie_version;
    }

    /**
     * Returns a separate WebCookie rather than using Object.clone, copying each of the eight
     * fields; the strings are shared, being immutable.
     */
    public Object clone() {
        WebCookie ret_webCookie = new WebCookie();
        ret_webCookie.setName(this.cookie_name);
        ret_webCookie.setValue(this.cookie_value);
        ret_webCookie.setComment(this.cookie_comment);
        ret_webCookie.setDomain(this.cookie_domain);
        ret_webCookie.setMaxAge(this.cookie_max_age);
        ret_webCookie.setPath(this.cookie_path);
        ret_webCookie.setSecure(this.fg_is_secure_cookie);
        ret_webCookie.setVersion(this.cookie_version);
        return (ret_webCookie);
    }
}
