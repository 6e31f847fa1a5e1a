/*
 * Accepts TLS connections on a server socket, one per processRun call, and sets a read timeout and
 * starts the handshake on each. When the handshake completes, handshakeCompleted wraps the socket
 * in a new HttpsConnection and puts it on the queue that workers take from. A socket whose accept,
 * timeout setting or handshake throws IOException is closed and is not queued.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import jp.norsavia.firecat.http.HttpsConnection;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IRebuildableObj;
import jp.norsavia.util.ObjQueue;
import jp.norsavia.util.StdThread;

public class W3cHttpsConnectionReceptor extends StdThread implements HandshakeCompletedListener, IRebuildableObj
{
	ObjQueue httpConnectionQueue=null;
	private ServerSocket serverSocket=null;
	int connection_max=50;
	/**
	 * Read timeout in milliseconds set on each accepted socket.
	 */
	int socket_timeout=30000;

	public void rebuild()
	{
	}

	public long getSocket_timeout()
	{
		return socket_timeout;
	}

	public void setSocket_timeout(int socket_timeout)
	{
		this.socket_timeout=socket_timeout;
	}

	public ServerSocket getServerSocket()
	{
		return serverSocket;
	}

	public void setServerSocket(ServerSocket serverSocket)
	{
		this.serverSocket=serverSocket;
	}

	public ObjQueue getHttpConnectionQueue()
	{
		return httpConnectionQueue;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue)
	{
		this.httpConnectionQueue=httpConnectionQueue;
	}

	public void kill()
	{
	}

	protected boolean processRun()
	{
		SSLSocket socket=null;
		try
		{
			AppLogger.out.printlnDebug("Accepting new SSL connections.");
			// The server socket must return SSLSocket instances for this cast to hold.
			socket=(SSLSocket)serverSocket.accept();
			socket.setSoTimeout(socket_timeout);
			// The listener is registered before the handshake starts, so its completion reaches
			// handshakeCompleted.
			socket.addHandshakeCompletedListener(this);
			socket.startHandshake();
		}
		catch (IOException ioe)
		{
			AppLogger.out.printlnDebug("W3cHttpsConnectionReceptor ioe: " + ioe.getMessage());
			if (socket!=null)
			{
				try
				{
					socket.close();
				}
				catch (IOException closeIoe)
				{
					AppLogger.out.printlnDebug("W3cHttpsConnectionReceptor close ioe: " + closeIoe.getMessage());
				}
			}
		}
		return true;
	}

	/**
	 * Builds a new HttpsConnection for each completed handshake and hands it to the workers
	 * through httpConnectionQueue.
	 */
	public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent)
	{
		HttpsConnection httpConnection=getHttpConnectionObj();
		httpConnection.setSocket(handshakeCompletedEvent.getSocket());
		httpConnectionQueue.put(httpConnection);
		AppLogger.out.printlnDebug("SSL Connection accepted.");
	}

	public void destroy()
	{
	}

	public HttpsConnection getHttpConnectionObj()
	{
		return new HttpsConnection();
	}

	public void init(AttrContext initConfigContext)
	{
	}

	public void reuse()
	{
	}

	public void set()
	{
	}
}
