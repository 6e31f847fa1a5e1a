/*
 * Runs an HTTPS listener from a JKS key store. Settings live in a PrevAttrContainer, and rebuild()
 * turns them into an SSL server socket for a single connection receptor. It also sizes a pool of
 * workers that share two connection queues: the receptor gets the main queue, and the workers get
 * both the main and the keep-alive queue. Callers call init() first, then rebuild() to become
 * ready, then start(); stop(), shutdown() and kill() wind the server down. The flags
 * fg_server_ready and fg_server_running gate start() and stop().
 */
package jp.norsavia.firecat.http.w3c;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import jp.norsavia.firecat.config.PrevAttrContainer;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.http.HttpsServer;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjQueue;
import jp.norsavia.util.config.ConfigRtException;

/**
 * Port, protocol, key store and worker count can change between rebuild() calls while the same
 * receptor object is reused.
 */
public class W3cHttpsServer implements HttpsServer {

    /**
     * Kept from init(); each worker added in rebuild() receives its own createCopy() of it.
     */
    private AttrContext initAttrContext = null;
    /**
     * Makes init() one-shot, so a second call keeps the first context and objects.
     */
    private boolean fg_class_inited = false;
    private MotorManager motorManager = null;
    private MotorTimeManager motorTimeManager = null;
    /*
     * key_store_file_path key_store_pass server_port server_protocol worker_count worker_timeout_ms
     */
    PrevAttrContainer attrs;
    /**
     * Raw Vector of W3cHttpsWorker, cast back on every read; its size is the current pool size
     * that rebuild() compares with worker_count.
     */
    protected Vector w3cHttpsWorkerVector = null;
    /**
     * Handed to the receptor and to every worker, and emptied whenever the socket is recreated.
     */
    ObjQueue httpConnectionQueue = null;
    /**
     * Handed only to the workers, and also emptied whenever the socket is recreated.
     */
    ObjQueue httpConnectionQueueKeepAlive = null;
    /**
     * Set only at the end of a successful rebuild(); while it is false, start() and stop() do
     * nothing.
     */
    protected boolean fg_server_ready = false;
    /**
     * Set by start() and cleared by stop(); rebuild() and shutdown() call stop() first when it is
     * true.
     */
    protected boolean fg_server_running = false;
    /**
     * Set only at the end of shutdown() and never cleared here.
     */
    private boolean fg_is_shutdown = false;

    private ServerSocket serverSocket = null;
    /**
     * These built_* fields hold the key store path, password and protocol the live socket was made
     * with, so rebuild() can tell whether that socket is still current.
     */
    private String built_key_store_file_path = null;
    private String built_key_store_pass = null;
    private String built_protocol = null;
    private W3cHttpsConnectionReceptor w3cHttpsConnectionReceptor = null;

    /**
     * Stored by setAllowed_proxies() and parsed for each worker during rebuild().
     */
    private String allowed_proxy_comma_delimited_str = "";

    /**
     * 初回のみ初期化を行う
     *
     * @param p_initAttrContext
     *            privilege_key_objによりMotorManagerを取得する
     */
    @Override
    public void init(final AttrContext p_initAttrContext) {
        // The lock keeps concurrent init calls from creating the shared objects twice.
        synchronized (this) {
            if (!this.fg_class_inited) {
                this.initAttrContext = p_initAttrContext;
                try {
                    // If getMotorManager returns null, the next line throws NullPointerException,
                    // which becomes ConfigRtException and leaves fg_class_inited false.
                    this.motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
                    this.motorTimeManager = motorManager.getMotorTimeManager();
                    this.w3cHttpsWorkerVector = new Vector<W3cHttpsWorker>();
                    this.attrs = new PrevAttrContainer();
                    this.httpConnectionQueue = new ObjQueue();
                    this.httpConnectionQueueKeepAlive = new ObjQueue();
                    AppLogger.out.printlnDebug("Creating W3cHttpsConnectionReceptor...");
                    this.w3cHttpsConnectionReceptor = new W3cHttpsConnectionReceptor();
                    AppLogger.out.printlnDebug("Created W3cHttpsConnectionReceptor.");
                } catch (final NullPointerException npe) {
                    throw new ConfigRtException("Bad config", npe);
                }
                // Marked only after every object above exists, so a failed init can be retried.
                this.fg_class_inited = true;
            }
        }// synchronized
    }

    @Override
    public boolean isShutdown() {
        return this.fg_is_shutdown;
    }

    public boolean isReady() {
        return this.fg_server_ready;
    }

    public boolean isRunning() {
        return this.fg_server_running;
    }

    /**
     * 設定に従ってサーバーソケットとWorkerを再構築する
     */
    @Override
    public void rebuild() {
        // rebuild(), start() and stop() share this lock, so a start cannot interleave with a
        // rebuild.
        synchronized (this) {
            try {
                // Stopping first means no worker is processing a connection while the socket and
                // pool change.
                if (this.fg_server_running) {
                    this.stop();
                }
                // Cleared before any work, so if a later step throws, the server stays not-ready
                // and start() refuses to run.
                this.fg_server_ready = false;
                AppLogger.out.printlnDebug("Building w3c Http Server...");

                // サーバーソケット構築
                if ((this.serverSocket == null) || (this.serverSocket.getLocalPort() != this.getPort())
                        || !Objects.equals(this.built_key_store_file_path, this.getKeyStoreFile())
                        || !Objects.equals(this.built_key_store_pass, this.getKeyStorePass())
                        || !Objects.equals(this.built_protocol, this.getProtocol())) {
                    // This block runs only when no socket exists or the port, key store path,
                    // password or protocol differ from the built_* values; changing worker_count
                    // alone, say from 4 to 6, keeps the live socket and its queued connections.
                    if (this.serverSocket != null) {
                        try {
                            this.serverSocket.close();
                        } catch (final IOException ignore) {
                            ;
                        }
                        this.serverSocket = null;
                    }
                    // Queued connections belong to the old socket, so both queues are emptied
                    // before the new socket is made.
                    this.httpConnectionQueue.removeAll();
                    this.httpConnectionQueueKeepAlive.removeAll();

                    // =============================================================================================ここから
                    SSLContext sslContext = SSLContext.getInstance(this.getProtocol());
                    // Keys come from a JKS store through a SunX509 key manager, and the same
                    // password unlocks both the store and its keys.
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                    KeyStore keyStore = KeyStore.getInstance("JKS");
                    // try-with-resources closes the file even if loading fails; a bad path or
                    // password throws and leaves through the ConfigRtException wrapper.
                    try (FileInputStream keyStoreStream = new FileInputStream(getKeyStoreFile())) {
                        keyStore.load(keyStoreStream, this.getKeyStorePass().toCharArray());
                    }
                    keyManagerFactory.init(keyStore, this.getKeyStorePass().toCharArray());
                    // With null trust managers the platform default trust settings apply; only the
                    // server's own key material is set here.
                    sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
                    SSLServerSocketFactory sslServerFactory = sslContext.getServerSocketFactory();
                    // Binds the configured port on all local addresses.
                    this.serverSocket = sslServerFactory.createServerSocket(this.getPort());
                    // Recorded only after the socket exists, so a failed build leaves the old
                    // values and the next rebuild tries again.
                    this.built_key_store_file_path = this.getKeyStoreFile();
                    this.built_key_store_pass = this.getKeyStorePass();
                    this.built_protocol = this.getProtocol();
                    // =============================================================================================ここまで

                    // 既存のW3cHttpConnectionReceptor(再構築に伴って不要になったソケットをインスタンスに持ったまま最後の時を迎えようとしている奴を停止させる
                    if (this.w3cHttpsConnectionReceptor.isRunning()) {
                        // passivate() is requested, then this thread spins on isRunning() while
                        // holding the lock, so the new socket is handed over only after the old
                        // receptor has stopped.
                        this.w3cHttpsConnectionReceptor.passivate();
                        while (this.w3cHttpsConnectionReceptor.isRunning()) {/* HANG until stopped */;
                        }
                    }// running

                    // サーバーソケットをW3cHttpConnectionReceptorに渡す
                    this.w3cHttpsConnectionReceptor.setServerSocket(this.serverSocket);
                    // The receptor gets the same main queue object that the workers receive below.
                    this.w3cHttpsConnectionReceptor.setHttpConnectionQueue(this.httpConnectionQueue);
                }// no previous socket || socketport is bad
                // Logged on every rebuild, whether or not the socket was recreated.
                AppLogger.out.printlnDebug("W3c Http Server listening on port: " + this.getPort());
                // Worker作成
                int worker_count = this.getWorker_count();
                // A positive difference adds workers and a negative one removes them; a pool of 5
                // with worker_count 3 gives -2, so two workers are removed.
                int worker_count_diff = worker_count - this.w3cHttpsWorkerVector.size();
                // workerの追加or減数
                W3cHttpsWorker w3cHttpsWorker;
                if (worker_count_diff < 0) {
                    // 減算分を削除
                    W3cHttpsWorker temp_worker;
                    for (; worker_count_diff != 0; worker_count_diff++) {
                        // Removes from index 0, so the earliest-added workers go first; each is
                        // unregistered from the per-minute timer before its shutdown().
                        temp_worker = (W3cHttpsWorker) this.w3cHttpsWorkerVector.remove(0);
                        this.motorTimeManager.removePerMinuteTimedEventListener(temp_worker);
                        temp_worker.shutdown();
                    }
                } else if (worker_count_diff > 0) {
                    // 加算分を追加
                    for (; worker_count_diff != 0; worker_count_diff--) {
                        // Each new worker is initialised with its own copy of the init context and
                        // then registered for per-minute timed events.
                        w3cHttpsWorker = new W3cHttpsWorker();
                        w3cHttpsWorker.init(this.initAttrContext.createCopy());
                        this.w3cHttpsWorkerVector.add(w3cHttpsWorker);
                        this.motorTimeManager.addPerMinuteTimedEventListener(w3cHttpsWorker);
                    }
                }

                // Workerに設定を割り当て
                for (int i = 0; i < worker_count; i++) {
                    w3cHttpsWorker = (W3cHttpsWorker) this.w3cHttpsWorkerVector.get(i);
                    w3cHttpsWorker.setHttpConnectionQueue(this.httpConnectionQueue);
                    w3cHttpsWorker.setHttpConnectionQueueKeepAlive(this.httpConnectionQueueKeepAlive);
                    w3cHttpsWorker.setTimeout_ms(this.getWorker_timeout_ms());
                    w3cHttpsWorker.setWorker_name("W3cHttpsWorker " + i);
                    w3cHttpsWorker.setAllowed_proxy_arr(GenUtils.parseCommaDelimitedToStrArray(this.allowed_proxy_comma_delimited_str));
                    w3cHttpsWorker.rebuild();
                }// for(worker_count)
                AppLogger.out.printlnDebug("W3c Http Server Built.");
                // Clearing the change marker records that the current attributes have now been
                // applied.
                this.attrs.resetHasChangedMarker();
                // Reached only when every step above succeeded.
                this.fg_server_ready = true;
            } catch (final Exception e) {
                // Any failure, such as an unknown protocol, a missing key store or a bind error,
                // is rethrown as ConfigRtException.
                throw new ConfigRtException(e);
            }
        }
    }// rebuild

    @Override
    public String getKeyStoreFile() {
        // These accessors only read and write attrs; the new values affect the socket and workers
        // only on the next rebuild().
        return this.attrs.getValue("key_store_file_path");
    }

    @Override
    public void setKeyStoreFilePath(String key_store_file_path) {
        this.attrs.setValue("key_store_file_path", key_store_file_path);
    }

    @Override
    public String getKeyStorePass() {
        return this.attrs.getValue("key_store_pass");
    }

    @Override
    public void setKeyStorePass(String key_store_pass) {
        this.attrs.setValue("key_store_pass", key_store_pass);
    }

    @Override
    public int getPort() {
        return this.attrs.getValueInt("server_port");
    }

    @Override
    public void setPort(int port) {
        this.attrs.setValueInt("server_port", port);
    }

    @Override
    public String getProtocol() {
        return this.attrs.getValue("server_protocol");
    }

    @Override
    public void setProtocol(String protocol) {
        this.attrs.setValue("server_protocol", protocol);
    }

    @Override
    public int getWorker_count() {
        return this.attrs.getValueInt("worker_count");
    }

    @Override
    public void setWorker_count(int worker_count) {
        this.attrs.setValueInt("worker_count", worker_count);
    }

    @Override
    public int getWorker_timeout_ms() {
        return this.attrs.getValueInt("worker_timeout_ms");
    }

    @Override
    public void setWorker_timeout_ms(int worker_timeout_ms) {
        this.attrs.setValueInt("worker_timeout_ms", worker_timeout_ms);
    }


    /**
     * 停止している worker, receptor を起動する
     */
    @Override
    public void start() {
        synchronized (this) {
            // Does nothing unless a rebuild has succeeded and the server is not already marked
            // running.
            if (this.fg_server_ready && !this.fg_server_running) {
                AppLogger.out.printlnDebug("W3c Http Server Starting...");
                // receptorの起動
                if (!this.w3cHttpsConnectionReceptor.isRunning()) {
                    AppLogger.out.printlnDebug("Activating w3cHttpsConnectionReceptor...");
                    this.w3cHttpsConnectionReceptor.activate();
                } else {
                    AppLogger.out.printlnDebug("Skipping activate(), w3cHttpsConnectionReceptor is still running.");
                }
                // workerの起動
                W3cHttpsWorker temp_worker;
                int size = this.w3cHttpsWorkerVector.size();
                for (int i = 0; i < size; i++) {
                    temp_worker = (W3cHttpsWorker) this.w3cHttpsWorkerVector.get(i);
                    if (!temp_worker.isRunning()) {
                        AppLogger.out.printlnDebug("Activating " + temp_worker.getWorker_name() + "...");
                        temp_worker.activate();
                    } else {
                        AppLogger.out.printlnDebug("Skipping activate(), W3cHttpsWorker(" + temp_worker.getWorker_name() + ") is still running.");
                    }
                }
                // Set even when some parts were skipped because they were still running.
                this.fg_server_running = true;
                AppLogger.out.printlnDebug("W3c Http Server Started.");
            }// ready && !running
        }// sync
    }

    /**
     * 走っている worker, receptorへ停止リクエストを出し、workerの接続処理が終わるまで待つ
     */
    @Override
    public void stop() {
        synchronized (this) {
            // Does nothing unless the server is both ready and running.
            if (this.fg_server_ready && this.fg_server_running) {
                AppLogger.out.printlnDebug("W3c Http Server Stopping...");
                // receptorを止める
                this.w3cHttpsConnectionReceptor.passivate();

                // workerをやめさせようとするやつ
                int size = this.w3cHttpsWorkerVector.size();
                for (int i = 0; i < size; i++) {
                    ((W3cHttpsWorker) this.w3cHttpsWorkerVector.get(i)).passivate();
                }// for:workerをstopping状態にする

                W3cHttpsWorker temp_worker;
                // Spins on each worker in turn while holding the lock, returning only once none
                // reports isProcessingConnection(); the receptor is not waited for here.
                for (int i = 0; i < size; i++) {
                    temp_worker = (W3cHttpsWorker) this.w3cHttpsWorkerVector.get(i);
                    AppLogger.out.printlnDebug("Waiting for " + temp_worker.getWorker_name() + " to stop...");
                    while (temp_worker.isProcessingConnection()) {/* HANG */
                        ;
                    }// while
                }// for: waiting
                this.fg_server_running = false;
                AppLogger.out.printlnDebug("W3c Http Server Stopped.");
            }// ready && running
        }// sync
    }

    @Override
    public void destroy() {
        // Same effect as shutdown().
        this.shutdown();
    }

    /**
     * サーバーソケットを閉じてからshutdownする
     */
    @Override
    public void kill() {
        // shutdown() runs in the finally block whether close succeeds or throws, including when
        // the catch returns early.
        try {
            AppLogger.out.printlnDebug("killing w3cHttpsServer serverSocket...");
            this.serverSocket.close();
            AppLogger.out.printlnDebug("killed w3cHttpsServer serverSocket.");
        } catch (final IOException ioe) {
            return;
        } finally {
            this.shutdown();
        }
    }

    /**
     * 稼働中なら停止し、receptor, worker, サーバーソケットを終了させる
     */
    @Override
    public void shutdown() {
        // Not synchronized itself; stop() takes the lock when it is called.
        AppLogger.out.printlnDebug("W3c Http Server Shutting down...");
        if (this.fg_server_running) {
            this.stop();
        }


        // The receptor is shut down first, then every worker, and the socket is closed last.
        this.w3cHttpsConnectionReceptor.shutdown();

        // workerをやめさせようとするやつ
        int size = this.w3cHttpsWorkerVector.size();
        for (int i = 0; i < size; i++) {
            ((W3cHttpsWorker) this.w3cHttpsWorkerVector.get(i)).shutdown();
        }// for:workerをshutdownする

        // Null when rebuild() never built a socket.
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ignore1) {
                ;
            }
        }
        this.fg_is_shutdown = true;
        AppLogger.out.printlnDebug("W3c Https Server Shut down.");
    }

    @Override
    public void setAllowed_proxies(String allowed_proxy_comma_delimited_str) {
        // Only stored here; workers receive the parsed list on the next rebuild().
        this.allowed_proxy_comma_delimited_str = allowed_proxy_comma_delimited_str;
    }
}
