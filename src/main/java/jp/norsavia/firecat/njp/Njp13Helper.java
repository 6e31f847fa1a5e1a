/*
 * Translates textual names into one-byte type codes through four independent static lookups:
 * request methods, request attributes, request headers and response headers. Each lookup
 * lowercases its argument and compares it against a fixed chain of literals, so matching ignores
 * case but is otherwise exact, with no trimming. An unmatched name returns a fallback code rather
 * than throwing. The methods share no state and can be called in any order.
 */
package jp.norsavia.firecat.njp;

public class Njp13Helper implements Njp13Constants {

    /**
     * Matching ignores case: "Get" and "GET" both lowercase to "get" and return 2. An unlisted
     * method such as "PATCH" falls through every branch and returns 31. A null name throws
     * NullPointerException at the first toLowerCase call.
     */
    public static byte getRequest_method_typeForName(String p_name) {
        // 31 is returned when no branch matches; the listed methods use codes 1 through 27.
        byte ret_type = 31;
        if (p_name.toLowerCase().equals("options")) {
            ret_type = 1;
        } else if (p_name.toLowerCase().equals("get")) {
            ret_type = 2;
        } else if (p_name.toLowerCase().equals("head")) {
            ret_type = 3;
        } else if (p_name.toLowerCase().equals("post")) {
            ret_type = 4;
        } else if (p_name.toLowerCase().equals("put")) {
            ret_type = 5;
        } else if (p_name.toLowerCase().equals("delete")) {
            ret_type = 6;
        } else if (p_name.toLowerCase().equals("trace")) {
            ret_type = 7;
        } else if (p_name.toLowerCase().equals("propfind")) {
            ret_type = 8;
        } else if (p_name.toLowerCase().equals("proppatch")) {
            ret_type = 9;
        } else if (p_name.toLowerCase().equals("mkcol")) {
            ret_type = 10;
        } else if (p_name.toLowerCase().equals("copy")) {
            ret_type = 11;
        } else if (p_name.toLowerCase().equals("move")) {
            ret_type = 12;
        } else if (p_name.toLowerCase().equals("lock")) {
            ret_type = 13;
        } else if (p_name.toLowerCase().equals("unlock")) {
            ret_type = 14;
        } else if (p_name.toLowerCase().equals("acl")) {
            ret_type = 15;
        } else if (p_name.toLowerCase().equals("report")) {
            ret_type = 16;
        } else if (p_name.toLowerCase().equals("version-control")) {
            ret_type = 17;
        } else if (p_name.toLowerCase().equals("checkin")) {
            ret_type = 18;
        } else if (p_name.toLowerCase().equals("checkout")) {
            ret_type = 19;
        } else if (p_name.toLowerCase().equals("uncheckout")) {
            ret_type = 20;
        } else if (p_name.toLowerCase().equals("search")) {
            ret_type = 21;
        } else if (p_name.toLowerCase().equals("mkworkspace")) {
            ret_type = 22;
        } else if (p_name.toLowerCase().equals("update")) {
            ret_type = 23;
        } else if (p_name.toLowerCase().equals("label")) {
            ret_type = 24;
        } else if (p_name.toLowerCase().equals("merge")) {
            ret_type = 25;
        } else if (p_name.toLowerCase().equals("baseline-control")) {
            ret_type = 26;
        } else if (p_name.toLowerCase().equals("mkactivity")) {
            ret_type = 27;
        }
        return ret_type;
    }

    /**
     * Attribute codes run from 17 to 26, the same numbers several method codes use, so a returned
     * byte means something only together with the lookup that produced it.
     */
    public static byte getRequest_attr_typeForName(String p_name) {
        byte ret_type = 31;
        // Names are compared with underscores as written, so "servlet-path" with a hyphen does not
        // match and yields 31.
        if (p_name.toLowerCase().equals("context")) {
            ret_type = 17;
        } else if (p_name.toLowerCase().equals("servlet_path")) {
            ret_type = 18;
        } else if (p_name.toLowerCase().equals("remote_user")) {
            ret_type = 19;
        } else if (p_name.toLowerCase().equals("auth_type")) {
            ret_type = 20;
        } else if (p_name.toLowerCase().equals("query_string")) {
            ret_type = 21;
        } else if (p_name.toLowerCase().equals("jvm_route")) {
            ret_type = 22;
        } else if (p_name.toLowerCase().equals("ssl_cert")) {
            ret_type = 23;
        } else if (p_name.toLowerCase().equals("ssl_cipher")) {
            ret_type = 24;
        } else if (p_name.toLowerCase().equals("ssl_session")) {
            ret_type = 25;
        } else if (p_name.toLowerCase().equals("ssl_key_size")) {
            ret_type = 26;
        }
        return ret_type;
    }

    /**
     * Header names use hyphens, and surrounding spaces are not trimmed, so " host" returns the
     * fallback 47 rather than 43.
     */
    public static byte getRequest_header_typeForName(String p_name) {
        // The fallback 47 is one past the last listed code, 46.
        byte ret_type = 47;
        if (p_name.toLowerCase().equals("accept")) {
            ret_type = 33;
        } else if (p_name.toLowerCase().equals("accept-charset")) {
            ret_type = 34;
        } else if (p_name.toLowerCase().equals("accept-encoding")) {
            ret_type = 35;
        } else if (p_name.toLowerCase().equals("accept-language")) {
            ret_type = 36;
        } else if (p_name.toLowerCase().equals("authorization")) {
            ret_type = 37;
        } else if (p_name.toLowerCase().equals("connection")) {
            ret_type = 38;
        } else if (p_name.toLowerCase().equals("content-type")) {
            ret_type = 39;
        } else if (p_name.toLowerCase().equals("content-length")) {
            ret_type = 40;
        } else if (p_name.toLowerCase().equals("cookie")) {
            ret_type = 41;
        } else if (p_name.toLowerCase().equals("cookie2")) {
            ret_type = 42;
        } else if (p_name.toLowerCase().equals("host")) {
            ret_type = 43;
        } else if (p_name.toLowerCase().equals("pragma")) {
            ret_type = 44;
        } else if (p_name.toLowerCase().equals("referer")) {
            ret_type = 45;
        } else if (p_name.toLowerCase().equals("user-agent")) {
            ret_type = 46;
        }
        return ret_type;
    }

    /**
     * Uses the same 33-based numbers as the request-header lookup but assigns them differently: 33
     * is content-type here and accept there, and content-length is 35 here but 40 there. Request
     * and response header codes must not be mixed.
     */
    public static byte getResponse_header_typeForName(String p_name) {
        // The fallback 47 is above every listed code, which run from 33 to 43.
        byte ret_type = 47;
        if (p_name.toLowerCase().equals("content-type")) {
            ret_type = 33;
        } else if (p_name.toLowerCase().equals("content-language")) {
            ret_type = 34;
        } else if (p_name.toLowerCase().equals("content-length")) {
            ret_type = 35;
        } else if (p_name.toLowerCase().equals("date")) {
            ret_type = 36;
        } else if (p_name.toLowerCase().equals("last-modified")) {
            ret_type = 37;
        } else if (p_name.toLowerCase().equals("location")) {
            ret_type = 38;
        } else if (p_name.toLowerCase().equals("set-cookie")) {
            ret_type = 39;
        } else if (p_name.toLowerCase().equals("set-cookie2")) {
            ret_type = 40;
        } else if (p_name.toLowerCase().equals("servlet-engine")) {
            ret_type = 41;
        } else if (p_name.toLowerCase().equals("status")) {
            ret_type = 42;
        } else if (p_name.toLowerCase().equals("www-authenticate")) {
            ret_type = 43;
        }
        return ret_type;
    }
}
