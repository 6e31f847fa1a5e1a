/*
 * Listens on one TCP port and shares the work of handling connections among a fixed number of
 * SimpleHttpWorker threads that all accept from the same ServerSocket. run opens the socket, then
 * creates and starts each worker and records the worker and its thread in two vectors that line up
 * by index. start calls run directly, and stop asks each recorded worker to leave its loop. Port,
 * worker count and timeout are read only when run executes, so setters must be called before it.
 * init keeps the first context it receives.
 */
package jp.norsavia.firecat.http;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.Vector;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;

public class SimpleHttpServer implements Runnable, HttpServer {

    /*
     * class states
     */
    private AttrContext initAttrContext = null;
    /**
     * Set once by the first init call, so later calls leave the stored context unchanged.
     */
    private boolean  fg_class_inited = false;

    /*
     * class logic states
     */
    protected int server_port = 9090;
    protected int worker_thread_count = 5;
    /**
     * Milliseconds; the default 150000 is 150 seconds.
     */
    protected int worker_time_out_ms = 150000;
    /**
     * Workers appended by run, index-aligned with httpWorkerThreadVector; entries are only ever
     * appended.
     */
    protected Vector httpWorkerVector;
    protected Vector httpWorkerThreadVector;
    protected boolean fg_is_shutdown = false;

    /**
     * Defaults are port 9090, five workers and 150000 ms.
     */
    public SimpleHttpServer(){
        this(9090,5,150000);
    }

    public SimpleHttpServer(
            int port,
            int worker_count){
        this(port,worker_count,150000);
    }

    public SimpleHttpServer(
            int port,
            int worker_count,
            int worker_time_out_ms){

        this.server_port = port;
        this.worker_thread_count = worker_count;
        this.worker_time_out_ms = worker_time_out_ms;
        // worker_count is only the initial capacity, so the vectors still grow if setWorker_count
        // raises the count before run.
        httpWorkerVector = new Vector(worker_count);
        httpWorkerThreadVector = new Vector(worker_count);
    }

    public void destroy(){
    }

    public void init(AttrContext p_initAttrContext){

        // The lock makes the check and the set one step, so two concurrent callers cannot both
        // store a context.
        synchronized(this){
            if(!fg_class_inited){
                this.initAttrContext = p_initAttrContext;
                fg_class_inited = true;
            }
        }
    }

    public void rebuild(){
    }

    public void reuse(){
    }

    public void set(){
    }

    public boolean isShutdown() {
        return fg_is_shutdown;
    }

    public void kill(){
    }

    public void shutdown(){
    }

    public void start(){
        // Runs on the caller's thread; the worker threads it starts keep running after it returns.
        run();
    }

    /**
     * Only clears each worker's run flag; a worker blocked in accept leaves its loop after it
     * handles one more connection.
     */
    public void stop(){
        SimpleHttpWorker httpWorker = null;
        int size = httpWorkerVector.size();
        for(int i=0; i<size;i++){
            httpWorker = (SimpleHttpWorker)(httpWorkerVector.get(i));
            httpWorker.stop();
        }
    }

    public int getPort() {
        return server_port;
    }

    public void setPort(int port) {
        this.server_port = port;
    }

    public int getWorker_count() {
        return worker_thread_count;
    }

    public void setWorker_count(int worker_count) {
        this.worker_thread_count = worker_count;
    }

    public int getWorker_timeout_ms() {
        return worker_time_out_ms;
    }

    public void setWorker_timeout_ms(int worker_time_out_ms) {
        this.worker_time_out_ms = worker_time_out_ms;
    }

    public void setAllowed_proxies(String comma_delimited_proxies_str){

    }

    public void run() {
        // Holding the monitor keeps concurrent run calls from interleaving worker creation.
        synchronized(this){
            try {
                // Throws BindException if the port is already taken, which ends the process below.
                ServerSocket serverSocket = new ServerSocket(this.server_port);
                SimpleHttpWorker httpWorker = null;
                Thread httpWorkerThread = null;
                String worker_name = null;
                AppLogger.out.printlnDebug("Server running...");

                AppLogger.out.printlnDebug("worker_thread_count: " + worker_thread_count);
                // start the workers, all sharing the same server socket
                for(int i=0; i<worker_thread_count;i++){
                    AppLogger.out.printlnDebug("Creating running...");
                    worker_name = "HttpWorker " + i;
                    // Every worker gets the same ServerSocket, so each incoming connection is
                    // taken by whichever worker's accept returns it.
                    httpWorker = new SimpleHttpWorker(serverSocket, worker_name);
                    httpWorkerThread = new Thread(httpWorker, worker_name);
                    httpWorkerThread.start();

                    httpWorkerVector.add(httpWorker);
                    httpWorkerThreadVector.add(httpWorkerThread);
                }

            } catch(BindException be){
                be.printStackTrace();
                // Exit status -1 ends the whole JVM, including any threads already running.
                System.exit(-1);
            } catch (Exception e) {
                // Other failures are printed and run returns; workers started before the failure
                // keep running.
                e.printStackTrace();
            }

        }
    }

    protected void console_println(String str){
        System.out.println(str);
    }

    protected void log_println(String str){
        System.out.println("Log:" + str);
    }

    public static void main(String[] args) {
        try {
            SimpleHttpServer httpServer = new SimpleHttpServer(9090, 5);
            // main returns at once, and the non-daemon worker threads keep the JVM alive.
            new Thread(httpServer).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
