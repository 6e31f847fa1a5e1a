/*
 * Runs an HTTP server made of one listening socket, one connection receptor thread and a pool of
 * workers, all sharing two connection queues. init creates the queues, the receptor and the
 * manager references once. rebuild applies the stored settings by reopening the socket when the
 * port changes, growing or shrinking the worker pool and pushing the queues, timeout, names and
 * allowed proxies to every worker. start activates the receptor and the workers; stop passivates
 * them and waits until no worker holds a connection. shutdown stops if running, shuts down every
 * thread and closes the socket. The needed order is init, setters, rebuild, then start, since
 * start does nothing until rebuild has set the ready flag.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import jp.norsavia.firecat.config.PrevAttrContainer;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.http.HttpServer;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjQueue;
import jp.norsavia.util.config.ConfigRtException;

public class W3cHttpServer implements HttpServer {

	/**
	 * Kept so each worker created in rebuild gets its own copy of the init context.
	 */
	private AttrContext initAttrContext = null;

	/**
	 * Makes a second init call a no-op.
	 */
	private boolean fg_class_inited = false;

	private MotorManager motorManager = null;
	private MotorTimeManager motorTimeManager = null;

	/**
	 * Settings store read by the getters; its changed marker is reset at the end of each
	 * successful rebuild.
	 */
	PrevAttrContainer attrs;

	/**
	 * Workers in index order; the index becomes the worker's name, and shrinking removes from
	 * index 0.
	 */
	protected Vector w3cHttpWorkerVector = null;

	/**
	 * Filled by the receptor and handed to every worker; the keep-alive queue below goes only to
	 * workers.
	 */
	ObjQueue httpConnectionQueue = null;
	ObjQueue httpConnectionQueueKeepAlive = null;

	/**
	 * Set only at the end of a successful rebuild and cleared at its start; start checks it.
	 */
	protected boolean fg_server_ready = false;
	protected boolean fg_server_running = false;
	private boolean fg_is_shutdown = false;

	private ServerSocket serverSocket = null;

	private W3cHttpConnectionReceptor w3cHttpConnectionReceptor = null;

	/**
	 * Parsed into a fresh array for each worker on every rebuild, so a new value reaches workers
	 * only after rebuild.
	 */
	private String allowed_proxy_comma_delimited_str = "";

	@Override
	public void init(AttrContext p_initAttrContext) {
		// The lock plus the flag ensure concurrent calls create a single set of queues and a
		// single receptor.
		synchronized(this){
			if(!fg_class_inited){
				initAttrContext = p_initAttrContext;

				try {
					// Any NullPointerException raised while wiring these objects is reported as a
					// bad configuration.
					motorManager = Motor.getMotorManager(p_initAttrContext
						.getAttr("privilege_key_obj"));

					motorTimeManager = motorManager.getMotorTimeManager();

					w3cHttpWorkerVector = new Vector();
					attrs = new PrevAttrContainer();
					httpConnectionQueue = new ObjQueue();
					httpConnectionQueueKeepAlive = new ObjQueue();

					/**
					 * Setup w3cHttpConnectionReceptor
					 */
					AppLogger.out.printlnDebug("Creating W3cHttpConnectionReceptor...");

					w3cHttpConnectionReceptor = new W3cHttpConnectionReceptor();

					AppLogger.out.printlnDebug("Created W3cHttpConnectionReceptor.");
				} catch (NullPointerException npe) {
					throw new ConfigRtException("Bad config", npe);
				}
				
				// Set only after the wiring succeeds, so an init that threw can be called again.
				fg_class_inited = true;
			}
		}
	}

	@Override
	public boolean isShutdown() {
		return fg_is_shutdown;
	}

	public boolean isReady() {
		return fg_server_ready;
	}

	public boolean isRunning() {
		return fg_server_running;
	}

	/**
	 * Rebuild
	 */
	@Override
	public void rebuild() {
		synchronized (this) {
			try {
				// A running server is stopped first, so workers are passivated before their
				// settings change; it stays stopped until start is called again.
				if (fg_server_running) {
					stop();
				}

				// Cleared so start refuses to run while rebuilding or after a rebuild that threw.
				fg_server_ready = false;

				AppLogger.out.printlnDebug("Building w3c Http Server...");

				/**
				 * Setup ServerSocket
				 */
				if ((serverSocket == null)
						|| (serverSocket.getLocalPort() != getPort())) {
					if (serverSocket != null) {
						try {
							serverSocket.close();
						} catch (IOException ioe) {

						}
						serverSocket = null;
					}

					// Connections still queued from the old socket are discarded.
					httpConnectionQueue.removeAll();
					httpConnectionQueueKeepAlive.removeAll();

					// If binding fails, the exception leaves serverSocket null and the ready flag
					// false.
					serverSocket = new ServerSocket(getPort());

					if (w3cHttpConnectionReceptor.isRunning()) {
						w3cHttpConnectionReceptor.passivate();

						// Spins without sleeping until the receptor reports it has stopped, and
						// only then hands it the new socket and queue.
						while (w3cHttpConnectionReceptor.isRunning()) {

						}
					}

					w3cHttpConnectionReceptor.setServerSocket(serverSocket);
					w3cHttpConnectionReceptor
						.setHttpConnectionQueue(httpConnectionQueue);
				}

				AppLogger.out
					.printlnDebug("W3c Http Server listening on port: "
						+ getPort());

				int worker_count = getWorker_count();

				// Example: 5 configured with 3 existing gives 2, so two workers are created; 2
				// configured with 5 existing gives -3, so the workers at indexes 0, 1 and 2 are
				// removed.
				int worker_count_diff = worker_count - w3cHttpWorkerVector.size();

				if (worker_count_diff < 0) {
					// Remove worker
					while (worker_count_diff != 0) {
						W3cHttpWorker temp_worker = (W3cHttpWorker) w3cHttpWorkerVector
							.remove(0);

						// A removed worker is taken off the per-minute timer before it is shut
						// down.
						motorTimeManager
							.removePerMinuteTimedEventListener(temp_worker);

						temp_worker.shutdown();

						worker_count_diff++;
					}
				} else if (worker_count_diff > 0) {
					// Add worker
					while (worker_count_diff != 0) {
						W3cHttpWorker w3cHttpWorker = new W3cHttpWorker();
						w3cHttpWorker.init(initAttrContext.createCopy());

						w3cHttpWorkerVector.add(w3cHttpWorker);

						motorTimeManager.addPerMinuteTimedEventListener(w3cHttpWorker);

						worker_count_diff--;
					}
				}

				// Every worker, old or new, is given the current queues, timeout, name and proxy
				// list and then rebuilt; names follow the index, so after a shrink the remaining
				// workers are renamed from 0.
				for (int i = 0; i < worker_count; i++) {
					W3cHttpWorker w3cHttpWorker = (W3cHttpWorker) w3cHttpWorkerVector
						.get(i);

					w3cHttpWorker.setHttpConnectionQueue(httpConnectionQueue);
					w3cHttpWorker
						.setHttpConnectionQueueKeepAlive(httpConnectionQueueKeepAlive);
					w3cHttpWorker.setTimeout_ms(getWorker_timeout_ms());

					w3cHttpWorker.setWorker_name("W3cHttpWorker " + i);

					w3cHttpWorker
						.setAllowed_proxy_arr(GenUtils
							.parseCommaDelimitedToStrArray(allowed_proxy_comma_delimited_str));

					w3cHttpWorker.rebuild();
				}

				AppLogger.out.printlnDebug("W3c Http Server Built.");

				// Marks the stored settings as applied.
				attrs.resetHasChangedMarker();
				fg_server_ready = true;
			} catch (Exception e) {
				// Any failure, including a failed bind, becomes ConfigRtException, and the ready
				// flag stays false.
				throw new ConfigRtException(e);
			}
		}
	}

	@Override
	public int getPort() {
		// Read from attrs on each call; the setters only store values, which take effect at the
		// next rebuild.
		return attrs.getValueInt("server_port");
	}

	@Override
	public void setPort(int port) {
		attrs.setValueInt("server_port", port);
	}

	@Override
	public int getWorker_count() {
		return attrs.getValueInt("worker_count");
	}

	@Override
	public void setWorker_count(int worker_count) {
		attrs.setValueInt("worker_count", worker_count);
	}

	@Override
	public int getWorker_timeout_ms() {
		return attrs.getValueInt("worker_timeout_ms");
	}

	@Override
	public void setWorker_timeout_ms(int worker_timeout_ms) {
		attrs.setValueInt("worker_timeout_ms", worker_timeout_ms);
	}

	/**
	 * 
	 * Starts W3cHttpConnectionReceptor and W3cHttpWorker.<br>
	 * 
	 */
	@Override
	public void start() {
		synchronized (this) {
			// Calling start again while already running does nothing.
			if (fg_server_ready && !fg_server_running) {
				AppLogger.out.printlnDebug("W3c Http Server Starting...");
				/**
				 * Start W3cHttpConnectionReceptor
				 */
				if (!w3cHttpConnectionReceptor.isRunning()) {
					AppLogger.out
						.printlnDebug("Activating w3cHttpConnectionReceptor...");

					w3cHttpConnectionReceptor.activate();
				} else {
					AppLogger.out
						.printlnDebug("Skipping activate(), w3cHttpConnectionReceptor is still running.");
				}

				/**
				 * Activate Workers
				 */
				int size = w3cHttpWorkerVector.size();
				for (int i = 0; i < size; i++) {

					W3cHttpWorker temp_worker = (W3cHttpWorker) w3cHttpWorkerVector
						.get(i);

					if (!temp_worker.isRunning()) {
						AppLogger.out.printlnDebug("Activating "
							+ temp_worker.getWorker_name() + "...");

						temp_worker.activate();
					} else {
						AppLogger.out.printlnDebug("Skipping activate(), "
							+ "W3cHttpWorker(" + temp_worker.getWorker_name()
							+ ") is still running.");
					}
				}

				fg_server_running = true;

				AppLogger.out.printlnDebug("W3c Http Server Started.");
			}
		}
	}

	/**
	 * Stop.
	 */
	@Override
	public void stop() {

		synchronized (this) {
			// Does nothing unless the server is both ready and running.
			if (fg_server_ready && fg_server_running) {
				AppLogger.out.printlnDebug("W3c Http Server Stopping...");

				// The receptor is passivated first, so no new connections are queued while the
				// workers wind down.
				w3cHttpConnectionReceptor.passivate();

				/**
				 * Passivate all workers
				 */
				for (int i = 0, size = w3cHttpWorkerVector.size(); i < size; i++) {

					W3cHttpWorker temp_wvh = (W3cHttpWorker) w3cHttpWorkerVector.get(i);

					temp_wvh.passivate();

				}// END for

				/**
				 * Wait until each worker has finished processing its connection
				 */
				for (int i = 0, size = w3cHttpWorkerVector.size(); i < size; i++) {

					W3cHttpWorker temp_wvh = (W3cHttpWorker) w3cHttpWorkerVector.get(i);

					AppLogger.out.printlnDebug("Waiting for "
						+ temp_wvh.getWorker_name() + " to stop...");

					// Spins without sleeping, while holding the server lock, until this worker
					// reports it has no connection in hand.
					while (temp_wvh.isProcessingConnection()) {

					}

				}// END for

				fg_server_running = false;

				AppLogger.out.printlnDebug("W3c Http Server Stopped.");

			}

		}

	}

	@Override
	public void destroy() {
		// Destroying is the same as shutting down.
		shutdown();

		return;
	}

	@Override
	public void kill() {
		try {
			AppLogger.out.printlnDebug("killing w3cHttpServer serverSocket...");

			// Closing the socket first makes a receptor blocked in accept fail out of it; shutdown
			// still runs in finally if the close fails.
			serverSocket.close();

			AppLogger.out.printlnDebug("killed w3cHttpServer serverSocket.");
		} catch (IOException ioe) {

		} finally {
			shutdown();
		}
	}

	/**
	 * Shutdown.
	 */
	@Override
	public void shutdown() {
		AppLogger.out.printlnDebug("W3c Http Server Shutting down...");

		// shutdown is not synchronized itself, but stop takes the server lock.
		if (fg_server_running) {
			stop();
		}

		// The receptor and every worker are shut down whether or not they were running.
		w3cHttpConnectionReceptor.shutdown();

		// Worker
		int size = w3cHttpWorkerVector.size();
		for (int i = 0; i < size; i++) {
			W3cHttpWorker temp_worker = (W3cHttpWorker) w3cHttpWorkerVector.get(i);
			temp_worker.shutdown();
		}

		// The socket is null if rebuild never opened one.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioe) {

			}
		}

		// Set last, so isShutdown turns true only after all threads were told to shut down and the
		// socket close was attempted.
		fg_is_shutdown = true;

		AppLogger.out.printlnDebug("W3c Http Server Shut down.");
	}

	@Override
	public void setAllowed_proxies(String allowed_proxy_comma_delimited_str) {
		// Only stored; workers receive the parsed list at the next rebuild.
		this.allowed_proxy_comma_delimited_str = allowed_proxy_comma_delimited_str;
	}
}// END W3cHttpServer
