/*
 * Accepts incoming connections on a server socket and passes each one to a shared queue that
 * workers read. Each processRun call blocks in accept, applies the read timeout, wraps the socket
 * in a new HttpConnection and puts it on the queue, returning true whether or not the accept
 * succeeded. The server socket and the queue must be set before the thread is activated, because
 * processRun uses both without checking them.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import jp.norsavia.firecat.http.HttpConnection;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IRebuildableObj;
import jp.norsavia.util.ObjQueue;
import jp.norsavia.util.StdThread;

/**
 * W3C HTTP Connection Receiver<br>
 */
public class W3cHttpConnectionReceptor extends StdThread implements IRebuildableObj {

	ObjQueue httpConnectionQueue = null;

	private ServerSocket serverSocket = null;

	int connection_max = 50;
	/**
	 * Read timeout in milliseconds (30 seconds) set on every accepted socket.
	 */
	int socket_timeout = 30 * 1000;

	@Override
	public void rebuild() {

	}

	/**
	 * The int field is widened to long on return.
	 */
	public long getSocket_timeout() {
		return socket_timeout;
	}

	public void setSocket_timeout(int socket_timeout) {
		this.socket_timeout = socket_timeout;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public ObjQueue getHttpConnectionQueue() {
		return httpConnectionQueue;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue) {
		this.httpConnectionQueue = httpConnectionQueue;
	}

	public void kill() {

	}

	protected boolean processRun() {
		try {
			Socket socket = null;

			AppLogger.out.printlnDebug("Accepting new connections.");

			// Blocks until a client connects; once the server socket is closed, accept throws
			// IOException and is logged below.
			socket = serverSocket.accept();
			socket.setSoTimeout(socket_timeout);

			HttpConnection httpConnection = getHttpConnectionObj();

			httpConnection.setSocket(socket);

			httpConnectionQueue.put(httpConnection);

			AppLogger.out.printlnDebug("Connection accepted.");
		} catch (IOException ioe) {
			AppLogger.out.printlnDebug("W3cHttpConnectionReceptor ioe: "
				+ ioe.getMessage());
		}

		// An I/O failure is only logged; the result is true either way.
		return true;
	}

	@Override
	public void destroy() {

	}

	public void reuse() {

	}

	@Override
	public void init(AttrContext initConfigContext) {

	}

	public void set() {

	}

	/**
	 * Public and non-final, so a subclass can supply a different HttpConnection for each accepted
	 * socket.
	 */
	public HttpConnection getHttpConnectionObj() {
		return new HttpConnection();
	}
}
