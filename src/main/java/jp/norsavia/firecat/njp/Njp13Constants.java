/*
 * Shared codes for the NJP protocol: packet header start values for requests and responses,
 * message type codes, and byte codes for methods, special attributes, request headers and response
 * headers. Fields of an interface are implicitly public static final, so implementing classes such
 * as the request factory use them unqualified.
 */
package jp.norsavia.firecat.njp;

public interface Njp13Constants {
	int REQUEST_PACKET_HEADER_START = 0x1234;
	int RESPONSE_PACKET_HEADER_START = 0x4142;
	
	
	int NJP_SHUTDOWN_SERVER = 0x07;   // Shutdown the web server
	
	/**
	 * Each ping type has a pong one above it: NJP_PING 0x09 pairs with NJP_PONG 0x0A, and
	 * NJP_QUICK_PING 0x0B pairs with NJP_QUICK_PONG 0x0C.
	 */
	int NJP_PING = 0x09;               // low-gravity healthcheck
	int NJP_QUICK_PING = 0x0B;         // low-gravity healthcheck
	int NJP_RELOAD_CONFIG = 0x15;      // Reload server config
	
	int NJP_FORWARD_REQUEST = 0x1F;              // "simple" forward
	/**
	 * The forward chunk codes 0x21 and 0x23 sit one below the get chunk codes 0x22 and 0x24
	 * further down.
	 */
	int NJP_FORWARD_REQUEST_HEADER_CHUNK = 0x21; // chunked forward
	int NJP_FORWARD_REQUEST_BODY_CHUNK = 0x23;   // chunked forward
	int NJP_FORWARD_REQUEST_NO_CHUNK = 0x25;     // "simple" forward
	
	int NJP_PONG = 0x0A;               // low-gravity healthcheck
	int NJP_QUICK_PONG = 0x0C;         // low-gravity healthcheck
	
	int NJP_GET_REQUEST_HEADER_CHUNK = 0x22; // chunked forward
	int NJP_GET_REQUEST_BODY_CHUNK = 0x24;   // chunked forward
	
	int NJP_SEND_RESPONSE = 0x28;               // "simple" received response
	int NJP_SEND_RESPONSE_HEADER_CHUNK = 0x2A;  // chunked response
	int NJP_SEND_RESPONSE_BODY_CHUNK = 0x2C;    // chunked response
	int NJP_END_RESPONSE = 0x32;                // "simple" received response
	
	
	
	
	
	/**
	 * REQUEST METHOD CODES
	 */
	
	byte SC_METHOD_OPTIONS = 1;
	/**
	 * Method codes run from 1 to 27 with no gaps. NJP_BREAK is -1 as a Java byte, which is 0xFF
	 * when read unsigned.
	 */
	byte SC_METHOD_GET = 2;
	byte SC_METHOD_HEAD = 3;
	byte SC_METHOD_POST = 4;
	byte SC_METHOD_PUT = 5;
	byte SC_METHOD_DELETE = 6;
	byte SC_METHOD_TRACE = 7;
	byte SC_METHOD_PROPFIND = 8;
	byte SC_METHOD_PROPPATCH = 9;
	byte SC_METHOD_MKCOL = 10;
	byte SC_METHOD_COPY = 11;
	byte SC_METHOD_MOVE = 12;
	byte SC_METHOD_LOCK = 13;
	byte SC_METHOD_UNLOCK = 14;
	byte SC_METHOD_ACL = 15;
	byte SC_METHOD_REPORT = 16;
	byte SC_METHOD_VERSION_CONTROL = 17;
	byte SC_METHOD_CHECKIN = 18;
	byte SC_METHOD_CHECKOUT = 19;
	byte SC_METHOD_UNCHECKOUT = 20;
	byte SC_METHOD_SEARCH = 21;
	byte SC_METHOD_MKWORKSPACE = 22;
	byte SC_METHOD_UPDATE = 23;
	byte SC_METHOD_LABEL = 24;
	byte SC_METHOD_MERGE = 25;
	byte SC_METHOD_BASELINE_CONTROL = 26;
	byte SC_METHOD_MKACTIVITY = 27;
	/**
	 * Unknown methods use 31, which is outside the 1 to 27 range.
	 */
	byte SC_METHOD_UNKNOWN = 31;

	byte NJP_BREAK = -1;
	
	
	/**
	 * SPECIAL ATTRIBUTE NAMES
	 */
	
	byte SC_ATTR_CONTEXT = 17;
	/**
	 * Attribute codes 17 to 26 and 31 share values with method codes 17 to 26 and 31. A byte can
	 * therefore only be read correctly from its position in the packet.
	 */
	byte SC_ATTR_SERVLET_PATH = 18;
	byte SC_ATTR_REMOTE_USER = 19;
	byte SC_ATTR_AUTH_TYPE = 20;
	byte SC_ATTR_QUERY_STR = 21;
	byte SC_ATTR_JVM_ROUTE = 22;
	byte SC_ATTR_SSL_CERT = 23;
	byte SC_ATTR_SSL_CIPHER = 24;
	byte SC_ATTR_SSL_SESSION = 25;
  byte SC_ATTR_SSL_KEY_SIZE = 26;
	byte SC_ATTR_EXT = 31;
	
  
	/**
	 * REQUEST HEADERS
	 */
	
	byte SC_REQ_ACCEPT = 33;
	/**
	 * Request header codes start at 33, the first value above the highest attribute code.
	 */
	byte SC_REQ_ACCEPT_CHARSET = 34;
	byte SC_REQ_ACCEPT_ENCODING = 35;
	byte SC_REQ_ACCEPT_LANGUAGE = 36;
	byte SC_REQ_AUTHORIZATION = 37;
	byte SC_REQ_CONNECTION = 38;
	byte SC_REQ_CONTENT_TYPE = 39;
	byte SC_REQ_CONTENT_LENGTH = 40;
	byte SC_REQ_COOKIE = 41;
	byte SC_REQ_COOKIE2 = 42;
	byte SC_REQ_HOST = 43;
	byte SC_REQ_PRAGMA = 44;
	byte SC_REQ_REFERER = 45;
	byte SC_REQ_USER_AGENT = 46;
	
	byte SC_REQ_EXT = 47;
	
	/**
	 * RESPONSE HEADERS
	 */
	byte SC_RES_CONTENT_TYPE = 33;
	/**
	 * Response header codes reuse 33 onward and the extension code 47, the same values as request
	 * headers. The direction decides which table applies.
	 */
	byte SC_RES_CONTENT_LANGUAGE = 34;
	byte SC_RES_CONTENT_LENGTH = 35;
	byte SC_RES_DATE = 36;
	byte SC_RES_LAST_MODIFIED = 37;
	byte SC_RES_LOCATION = 38;
	byte SC_RES_SET_COOKIE = 39;
	byte SC_RES_SET_COOKIE2 = 40;
	byte SC_RES_SERVLET_ENGINE = 41;
	byte SC_RES_STATUS = 42;
	byte SC_RES_WWW_AUTHENTICATE = 43;
	
	byte SC_RES_EXT = 47;
	
}
