/*
 * Runs one server loop on its own thread: each pass accepts a single connection, parses one
 * request from it, acts on reload or shutdown requests through the registered handlers, and closes
 * the connection. stop() and pause() only set flags that the loop checks between connections, so a
 * worker blocked in accept or in a read keeps waiting; killSocket() closes the current input
 * stream to end a read. worker_status_run and worker_status_pause report what the loop is actually
 * doing, while the action flags record what was asked.
 */
package jp.norsavia.firecat.njp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import jp.norsavia.firecat.config.IRefreshHandler;
import jp.norsavia.firecat.core.IShutdownHandler;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.njp.Njp13Constants;
import jp.norsavia.firecat.njp.Njp13Request;

public class Njp13Worker 
implements Njp13Constants, Runnable {
	
	static int REQ_BUFF_SIZE = 2048;
	static int MAX_REQ_BUFF_SIZE = 2048*1024;
	static final String CRLF = "\r\n";
	
	/**
	 * Cleared to zeros before each connection; run() also holds its lock for the whole loop.
	 */
	protected byte[] req_buff_recyclable;
	protected byte[] req_buff_large;
	
	private ServerSocket serverSocket = null;
	private Njp13RequestComplexParser njp13RequestComplexParser = new Njp13RequestComplexParser();
	private String worker_name;
	/**
	 * Set once a reload or shutdown request has come in, and never cleared in this class.
	 */
	private boolean fg_skip_stop = false;
	/**
	 * Zero is passed to setSoTimeout, which means reads wait with no time limit.
	 */
	int worker_socket_timeout = 0;

	protected volatile boolean worker_action_run = false;
	protected volatile boolean worker_status_run = false;
	
	protected volatile boolean worker_action_pause = false;
	protected volatile boolean worker_status_pause = false;
	
	private InputStream currentInputStream = null;
	
	private IShutdownHandler iShutdownHandler = null;
	private IRefreshHandler iRefreshHandler = null;
	

	
	public Njp13Worker(ServerSocket serverSocket, String worker_name) {
		req_buff_recyclable = new byte[REQ_BUFF_SIZE];
		this.serverSocket = serverSocket;
		this.worker_name = worker_name;
	}
	
	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}
	
	public void setRefreshHandler(IRefreshHandler iRefreshHandler) {
		this.iRefreshHandler = iRefreshHandler;
	}
	
	public void setShutdownHandler(IShutdownHandler iShutdownHandler) {
		this.iShutdownHandler = iShutdownHandler;
	}
	
	public boolean isRunning() {
		return this.worker_status_run;
	}
	
	public boolean isSkip_stop() {
		return fg_skip_stop;
	}
	
	@Override public void run() {
		// Keeps a second call, such as from another thread while the loop runs, from starting
		// another loop on this worker.
		if (this.worker_action_run == true) {
			return;
		}
		
		this.worker_action_run = true;
		this.worker_status_run = true;
		AppLogger.out.printlnDebug( this.worker_name + " is running");
		
		synchronized(req_buff_recyclable) {

			while (worker_action_run) {
				
				// Spins without sleeping while paused; a pause is only noticed between
				// connections.
				while (worker_action_run && worker_action_pause) {
					worker_status_pause = true;
				}
				
				worker_status_pause = false;
				
				if (worker_action_run) {
					
					try {
						doProcess();
					} catch (Exception e) {
						e.printStackTrace();
						// An exception out of doProcess, such as from accept, ends run() here with
						// worker_status_run still true.
						return;
					}
					
				}
				
			}
			
			// Reached only after stop() has cleared worker_action_run.
			worker_status_run = false;
			
			return;
			
		} // sync
		
	} // run
	
	public void stop() {
		this.worker_action_run = false;
	}
	
	public boolean isPaused() {
		return worker_status_pause;
	}

	
	public void pause ( )
	{
	  this.worker_action_pause = true;
	}

	
	public void unpause ( )
	{
	  this.worker_action_pause = false;
	}
	
	/**
	 * Closing a socket's input stream closes the socket, so a thread blocked reading it gets an
	 * exception and doProcess goes to its finally block.
	 */
	public void killSocket() {
		try {
			if (currentInputStream != null) {
				currentInputStream.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private void doProcess() throws Exception {
		// Blocks until a client connects; one connection is handled fully before the next accept.
		Socket socket = serverSocket.accept();
		currentInputStream = socket.getInputStream();
		InputStream serverRequestInputStream = currentInputStream;
		OutputStream serverResponseOutputStream = socket.getOutputStream();
		socket.setSoTimeout(worker_socket_timeout);
		
		for(int i=0; i<REQ_BUFF_SIZE; i++) {
			req_buff_recyclable[i] = 0;
		}
		
		byte[] req_buff = req_buff_recyclable;
		
		try {
		   	int in_byte_read_int = 0;
	    	
	    	if (in_byte_read_int == req_buff.length) {
			   	
		   	}
		   	

			// Parse failures are caught below and printed, so a bad request ends only this
			// connection and the loop goes on.
			Njp13Request njp13Request = njp13RequestComplexParser.parse(serverRequestInputStream, serverResponseOutputStream);
			
			// Reload and shutdown both set fg_skip_stop before their handler runs; the handler
			// gets null and is skipped if none was registered.
			if (njp13Request.getReq_type() == NJP_RELOAD_CONFIG) {
				fg_skip_stop = true;
			
				if (iRefreshHandler != null) {
					iRefreshHandler.handleRefresh(null);
				}
			} else if (njp13Request.getReq_type() == NJP_SHUTDOWN_SERVER) {
				fg_skip_stop = true;
			
				if (iShutdownHandler != null) {
					iShutdownHandler.handleShutdown(null);
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		
		} finally {
			// Streams and socket are closed whatever the outcome, so each connection carries at
			// most one request.
			serverRequestInputStream.close();
			serverResponseOutputStream.close();
			socket.close();
		}
	}
	
	public static void main(String[] args) {

		try {
			// Test entry point on port 9009; a port already in use exits with status -1, and other
			// errors are only printed.
			ServerSocket serverSocket = new ServerSocket(9009);
			
			Njp13Worker njp13Worker = new Njp13Worker(serverSocket, "Test Worker");
			
			Thread workerThread = new Thread(njp13Worker);
			workerThread.start();
		
		} catch (BindException be) {
			be.printStackTrace();
			
			System.exit(-1);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

}
