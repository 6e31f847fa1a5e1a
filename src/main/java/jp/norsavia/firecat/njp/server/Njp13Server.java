/*
 * Runs a pool of Njp13Worker threads that all accept on one ServerSocket bound to server_port.
 * init must run first: it looks up the motor manager using the privilege_key_obj attribute and
 * creates the worker vectors that stop and run depend on. run holds the object lock while it opens
 * or reopens the socket when the port has changed. It then grows the pool up to
 * worker_thread_count or stops workers from the tail until the pool fits, so calling it again
 * after changing the port or the count reconfigures the server. Workers flagged skip_stop are
 * passed over when stopping.
 */
package jp.norsavia.firecat.njp.server;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Vector;

import jp.norsavia.firecat.connector.NetServer;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigRtException;

public class Njp13Server implements Runnable, NetServer {
	private AttrContext initAttrContext =  null;
	/**
	 * Set only after init succeeds, so later init calls return without replacing the context or
	 * the vectors.
	 */
	private boolean fg_class_inited = false;
	protected int server_port = 9009;
	protected int worker_thread_count = 5;
	/**
	 * Copied into each new worker's socket timeout at creation; changing it later does not affect
	 * workers already running.
	 */
	protected int worker_timeout_ms = 150000;
	/**
	 * Holds Njp13Worker objects in creation order; stop and the shrink loop cast each element to
	 * Njp13Worker.
	 */
	protected Vector httpWorkerVector;
	/**
	 * Holds each worker's thread, added in the same order as httpWorkerVector.
	 */
	protected Vector httpWorkerThreadVector;
	protected boolean fg_is_shutdown = false;
	private ServerSocket serverSocket;
	/**
	 * When null, new workers get no refresh or shutdown handler.
	 */
	private MotorManager motorManager = null;
	private boolean fg_initialized = false;
	
	@Override public void init(AttrContext attrContext) {
		// Locking on this makes init and run mutually exclusive on one instance.
		synchronized (this) {
			
			if (fg_class_inited) {
				return;
			}

			initAttrContext = attrContext;
			
			try {
				// A NullPointerException here, such as from a null context, becomes
				// ConfigRtException, and fg_class_inited stays false so init can be called again.
				motorManager = Motor.getMotorManager(initAttrContext.getAttr("privilege_key_obj"));
				httpWorkerVector = new Vector(worker_thread_count);
				httpWorkerThreadVector = new Vector(worker_thread_count);
			} catch (NullPointerException npe) {
				throw new ConfigRtException("Bad config", npe);
			}
			
			fg_class_inited = true;
			
		}
	}
	
	@Override public void destroy() {
	
	}
	
	@Override public boolean isShutdown() {
		return fg_is_shutdown;
	}
	
	@Override public void kill() {
	
	}
	
	@Override public void shutdown() {
	
	}
	
	@Override public void rebuild() {
	
	}
	
	public void reuse() {
	
	}
	
	public void set() {
	
	}
	
	@Override public void start() {
		// start runs run on the caller's thread, so it returns once the pool is adjusted, while
		// the worker threads keep running.
		run();
	}
	
	@Override public void stop() {
		Njp13Worker worker;
		// The size is read once; init must already have created httpWorkerVector.
		int size = httpWorkerVector.size();
		for(int i=0; i<size; i++) {
			worker = (Njp13Worker) httpWorkerVector.get(i);
			
			// Workers that handled a reload or shutdown request are not stopped here.
			if (worker.isSkip_stop()) {
				continue;
			}
				
			worker.stop();
		}
	}
	
	@Override public int getPort() {
		return server_port;
	}
	
	@Override public void setPort(int port) {
		server_port = port;
	}
	
	@Override public int getWorker_count() {
		return worker_thread_count;
	}
	
	@Override public void setWorker_count(int worker_count) {
		worker_thread_count = worker_count;
	}
	
	@Override public int getWorker_timeout_ms() {
		return worker_timeout_ms;
	}
	
	@Override public void setWorker_timeout_ms(int worker_timeout_ms) {
		this.worker_timeout_ms = worker_timeout_ms;
	}
	
	@Override public void run() {
		synchronized (this) {
			try {
				// With no socket, or one bound to another port, any old socket is closed (errors
				// ignored), its workers stopped and both vectors emptied, so the loop below builds
				// a full pool on the new socket.
				if (serverSocket == null || serverSocket.getLocalPort() != server_port) {
					if (serverSocket != null) {
						try {
							serverSocket.close();
						} catch (IOException se) {}
						stop();
						httpWorkerVector.clear();
						httpWorkerThreadVector.clear();
					}
					serverSocket = new ServerSocket(server_port);
				}
				
				AppLogger.out.printlnDebug("Njp13 Server running...");
				
				AppLogger.out.printlnDebug("Njp13 Server listening on port: " + server_port);
				AppLogger.out.printlnDebug("worker_thread_count: " + worker_thread_count);
				
				// For example, with 3 workers and a count of 5, workers 3 and 4 are added; with 7
				// workers and a count of 5, two are stopped and removed.
				int worker_thread_count_curr = httpWorkerVector.size();
				
				if (worker_thread_count_curr < worker_thread_count) {
					Njp13Worker worker;
					String worker_name;
					Thread workerThread;
					
					for(int i= worker_thread_count_curr; i < worker_thread_count; i++) {
						AppLogger.out.printlnDebug("Creating running...");
						
						worker_name = "Njp13Worker " + i;
						// Every worker gets the same ServerSocket and is named by its index.
						worker = new Njp13Worker(serverSocket, worker_name);
						worker.worker_socket_timeout = worker_timeout_ms;
						
						// Run from main there is no motor: the worker only answers.
						if (motorManager != null) {
							worker.setRefreshHandler(motorManager.getRefreshHandler());
							worker.setShutdownHandler(motorManager.getShutdownHandler());
						}
						
						workerThread = new Thread(worker, worker_name);
						// The thread starts before the worker is recorded in the vectors.
						workerThread.start();
						
						httpWorkerVector.add(worker);
						httpWorkerThreadVector.add(workerThread);
					}
					
				}
				else if (worker_thread_count_curr > worker_thread_count) {
					Njp13Worker worker;
					
					// Each pass stops and removes one worker until the vector size equals
					// worker_thread_count.
					while (httpWorkerVector.size() > worker_thread_count) {
						worker = (Njp13Worker) httpWorkerVector.get(httpWorkerVector.size()-1);
						
						// Workers that handled a reload or shutdown request are not stopped; take the one before it.
						if (worker.isSkip_stop()) {
							worker = (Njp13Worker) httpWorkerVector.get(httpWorkerVector.size()-2);
						}
						
						worker.stop();
						// remove(Object) drops the chosen worker, which may be the second-to-last
						// entry rather than the last.
						httpWorkerVector.remove(worker);
						
					}
					
				}

			} catch (BindException be) {
				// A port already in use ends the whole JVM with status -1; any other exception is
				// only printed, and run returns.
				be.printStackTrace();
				
				System.exit(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		
		} // synchronized
		
	}
	
	/** Console print
	 * 
	 * @param str
	 */
	protected void console_println(String str) {
		// Prints the text unchanged to standard output.
		System.out.println(str);
	}
	
	protected void log_println(String str) {
		// Prints to standard output with a "Log:" prefix.
		System.out.println("Log:" + str);
	}
	
	public static void main(String[] args) {

		try {
			Njp13Server njp13Server = new Njp13Server();
			// Started from main with an empty AttrContext, the server keeps its default port 9009
			// and five workers, and run executes on its own thread.
			njp13Server.init(new AttrContext());
			
			Thread serverThread = new Thread(njp13Server);
			serverThread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
