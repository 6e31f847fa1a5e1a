/*
 * Runs as a worker thread that takes one queued HTTP connection per processRun call and parses a
 * request from it with the W3C MIME parser. It wraps the request and response in firecat weblet
 * cores and dispatches to the web application picked by host name and normalized URI. Afterwards
 * the connection either goes onto the keep-alive queue for another request or is drained, closed
 * and recycled. init must run first, since processRun and getCurrTimeMs use the managers it looks
 * up. processTimedEvent, driven by a timer, reads the flags and start time that processRun writes:
 * it kills a connection whose parse runs past timeout_ms and logs a request whose processing does.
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
import jp.norsavia.firecat.http.HttpConnection;
import jp.norsavia.firecat.http.HttpConstants;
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


public class W3cHttpWorker extends StdThread implements IRebuildableObj, HttpConstants, ITimedEventListener
{
	/**
	 * Template context that is copied for each request; init reads "privilege_key_obj" from it to
	 * find the motor manager.
	 */
	private AttrContext initAttrContext=null;
	/**
	 * Makes init do its setup once; later calls are ignored, even with a different context.
	 */
	private boolean fg_class_inited=false;
	/**
	 * Queue of new connections; the worker blocks on this one when both queues are empty.
	 */
	ObjQueue httpConnectionQueue=null;
	/**
	 * Connections kept alive after a response are put here to serve another request.
	 */
	ObjQueue httpConnectionQueueKeepAlive=null;
	/**
	 * Records which queue the last connection came from, so getNextHttpConnection tries the other
	 * queue first and neither queue starves.
	 */
	ObjQueue last_processed_connQueue=null;
	private MotorManager motorManager=null;
	private HostManager hostManager=null;
	private MotorTimeManager motorTimeManager=null;

	String worker_name="Anonymous Worker";
	String worker_scheme="http";
	/**
	 * Limit in milliseconds that processTimedEvent compares with the time elapsed since
	 * curr_http_connection_processing_start_time.
	 */
	int timeout_ms=60000;

	boolean fg_waiting_for_connection=false;
	/**
	 * Volatile because processTimedEvent and isProcessingConnection may read it from other
	 * threads.
	 */
	volatile boolean fg_processing_connection=false;
	/**
	 * True only while the request is being parsed; processTimedEvent uses it to tell a client that
	 * is slow to send from a request that is slow to process.
	 */
	boolean fg_parsing_request=false;
	HttpConnection curr_httpConnection=null;
	long curr_http_connection_processing_start_time=0;

	private StrVector allowedProxies=null;  // These hosts are allowed to act as HTTP proxies.

	String hostname="";
	String normalized_uri="";
	boolean fg_stuck=false;  // True means that req processing is stuck.
	HttpRequestMessage httpRequestMessage=null;

	/**
	 * Looks up the motor, host and time managers through the privilege key in the context. A
	 * NullPointerException from these lookups is rethrown as ConfigRtException; fg_class_inited
	 * then stays false, so a later call tries again.
	 */
	public void init(AttrContext p_initAttrContext)
	{
		// Synchronized so that two concurrent calls cannot both run the setup.
		synchronized(this)
		{
			if (!fg_class_inited)
			{

				initAttrContext=p_initAttrContext;
				try
				{
					motorManager=Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
					hostManager=motorManager.getHostManager();
					motorTimeManager=motorManager.getMotorTimeManager();

				} catch (NullPointerException npe)
				{
					throw new ConfigRtException("Bad config", npe);
				}

				fg_class_inited=true;

			}
		}
	}

	public boolean isWaitingForConnection()
	{
		return fg_waiting_for_connection;
	}

	public boolean isProcessingConnection()
	{
		return fg_processing_connection;
	}

	public int getTimeout_ms()
	{
		return timeout_ms;
	}

	public String getWorker_name()
	{
		return worker_name;
	}

	public void setWorker_name(String worker_name)
	{
		this.worker_name = worker_name;
	}

	public void setTimeout_ms(int timeout_ms)
	{
	}

	public ObjQueue getHttpConnectionQueue()
	{
		return httpConnectionQueue;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue)
	{
		this.httpConnectionQueue=httpConnectionQueue;
	}

	public ObjQueue getHttpConnectionQueueKeepAlive()
	{
		return httpConnectionQueueKeepAlive;
	}

	public void setHttpConnectionQueueKeepAlive(ObjQueue httpConnectionQueueKeepAlive)
	{
		this.httpConnectionQueueKeepAlive = httpConnectionQueueKeepAlive;
	}

	/**
	 * The hosts are passed to each request core under the "allowedProxies" attribute.
	 */
	public void setAllowed_proxy_arr(String[] allowed_proxy_arr)
	{
		allowedProxies=new StrVector(allowed_proxy_arr);
	}

	public void rebuild()
	{
	}

	public void kill()
	{
	}



	/**
	 * Handles one connection per call and returns true afterwards. Every exception from parsing or
	 * dispatch is caught below, so one bad connection does not end the worker loop.
	 */
	protected boolean processRun()
	{


		HttpConnection httpConnection=null;
		// The flag brackets a fetch that may block, so isWaitingForConnection can report idle
		// workers.
		fg_waiting_for_connection=true;
		httpConnection=getNextHttpConnection();
		fg_waiting_for_connection=false;

		HttpResponseMessage httpResponseMessage=null;
		OutputStream serverResponseOutputStream=null;
		try
		{
			fg_processing_connection=true;

			// The start time and the current connection are set before parsing, so
			// processTimedEvent can measure this request from its start.
			curr_http_connection_processing_start_time=getCurrTimeMs();
			curr_httpConnection=httpConnection;


			InputStream serverRequestInputStream=httpConnection.getInputStream();
			serverResponseOutputStream=httpConnection.getOutputStream();


			MimeParser mimeParser=new MimeParser(serverRequestInputStream, new MimeParserRequestFactory());
			fg_parsing_request=true;
			// Parsing blocks on the socket; if it runs past timeout_ms, processTimedEvent may kill
			// the connection.
			httpRequestMessage=(HttpRequestMessage)mimeParser.parse();
			fg_parsing_request=false;

			httpResponseMessage=new HttpResponseMessage();



			boolean has_body=false;
			String[] transfer_encoding=httpRequestMessage.getTransferEncoding();
			if (transfer_encoding!=null)
			{
				has_body=true;
			}

			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore=new W3cFirecatHttpWebletRequestCore();
			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore=new W3cFirecatHttpWebletResponseCore();

			// Each core gets its own copy of initAttrContext, so the attributes for one request
			// stay out of the shared template and out of the other core.
			AttrContext temp_initAttrContext=initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpResponseMessage",httpResponseMessage);
			temp_initAttrContext.setAttr("serverOutputStream",serverResponseOutputStream);
			w3cFirecatHttpWebletResponseCore.init(temp_initAttrContext);



			temp_initAttrContext=initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpRequestMessage",httpRequestMessage);
			temp_initAttrContext.setAttr("serverInputStream",serverRequestInputStream);

			temp_initAttrContext.setAttr("CONNECTING_ADDR", httpConnection.getConnecting_addr());
			// Ports are stored as strings by concatenating them with "".
			temp_initAttrContext.setAttr("CONNECTING_PORT", "" + httpConnection.getConnecting_port());
			temp_initAttrContext.setAttr("CONNECTING_HOST", httpConnection.getConnecting_host());
			temp_initAttrContext.setAttr("LOCAL_ADDR", httpConnection.getLocal_addr());
			temp_initAttrContext.setAttr("LOCAL_PORT", "" + httpConnection.getLocal_port());

			AppLogger.out.printlnDebug("CONNECTING_ADDR: " + httpConnection.getConnecting_addr());
			AppLogger.out.printlnDebug("CONNECTING_PORT: " + httpConnection.getConnecting_port());
			AppLogger.out.printlnDebug("CONNECTING_HOST: " + httpConnection.getConnecting_host());
			AppLogger.out.printlnDebug("LOCAL_ADDR: " + httpConnection.getLocal_addr());
			AppLogger.out.printlnDebug("LOCAL_PORT: " + httpConnection.getLocal_port());

			temp_initAttrContext.setAttr("allowedProxies",allowedProxies);
			temp_initAttrContext.setAttr("req_scheme",worker_scheme);
			w3cFirecatHttpWebletRequestCore.init(temp_initAttrContext);



			// Configures the response core from the request core, so the request core must be
			// initialised first.
			w3cFirecatHttpWebletResponseCore.configureWithRequest(w3cFirecatHttpWebletRequestCore);


			// *** Filter crawler
			String user_agent=w3cFirecatHttpWebletRequestCore.getHeader("User-Agent");


			// A request whose lower-cased User-Agent contains one of the listed markers skips
			// dispatch; its connection is flushed and closed with nothing written. For example,
			// "MyCrawler/1.0" becomes "mycrawler/1.0", which contains "crawl".
			boolean fg_is_client_crawler = false;
			if (user_agent!=null)
			{
				String user_agent_lc=user_agent.toLowerCase();
				if (user_agent_lc.indexOf("googlebot")!=-1 || user_agent_lc.indexOf("msnbot")!=-1 ||
						user_agent_lc.indexOf("slurp")!=-1 || user_agent_lc.indexOf("crawl")!=-1)
				{
					fg_is_client_crawler=true;
				}
			}


			hostname=w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri=w3cFirecatHttpWebletRequestCore.getNormalized_uri();
			AppLogger.out.printlnDebug("hostname: " + hostname);
			AppLogger.out.printlnDebug("normalized_uri: " + normalized_uri);

			// An empty host name also takes the else branch, which writes no response.
			if (!hostname.equals("") && !fg_is_client_crawler)
			{
				HostContextCore hostContextCore=hostManager.getHostContextCoreForHostname(hostname);

				// A host name with no context of its own falls back to the default host context.
				if (hostContextCore==null)
				{
					hostContextCore=hostManager.getDefaultHostContextCoreForHostname();
				}


				// Picks the web application by URI within the host. The request core is bound to
				// it before its WebUri is read and mapped, and the dispatcher then invokes the
				// handler through proxies over both cores.
				WeppliContextCore weppliContextCore=hostContextCore.getWeppliContextCoreForUri(normalized_uri);
				w3cFirecatHttpWebletRequestCore.configureWithWeppliContextCore(weppliContextCore);
				WebUri curr_webUri=w3cFirecatHttpWebletRequestCore.getWebUri();
				weppliContextCore.mapInitReqUri(curr_webUri);
				IInternalRequestDispatcher internalRequestDispatcherImpl=weppliContextCore.getInternalRequestDispatcher(curr_webUri, true, false);
				internalRequestDispatcherImpl.invoke(new HttpWebletRequestProxy(w3cFirecatHttpWebletRequestCore), new HttpWebletResponseProxy(w3cFirecatHttpWebletResponseCore));
				// endResponse finishes the response before the flush pushes it to the socket.
				w3cFirecatHttpWebletResponseCore.endResponse();
				serverResponseOutputStream.flush();



				// The connection is reused only if the request allows a persistent connection and
				// the connection is still valid; otherwise it is drained and closed.
				if (w3cFirecatHttpWebletRequestCore.isPersistableConnection() && httpConnection.getIs_valid())
				{
					//keep connection alive
					httpConnectionQueueKeepAlive.put(httpConnection);
				}
				else
				{
					// *** count left over inputstream's length
					// skip the left over from the inputstream if available
					int left_over_len=serverRequestInputStream.available();

					// available() counts only the bytes readable without blocking, so this
					// discards request data already buffered, not necessarily all of the rest of
					// the body.
					if (left_over_len>0)
					{
						serverRequestInputStream.skip(left_over_len);
					}

					serverRequestInputStream.close();
					serverResponseOutputStream.close();
					closeHttpConnection(httpConnection);
				}

			}
			else
			{
				serverResponseOutputStream.flush();

				// *** count left over inputstream's length
				// skip the left over from the inputstream if available
				int left_over_len=serverRequestInputStream.available();

				if (left_over_len>0)
				{
					serverRequestInputStream.skip(left_over_len);
				}

				serverRequestInputStream.close();
				serverResponseOutputStream.close();
				closeHttpConnection(httpConnection);
			}


		}
		catch (java.net.SocketTimeoutException ste)
		{
			// A read timeout, like the parse-error and socket-error cases below, closes the
			// connection without sending a reply.
			closeHttpConnection(httpConnection);
		}
		catch (org.w3c.www.http.HttpParserException hpe)
		{
			closeHttpConnection(httpConnection);
		}
		catch (java.net.SocketException se)
		{
			//fail silently
			closeHttpConnection(httpConnection);
		}
		catch (Exception e)
		{

			// A socket error wrapped in another exception is closed quietly, the same as a direct
			// SocketException.
			Throwable causeException=e.getCause();
			if (causeException instanceof java.net.SocketException)
			{
				closeHttpConnection(httpConnection);
			}
			else
			{
				try
				{
					// The stream is null if the failure happened before getOutputStream, and then
					// no 400 reply is tried.
					if (serverResponseOutputStream!=null)
					{
						sendBadRequest(serverResponseOutputStream);
						serverResponseOutputStream.close();
					}
				}
				catch (Exception e2)
				{
				}
				AppLogger.out.printlnWarn("********** Exception Occured **********");
				AppLogger.out.printlnWarn("Exception occured in w3cHttpWorker, CONNECTING_ADDR: " + httpConnection.getConnecting_addr() + " TIME: "  + new Date());
				closeHttpConnection(httpConnection);
				try
				{
					// Dumps the parsed request, if there is one, to the warning stream; any
					// failure while dumping is ignored.
					if (httpRequestMessage!=null)
					{
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out.getPrintStreamWarn());
					}
				}
				catch(Exception e3)
				{
				}
				AppLogger.out.printWarn(e);
				AppLogger.out.printlnWarn("/********* Exception Occured **********");
			}


		}

		// Both are cleared on every path, so processTimedEvent ignores this worker until the next
		// connection starts.
		fg_processing_connection=false;
		curr_httpConnection=null;

		return true;
	}

	// Alternates between the two queues, trying first the one not served last;
	// falls back to a blocking get on httpConnectionQueue.
	private HttpConnection getNextHttpConnection()
	{
		Object ret_conn=null;

		// On the first call last_processed_connQueue is null, so the else branch runs and tries
		// httpConnectionQueue first. After a new connection is served, the keep-alive queue is
		// tried first on the next call.
		if (last_processed_connQueue==httpConnectionQueue)
		{
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");
			if (httpConnectionQueueKeepAlive.size()>0)
			{
				// size()>0 only hints that an item is there; another worker may take it first, so
				// get() can return null and the next option is tried.
				ret_conn=httpConnectionQueueKeepAlive.get();

				if (ret_conn!=null)
				{
					last_processed_connQueue=httpConnectionQueueKeepAlive;
					return (HttpConnection)ret_conn;
				}
			}

			if (httpConnectionQueue.size()>0)
			{
				ret_conn=httpConnectionQueue.get();

				if (ret_conn!=null)
				{
					last_processed_connQueue=httpConnectionQueue;
					return (HttpConnection)ret_conn;
				}
			}

			// **** by here, neither queues returned anything.
			AppLogger.out.printlnVerb("Worker: " + worker_name + " entering blocking get...");
			// Only httpConnectionQueue is waited on; the keep-alive queue is checked again on the
			// next call.
			ret_conn=httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue=httpConnectionQueue;
			return (HttpConnection)ret_conn;

		}
		else
		{
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueue...");
			if (httpConnectionQueue.size()>0)
			{
				ret_conn=httpConnectionQueue.get();
				if (ret_conn!=null)
				{
					last_processed_connQueue=httpConnectionQueue;
					return (HttpConnection)ret_conn;
				}
			}

			if (httpConnectionQueueKeepAlive.size()>0)
			{
				ret_conn=httpConnectionQueueKeepAlive.get();
				if (ret_conn!=null)
				{
					last_processed_connQueue=httpConnectionQueueKeepAlive;
					return (HttpConnection)ret_conn;
				}
			}

			// **** by here, neither queues returned anything.
			AppLogger.out.printlnVerb("Worker: " + worker_name + " entering blocking get...");
			ret_conn=httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue=httpConnectionQueue;
			return (HttpConnection)ret_conn;
		}
	}

	/**
	 * Closes the connection, then calls reuse on the same object; each catch block in processRun
	 * goes through here.
	 */
	private void closeHttpConnection(HttpConnection httpConnection)
	{
		httpConnection.close();
		httpConnection.reuse();
	}

	public void destroy()
	{
	}

	/**
	 * Writes a minimal HTTP/1.0 400 reply whose Date header is Date.toString(), encoded in the
	 * platform default charset. Write failures are swallowed so that the caller's cleanup goes on.
	 */
	private void sendBadRequest(OutputStream serverResponseOutputStream)
	{
		try
		{
			String reply_str="";
			reply_str="HTTP/1.0 400 Bad Request\r\nDate: " + new Date() + "\r\n" +
			"Content-type: text/html\r\n" +
			"\r\n" +
			"400 Bad Request." +
			"\r\n";
			serverResponseOutputStream.write(reply_str.getBytes());
		}
		catch (java.net.SocketTimeoutException ste)
		{
		}
		catch (java.net.SocketException se)
		{
			//fail silently.
		}
		catch (Exception e)
		{
			AppLogger.out.printDebug(e);
		}
	}

	/**
	 * Writes fixed 200 OK headers by hand and leaves the body to TestEcmaScript; any exception is
	 * printed to standard error.
	 */
	private void testReply(HttpRequestMessage httpRequestMessage, InputStream serverRequestInputStream, OutputStream serverResponseOutputStream)
	{

		try
		{
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
			serverResponseOutputStream.write("Server: firecat 0.6\r\n".getBytes());
			serverResponseOutputStream.write(("Date: " + new Date() + "\r\n").getBytes());
			serverResponseOutputStream.write(("Last Modified: " + new Date() + "\r\n").getBytes());
			serverResponseOutputStream.write("Content-type: text/html\r\n".getBytes());
			serverResponseOutputStream.write("\r\n".getBytes());

			TestEcmaScript testEcmaScript=new TestEcmaScript();
			testEcmaScript.service(httpRequestMessage, serverRequestInputStream, serverResponseOutputStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Parsing past timeout_ms kills the connection and clears the parse flag, so this fires once
	 * per parse. Processing past it logs the request and sets fg_stuck, so the stuck message is
	 * not repeated. For example, with timeout_ms 60000, a start at 1000 and a time now of 61001,
	 * the elapsed 60001 is over the limit.
	 */
	public void processTimedEvent(TimedEvent timedEvent)
	{

		if (fg_parsing_request && (getCurrTimeMs()-curr_http_connection_processing_start_time>timeout_ms))
		{
			AppLogger.out.printlnDebug("Worker: " + worker_name + " request parsing timedout. Killing connection...");
			if (curr_httpConnection!=null)
			{
				curr_httpConnection.kill();
			}
			fg_parsing_request=false;
		}
		else if (fg_processing_connection && !fg_stuck && getCurrTimeMs()-curr_http_connection_processing_start_time>timeout_ms)
		{
			AppLogger.out.printlnErr("request is stuck: " + worker_name + " http://" + hostname + "/" + normalized_uri);
			httpRequestMessage.dump(AppLogger.out.getPrintStreamErr());
			fg_stuck=true;
		}
	}

	/**
	 * Reads the time from the motor time manager, so init must have run.
	 */
	public long getCurrTimeMs()
	{

		return motorTimeManager.getCurrTimeMs();
	}
}
