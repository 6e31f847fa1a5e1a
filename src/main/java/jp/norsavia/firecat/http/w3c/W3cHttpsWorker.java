/*
 * Runs a worker thread that serves HTTPS connections one request at a time. getNextHttpConnection
 * draws a connection from the fresh queue or the keep-alive queue, and processRun parses one
 * request with the W3C MIME parser. processRun then builds request and response cores from
 * per-request copies of the init attributes and dispatches through the matching host and weppli
 * context. Afterwards the connection is either requeued for keep-alive or drained and closed. init
 * must run first, because processRun and getCurrTimeMs use the managers it sets. processTimedEvent
 * reads the flags and start time that processRun writes, and either kills a connection whose parse
 * exceeds timeout_ms or reports a request that has run too long.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.dispatcher.IInternalRequestDispatcher;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.host.HostManager;
import jp.norsavia.firecat.http.HttpConstants;
import jp.norsavia.firecat.http.HttpsConnection;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.nsp.test.TestEcmaScript;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.firecat.weblet.HttpWebletRequestProxy;
import jp.norsavia.firecat.weblet.HttpWebletResponseProxy;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IRebuildableObj;
import jp.norsavia.util.ObjQueue;
import jp.norsavia.util.StdThread;
import jp.norsavia.util.StrVector;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.util.time.ITimedEventListener;
import jp.norsavia.util.time.TimedEvent;

import org.w3c.www.http.HttpParserException;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.HttpResponseMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeParser;

public class W3cHttpsWorker extends StdThread implements IRebuildableObj,
		HttpConstants, ITimedEventListener {

	/**
	 * Template attributes stored by init; processRun calls createCopy on it for each core, so
	 * per-request streams and messages are not written into this shared context.
	 */
	private AttrContext initAttrContext = null;

	/**
	 * Guards init so that only the first successful call sets the managers; later calls change
	 * nothing.
	 */
	private boolean fg_class_inited = false;
	ObjQueue httpConnectionQueue = null;
	ObjQueue httpConnectionQueueKeepAlive = null;
	/**
	 * Records which queue supplied the previous connection, so getNextHttpConnection can alternate
	 * between queues. It starts null, which sends the first fetch to the fresh queue first.
	 */
	ObjQueue last_processed_connQueue = null;
	private MotorManager motorManager = null;
	private HostManager hostManager = null;
	private MotorTimeManager motorTimeManager = null;
	String worker_name = "Anonymous Worker";
	String worker_scheme = "https";
	/**
	 * Limit in milliseconds (60000 = 60 s) that processTimedEvent compares against the time
	 * elapsed since curr_http_connection_processing_start_time.
	 */
	int timeout_ms = 60000;
	boolean fg_waiting_for_connection = false;
	/**
	 * Declared volatile because isProcessingConnection and processTimedEvent can read it while
	 * processRun writes it.
	 */
	volatile boolean fg_processing_connection = false;
	boolean fg_parsing_request = false;
	HttpsConnection curr_httpConnection = null;
	long curr_http_connection_processing_start_time = 0;
	private StrVector allowedProxies = null;
	String hostname = "";
	String normalized_uri = "";
	/**
	 * Set once a stuck request has been reported; while it stays true, processTimedEvent skips the
	 * stuck branch, so the dump is not repeated on every event.
	 */
	boolean fg_stuck = false;
	HttpRequestMessage httpRequestMessage = null;

	/**
	 * Synchronised, one-time setup. A missing "privilege_key_obj" attribute or a null manager
	 * surfaces as a NullPointerException, which is rethrown as ConfigRtException. Because
	 * fg_class_inited is set only after success, a failed init can be called again.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				this.initAttrContext = p_initAttrContext;
				try {
					// Init MotorManager
					this.motorManager = Motor
							.getMotorManager(p_initAttrContext
									.getAttr("privilege_key_obj"));
					// Init HostManager
					this.hostManager = this.motorManager.getHostManager();

					// Configure MotorTime manager
					this.motorTimeManager = motorManager
							.getMotorTimeManager();

				} catch (NullPointerException npe) {
					throw new ConfigRtException("Bad config", npe);
				}
				fg_class_inited = true;
			}
		}
	}

	public boolean isWaitingForConnection() {
		return fg_waiting_for_connection;
	}

	public boolean isProcessingConnection() {
		return fg_processing_connection;
	}

	public int getTimeout_ms() {
		return timeout_ms;
	}

	public String getWorker_name() {
		return worker_name;
	}

	public void setWorker_name(String worker_name) {
		this.worker_name = worker_name;
	}

	public void setTimeout_ms(int timeout_ms) {
	}

	public ObjQueue getHttpConnectionQueue() {
		return httpConnectionQueue;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue) {
		this.httpConnectionQueue = httpConnectionQueue;
	}

	public ObjQueue getHttpConnectionQueueKeepAlive() {
		return httpConnectionQueueKeepAlive;
	}

	public void setHttpConnectionQueueKeepAlive(
			ObjQueue httpConnectionQueueKeepAlive) {
		this.httpConnectionQueueKeepAlive = httpConnectionQueueKeepAlive;
	}

	public void setAllowed_proxy_arr(String[] allowed_proxy_arr) {
		this.allowedProxies = new StrVector(allowed_proxy_arr);
	}

	public void rebuild() {

	}

	public void kill() {

	}

	/**
	 * Handles exactly one request per call and returns true on every path that ends normally.
	 * Socket, timeout and parse failures close the connection silently. Any other failure gets a
	 * 400 reply and a warning log before the connection is closed.
	 */
	protected boolean processRun() {

		HttpsConnection httpConnection = null;
		// Bracketing the possibly blocking fetch lets isWaitingForConnection report an idle
		// worker.
		fg_waiting_for_connection = true;
		httpConnection = getNextHttpConnection();
		fg_waiting_for_connection = false;

		boolean has_body = false;
		OutputStream serverResponseOutputStream = null;

		try {

			fg_processing_connection = true;
			// The start time is taken before parsing, so the timeout check covers both the parse
			// and the later dispatch.
			curr_http_connection_processing_start_time = getCurrTimeMs();
			curr_httpConnection = httpConnection;

			InputStream serverRequestInputStream = httpConnection
					.getInputStream();
			serverResponseOutputStream = httpConnection.getOutputStream();
			MimeParser mimeParser = new MimeParser(serverRequestInputStream,
					new MimeParserRequestFactory());
			// processTimedEvent kills the connection if this flag stays true longer than
			// timeout_ms; the parse then fails and ends in one of the catch blocks.
			fg_parsing_request = true;
			httpRequestMessage = (HttpRequestMessage) mimeParser
					.parse();
			fg_parsing_request = false;

			// Handle reply
			HttpResponseMessage httpResponseMessage = new HttpResponseMessage();

			// Create request/response objects
			String[] transfer_encoding = httpRequestMessage
					.getTransferEncoding();
			if (transfer_encoding != null) {
				has_body = true;
			}

			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = new W3cFirecatHttpWebletRequestCore();
			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore = new W3cFirecatHttpWebletResponseCore();
			// Init response core
			AttrContext temp_initAttrContext = this.initAttrContext
					.createCopy();
			temp_initAttrContext.setAttr("w3cHttpResponseMessage",
					httpResponseMessage);
			temp_initAttrContext.setAttr("serverOutputStream",
					serverResponseOutputStream);
			w3cFirecatHttpWebletResponseCore.init(temp_initAttrContext);

			// Init request core
			temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpRequestMessage",
					httpRequestMessage);
			temp_initAttrContext.setAttr("serverInputStream",
					serverRequestInputStream);
			temp_initAttrContext.setAttr("CONNECTING_ADDR",
					httpConnection.getConnecting_addr());
			// Ports are stored as strings, so 443 becomes "443".
			temp_initAttrContext.setAttr("CONNECTING_PORT", ""
					+ httpConnection.getConnecting_port());
			temp_initAttrContext.setAttr("CONNECTING_HOST",
					httpConnection.getConnecting_host());
			temp_initAttrContext.setAttr("LOCAL_ADDR",
					httpConnection.getLocal_addr());
			temp_initAttrContext.setAttr("LOCAL_PORT",
					"" + httpConnection.getLocal_port());

			AppLogger.out.printlnDebug("CONNECTING_ADDR: "
					+ httpConnection.getConnecting_addr());
			AppLogger.out.printlnDebug("CONNECTING_PORT: "
					+ httpConnection.getConnecting_port());
			AppLogger.out.printlnDebug("CONNECTING_HOST: "
					+ httpConnection.getConnecting_host());
			AppLogger.out.printlnDebug("LOCAL_ADDR: "
					+ httpConnection.getLocal_addr());
			AppLogger.out.printlnDebug("LOCAL_PORT: "
					+ httpConnection.getLocal_port());

			temp_initAttrContext.setAttr("allowedProxies", allowedProxies);
			temp_initAttrContext.setAttr("req_scheme", worker_scheme);
			w3cFirecatHttpWebletRequestCore.init(temp_initAttrContext);
			// This must follow the request core's init, because the response is configured from
			// the initialised request.
			w3cFirecatHttpWebletResponseCore
					.configureWithRequest(w3cFirecatHttpWebletRequestCore);
			String user_agent = w3cFirecatHttpWebletRequestCore
					.getHeader("User-Agent");
			boolean fg_is_client_crawler = false;
			// Case-insensitive substring test: "Mozilla/5.0 (compatible; Googlebot/2.1)"
			// lowercases to contain "googlebot", so it is treated as a crawler, as is any agent
			// containing "crawl".
			if (user_agent != null) {
				String user_agent_lc = user_agent.toLowerCase();
				if (user_agent_lc.indexOf("googlebot") != -1
						|| user_agent_lc.indexOf("msnbot") != -1
						|| user_agent_lc.indexOf("slurp") != -1
						|| user_agent_lc.indexOf("crawl") != -1) {
					fg_is_client_crawler = true;
				}
			}

			hostname = w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri = w3cFirecatHttpWebletRequestCore
					.getNormalized_uri();
			AppLogger.out.printlnDebug("hostname: " + hostname);
			AppLogger.out.printlnDebug("normalized_uri: " + normalized_uri);

			// Ignore crawler client
			if (!hostname.equals("") && !fg_is_client_crawler) {
				// Configure Requests
				HostContextCore hostContextCore = hostManager
						.getHostContextCoreForHostname(hostname);
				// An unknown hostname falls back to the default host context rather than failing.
				if (hostContextCore == null) {
					hostContextCore = hostManager
							.getDefaultHostContextCoreForHostname();
				}
				WeppliContextCore weppliContextCore = hostContextCore
						.getWeppliContextCoreForUri(normalized_uri);

				w3cFirecatHttpWebletRequestCore
						.configureWithWeppliContextCore(weppliContextCore);

				// Map the initial request uri
				WebUri curr_webUri = w3cFirecatHttpWebletRequestCore
						.getWebUri();
				// The initial URI is mapped before a dispatcher is requested, because the
				// dispatcher is looked up with this same WebUri.
				weppliContextCore.mapInitReqUri(curr_webUri);

				// Get IInternalRequestDispatcher and invoke
				IInternalRequestDispatcher internalRequestDispatcherImpl = weppliContextCore
						.getInternalRequestDispatcher(curr_webUri, true, false);
				internalRequestDispatcherImpl
						.invoke(new HttpWebletRequestProxy(
								w3cFirecatHttpWebletRequestCore),
								new HttpWebletResponseProxy(
										w3cFirecatHttpWebletResponseCore));

				// End all output and flush
				w3cFirecatHttpWebletResponseCore.endResponse();
				serverResponseOutputStream.flush();

				// Requeue connection in connection KEEP ALIVE queue
				if (w3cFirecatHttpWebletRequestCore.isPersistableConnection()
						&& httpConnection.getIs_valid()) {
					httpConnectionQueueKeepAlive.put(httpConnection);
				} else {

					// Handle left overs if haven't
					int left_over_len = serverRequestInputStream.available();
					if (left_over_len > 0) {
						serverRequestInputStream.skip(left_over_len);
					}
					serverRequestInputStream.close();
					serverResponseOutputStream.close();
					closeHttpConnection(httpConnection);
				}
			} else {

				// Drop the request and make sure all data is read
				serverResponseOutputStream.flush();

				// Handle left overs if haven't
				int left_over_len = serverRequestInputStream.available();
				if (left_over_len > 0) {
					serverRequestInputStream.skip(left_over_len);
				}
				serverRequestInputStream.close();
				serverResponseOutputStream.close();
				closeHttpConnection(httpConnection);
			}

		} catch (SocketTimeoutException ste) {
			// Client timeouts, malformed requests and socket errors close the connection without
			// sending a reply.
			closeHttpConnection(httpConnection);
		} catch (HttpParserException hpe) {
			closeHttpConnection(httpConnection);
		} catch (SocketException se) {
			closeHttpConnection(httpConnection);
		} catch (Exception e) {
			Throwable causeException = e.getCause();
			// A SocketException wrapped inside another exception is treated like a direct socket
			// error.
			if (causeException instanceof SocketException) {
				closeHttpConnection(httpConnection);
			} else {

				try {
					// The stream is null when the failure happened before getOutputStream
					// returned, so no 400 can be written then.
					if (serverResponseOutputStream != null) {
						sendBadRequest(serverResponseOutputStream);
						serverResponseOutputStream.close();
					}
				} catch (Exception e1) {
				}

				AppLogger.out
						.printlnWarn("********** Exception Occured **********");
				AppLogger.out.printlnWarn(
						"Exception occured in w3cHttpWorker, CONNECTING_ADDR: "
								+ httpConnection.getConnecting_addr()
								+ " TIME: " + new java.util.Date());

				closeHttpConnection(httpConnection);
				try {
					// The request is dumped to the warning log only if a message object exists.
					if (httpRequestMessage != null) {
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out
								.getPrintStreamWarn());
					}
				} catch (Exception e1) {

				}

				AppLogger.out.printWarn(e);
				AppLogger.out
						.printlnWarn("/********* Exception Occured **********");

			}
		}

		// These are cleared on both normal and caught-exception paths, so processTimedEvent stops
		// checking this connection.
		fg_processing_connection = false;
		curr_httpConnection = null;

		return true;
	}

	/**
	 * Alternates priority between queues. After a fresh connection, the keep-alive queue is tried
	 * first; otherwise the fresh queue is tried first. When both are empty, the call blocks on the
	 * fresh queue alone and marks it as the last source. For example, with last = keep-alive and
	 * only the keep-alive queue non-empty, the else branch finds the fresh queue empty and returns
	 * the keep-alive connection.
	 */
	private HttpsConnection getNextHttpConnection() {
		Object ret_conn = null;

		if (last_processed_connQueue == httpConnectionQueue) {
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");
			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				// A null from get() falls through to the next source instead of being returned.
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpsConnection) ret_conn;
				}
			}

			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpsConnection) ret_conn;
				}
			}

			AppLogger.out.printlnVerb("Worker: " + worker_name
					+ " entering blocking get...");
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name
					+ " exit blocking get.");
			// Marking the fresh queue here makes the next call try the keep-alive queue first.
			last_processed_connQueue = httpConnectionQueue;

			return (HttpsConnection) ret_conn;

		} else {
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueue...");
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpsConnection) ret_conn;
				}
			}

			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpsConnection) ret_conn;
				}
			}

			AppLogger.out.printlnVerb("Worker: " + worker_name
					+ " entering blocking get...");
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name
					+ " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;

			return (HttpsConnection) ret_conn;
		}
	}

	/**
	 * The connection is closed before reuse, so it is recycled only after its socket is shut.
	 */
	private void closeHttpConnection(HttpsConnection httpConnection) {
		httpConnection.close();
		httpConnection.reuse();
	}

	public void destroy() {

	}

	/**
	 * Writes a minimal HTTP/1.0 400 reply using the platform default charset and Date.toString
	 * formatting. Socket errors are ignored, and other exceptions are logged at debug level only.
	 */
	private void sendBadRequest(OutputStream serverResponseOutputStream) {
		try {

			String reply_str = "";
			reply_str = "HTTP/1.0 400 Bad Request" + "\r\n" + "Date: "
					+ new Date() + "\r\n" + "Content-type: text/html" + "\r\n"
					+ "\r\n" + "400 Bad Request." + "\r\n";
			serverResponseOutputStream.write(reply_str.getBytes());

		} catch (SocketTimeoutException ste1) {

		} catch (SocketException se) {

		} catch (Exception e) {
			AppLogger.out.printDebug(e);
		}
	}

	/**
	 * Writes fixed 200 OK headers, then passes the parsed request and both streams to
	 * TestEcmaScript to produce the body; exceptions are printed to standard error.
	 */
	private void testReply(HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverResponseOutputStream) {

		try {
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
			serverResponseOutputStream
					.write("Server: firecat 0.6\r\n".getBytes());
			serverResponseOutputStream.write(("Date: " + new Date() + "\r\n")
					.getBytes());
			serverResponseOutputStream.write(("Last Modified: " + new Date() + "\r\n")
					.getBytes());
			serverResponseOutputStream
					.write("Content-type: text/html\r\n".getBytes());
			serverResponseOutputStream.write("\r\n".getBytes());

			TestEcmaScript testEcmaScript = new TestEcmaScript();
			testEcmaScript.service(httpRequestMessage,
					serverRequestInputStream, serverResponseOutputStream);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parse check takes precedence. For example, with start 1000 and now 62000, the elapsed
	 * 61000 exceeds 60000: during parsing the connection is killed and the flag cleared; during
	 * dispatch the host, URI and request are logged once.
	 */
	public void processTimedEvent(TimedEvent timedEvent) {
		if (fg_parsing_request
				&& getCurrTimeMs() - this.curr_http_connection_processing_start_time > timeout_ms) {
			AppLogger.out.printlnDebug("Worker: " + worker_name
					+ " request parsing timedout. Killing connection...");
			if (this.curr_httpConnection != null) {
				this.curr_httpConnection.kill();
			}
			fg_parsing_request = false;
		} else if (fg_processing_connection && (!fg_stuck)
				&& (getCurrTimeMs() - this.curr_http_connection_processing_start_time) > timeout_ms) {

			AppLogger.out.printlnErr("request is stuck: " + worker_name
					+ " http://" + hostname+ "/" + normalized_uri);
			httpRequestMessage.dump(AppLogger.out.getPrintStreamErr());
			this.fg_stuck = true;

		}
	}

	/**
	 * Delegates to motorTimeManager, so init must have run before this is called.
	 */
	public long getCurrTimeMs() {
		return this.motorTimeManager.getCurrTimeMs();
	}
}
