/*
 * Maps HTTP status codes to reason phrases and splits Host header values. It also decodes and
 * encodes chunked transfer coding on streams that can be reset for reuse, and holds the parts of a
 * request URI. The chunk decoder reads its size lines and CRLF markers through WebUtils, while the
 * encoder buffers bytes and writes each buffered run as one chunk.
 */
package jp.norsavia.firecat.http.util;

import jp.norsavia.firecat.http.HttpConstants;

/**
 * Only a static lookup is defined here; HttpConstants is implemented but none of its members are
 * used in this class.
 */
public class HttpHelper implements HttpConstants {

    /**
     * Returns the reason phrase for a status code, for example 404 gives "Not Found" and 503 gives
     * "Service Unavailable"; callers must handle a null result for any code not listed.
     */
    public static String getHttpResPhrase(int status) {
        // Stays null unless a case below matches, so the method's result is null for unknown
        // codes.
        String res_phrase = null;

        switch (status) {

        case 100:
            res_phrase = "Continue";
            break;
        case 101:
            res_phrase = "Switching Protocols";
            break;
        case 200:
            res_phrase = "OK";
            break;
        case 201:
            res_phrase = "Created";
            break;
        case 202:
            res_phrase = "Accepted";
            break;
        case 203:
            res_phrase = "Non-Authoritative Information";
            break;
        case 204:
            res_phrase = "No Content";
            break;
        case 205:
            res_phrase = "Reset Content";
            break;
        case 206:
            res_phrase = "Partial Content";
            break;
        case 300:
            res_phrase = "Multiple Choices";
            break;
        case 301:
            res_phrase = "Moved Permanently";
            break;
        case 302:
            res_phrase = "Found";
            break;
        case 303:
            res_phrase = "See Other";
            break;
        case 304:
            res_phrase = "Not Modified";
            break;
        case 305:
            res_phrase = "Use Proxy";
            break;
        // 306 is kept in the table with the phrase "Unused", so it returns a non-null phrase like
        // the other listed codes.
        case 306:
            res_phrase = "Unused";
            break;
        case 307:
            res_phrase = "Temporary Redirect";
            break;
        case 400:
            res_phrase = "Bad Request";
            break;
        case 401:
            res_phrase = "Unauthorized";
            break;
        case 402:
            res_phrase = "Payment Required";
            break;
        case 403:
            res_phrase = "Forbidden";
            break;
        case 404:
            res_phrase = "Not Found";
            break;
        case 405:
            res_phrase = "Method Not Allowed";
            break;
        case 406:
            res_phrase = "Not Acceptable";
            break;
        case 407:
            res_phrase = "Proxy Authentication Required";
            break;
        case 408:
            res_phrase = "Request Timeout";
            break;
        case 409:
            res_phrase = "Conflict";
            break;
        case 410:
            res_phrase = "Gone";
            break;
        case 411:
            res_phrase = "Length Required";
            break;
        case 412:
            res_phrase = "Precondition Failed";
            break;
        case 413:
            res_phrase = "Request Entity Too Large";
            break;
        case 414:
            res_phrase = "Request-URI Too Long";
            break;
        case 415:
            res_phrase = "Unsupported Media Type";
            break;
        case 416:
            res_phrase = "Requested Range Not Satisfiable";
            break;
        case 417:
            res_phrase = "Expectation Failed";
            break;
        case 500:
            res_phrase = "Internal Server Error";
            break;
        case 501:
            res_phrase = "Not Implemented";
            break;
        case 502:
            res_phrase = "Bad Gateway";
            break;
        case 503:
            res_phrase = "Service Unavailable";
            break;
        case 504:
            res_phrase = "Gateway Timeout";
            break;
        case 505:
            res_phrase = "Version Not Supported";
            break;
        // Covers every other value, including codes in a known class but not listed (such as 418
        // or 599), as well as zero and negative numbers.
        default:
            res_phrase = null;
            break;

        }
        return res_phrase;
    }

}
