/*
 * Serves HTTP requests from a shared ServerSocket. run loops, calling doProcess to handle one
 * connection at a time until stop clears the run flag. doProcess accepts a socket and parses the
 * request line and headers with the org.w3c.www MIME parser, then logs them. It then either writes
 * a 200 header with fixed Server, Content-type and Set-Cookie values and passes the request to
 * TestEcmaScript.service for the body, or writes a 411 status line. Other threads write the
 * volatile action flags through stop, pause and unpause, and the loop thread reports back through
 * the status flags.
 */
package jp.norsavia.firecat.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.nsp.test.TestEcmaScript;
import jp.norsavia.util.GenUtils;

import org.w3c.www.http.HeaderDescription;
import org.w3c.www.http.HttpAccept;
import org.w3c.www.http.HttpAcceptLanguage;
import org.w3c.www.http.HttpMessageAccess;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.HttpResponseMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeHeaderHolder;
import org.w3c.www.mime.MimeParser;

public class SimpleHttpWorker implements HttpConstants, Runnable {

    /**
     * Length of the recyclable request buffer and the bound used when zeroing it.
     */
    static int REQ_BUFF_SIZE = 2048;
    static int MAX_REQ_BUFF_SIZE = 2 * 1024 * 1024;
    /**
     * One buffer per worker, reused for every connection; run locks on it, so only one thread at a
     * time processes through this worker.
     */
    protected byte[] req_buff_recyclable = new byte[REQ_BUFF_SIZE];
    protected byte[] req_buff_large;
    private ServerSocket serverSocket = null;
    private String worker_name;
    //		 So long to timeout socket
    int worker_socket_timeout = 0;

    /**
     * The action flags are requests made from other threads, and the status flags report what the
     * loop thread last saw; volatile makes each write visible to the loop without locking.
     */
    protected volatile boolean worker_action_run = false;
    protected volatile boolean worker_status_run = false;
    protected volatile boolean worker_action_pause = false;
    protected volatile boolean worker_status_pause = false;
    private InputStream currentInputStream = null;

    public SimpleHttpWorker(ServerSocket serverSocket, String worker_name) {
        this.serverSocket = serverSocket;
        this.worker_name = worker_name;
    }

    public void setServerSocket(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public boolean isRunning() {
        return worker_status_run;
    }

    public void run() {
        // A second run on a worker whose loop is active returns at once; after stop clears the
        // flag the worker can be run again.
        if (worker_action_run) {
            return;
        }

        worker_action_run = true;
        worker_status_run = true;
        AppLogger.out.printlnVerb(worker_name + " is running");
        
        synchronized(req_buff_recyclable){
            while (worker_action_run) {
                // While paused the thread keeps re-testing the flags without sleeping; stop also
                // ends this wait because the condition tests worker_action_run first.
                while (worker_action_run && worker_action_pause) {
    
                    worker_status_pause = true;
    
                }
    
                worker_status_pause = false;
    
                // Checked again because stop may have been called while the worker was paused.
                if (worker_action_run) {
                    try {
    
                        // The difference in free memory is approximate: a garbage collection
                        // between the two reads can make it negative.
                        long free_mem_before = Runtime.getRuntime().freeMemory();
                        doProcess();
                        long free_mem_after = Runtime.getRuntime().freeMemory();
    
                        AppLogger.out
                        .printlnVerb("Memory used(aprox): " + (free_mem_before - free_mem_after));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from doProcess, such as accept failing on a closed server
                        // socket, ends the thread; this return skips the reset below, so
                        // worker_status_run stays true.
                        return;
                    }
                }
            }

            // Reached only after stop clears worker_action_run.
            worker_status_run = false;
        }
    }


    public void stop() {
        worker_action_run = false;
    }

    public boolean isPaused() {

        return worker_status_pause;
    }

    public void pause() {

        worker_action_pause = true;
    }

    public void unpause() {

        worker_action_pause = false;
    }

    /**
     * Closes the stream of the connection being or last handled, so a read blocked on it in
     * doProcess fails with an exception.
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

        // Blocks until a client connects; when several workers share the ServerSocket, each
        // connection goes to exactly one of them.
        Socket socket = serverSocket.accept();
        // Kept in a field so killSocket can close it from another thread.
        currentInputStream = socket.getInputStream();
        InputStream serverRequestInputStream =
            new BufferedInputStream(
                    currentInputStream);
        PrintStream serverReponseOutputStream =
            new PrintStream(socket.getOutputStream());
        
        socket.setSoTimeout(worker_socket_timeout);
        socket.setTcpNoDelay(true);

        // clear the recyclable buffer before reuse
        for (int i = 0; i < REQ_BUFF_SIZE; i++) {
            req_buff_recyclable[i] = 0;
        }
        byte[] req_buff = req_buff_recyclable;

        try {

            int in_byte_read_int = 0;

            if(in_byte_read_int == req_buff.length){
            }


            // store plain HTTP Identifiers

            boolean was_EOL = false;

            boolean has_msg_req = false;
            boolean has_msg_header = false;
            boolean has_msg_body = false;

            int msg_req_start_ptr = -1;
            int msg_req_end_ptr = -1;

            int msg_header_start_ptr = -1;
            int msg_header_end_ptr = -1;

            int msg_body_start_ptr = -1;
            int msg_body_end_ptr = -1;


            for (int i = 0; i < in_byte_read_int; i++) {

                // check for the LF or CR byte
                if ((req_buff[i] == 10) || (req_buff[i] == 13)) {
                    if (req_buff[i] == 10) {
                        if (was_EOL) {
                            if (has_msg_header) {
                                // store end pointer to the header portion
                                msg_header_end_ptr = i;
                            }
                        } else {
                            if (has_msg_req) {
                                if (msg_req_end_ptr == -1) {
                                    msg_header_end_ptr = i;
                                }
                            }
                            was_EOL = true;
                        }
                    }

                } else {
                    if (req_buff[i] == 0) {
                        continue;
                    }

                    if (msg_req_start_ptr != -1) {
                        if (msg_req_end_ptr != -1) {

                            if (msg_header_start_ptr != -1) {
                                if (msg_header_end_ptr != -1) {
                                    if (msg_body_start_ptr == -1) {

                                        // store start pointer to the body
                                        // portion
                                        msg_body_start_ptr = i;
                                        has_msg_body = true;

                                    }
                                }
                            } else {
                                // store the start pointer to the header
                                // portion
                                msg_header_start_ptr = i;
                                has_msg_header = true;

                            }
                        }
                    } else {
                        // store the start pointer to the request portion
                        msg_req_start_ptr = i;
                        has_msg_req = true;
                    }
                    was_EOL = false;
                }
            }

            AppLogger.out.printlnVerb("header_start_ptr: " + msg_header_start_ptr);
            AppLogger.out.printlnVerb("header_end_ptr: " + msg_header_end_ptr);

            ByteArrayInputStream msg_header_bais =
                new ByteArrayInputStream(req_buff);

            MimeParser parser = null;
            // The parser reads the request line and headers directly from the buffered socket
            // stream, so req_buff is not used for header parsing.
            parser = new MimeParser(serverRequestInputStream, new MimeParserRequestFactory());

            // A malformed head or a closed stream makes parse throw; the outer catch prints it and
            // finally still closes the socket.
            MimeHeaderHolder mimeHeaderHolder = parser.parse();

            //this portion is purely used for debugging only
            //as we are only needed to get the header portion
            AppLogger.out.printlnVerb("mimeHeaderHolder: "
                    + mimeHeaderHolder.toString());

            // If the parser returns a holder of another type, this cast throws ClassCastException,
            // which is handled the same way.
            HttpRequestMessage request =
                (HttpRequestMessage) mimeHeaderHolder;

            AppLogger.out.printlnVerb("Method: " + request.getMethod());
            AppLogger.out.printlnVerb("Uri: " + HttpMessageAccess.getTarget(request));
            AppLogger.out.printlnVerb("Protocol: " + request.getVersion());

            AppLogger.out.printlnVerb("Content-Length: " + request.getContentLength());

            HttpAccept[] accepts = request.getAccept();
            for (int i = 0; i < accepts.length; i++) {
                AppLogger.out.printlnVerb("accept: "
                        + accepts[i].getMimeType() + " : "
                        + accepts[i].toExternalForm());
            }

            HttpAcceptLanguage[] acceptLanguages = request.getAcceptLanguage();
            for (int i = 0; i < acceptLanguages.length; i++) {
                AppLogger.out.printlnVerb("accept-lang: " + acceptLanguages[i].getLanguage());
            }

            // Walks every header the parsed message holds and logs its name and its value as text.
            Enumeration headerEnum = request.enumerateHeaderDescriptions();
            AppLogger.out.printlnVerb("Enum:<!----------");
            while (headerEnum.hasMoreElements()) {
                HeaderDescription headerDescription =
                    (HeaderDescription) headerEnum.nextElement();
                AppLogger.out.printlnVerb(headerDescription.getName() + ": "
                        + request.getValue(headerDescription.getName()));
            }

            AppLogger.out.printlnVerb("Enum:----------->");

            AppLogger.out.printlnVerb("Emit:<!----------");
            AppLogger.out.printlnVerb("Emit:----------->");

            AppLogger.out.printlnVerb("Dump:<!----------");
            request.dump(AppLogger.out.getPrintStreamVerb());
            AppLogger.out.printlnVerb("Dump:----------->");

            //debug
            AppLogger.out.printlnVerb(worker_name + ": "
                    + request.getContentType());

            // The body is read from the parser's stream, which continues where header parsing
            // stopped. One read fills at most 2048 bytes of req_buff and may return fewer than
            // Content-Length. The 200 branch needs a length of at most 0, so it always gets the
            // original buffered stream.
            if (request.getContentLength() > 0) {

                //read the input stream from where the header parser left
                serverRequestInputStream = parser.getInputStream();
                in_byte_read_int = serverRequestInputStream.read(req_buff);
            }

            AppLogger.out.printlnVerb("After:<!----------");

            // new String(req_buff) decodes all 2048 bytes in the platform charset; each CRLF pair
            // is swapped for a visible marker.
            AppLogger.out
            .printlnVerb(GenUtils.replaceStr(
                    new String(req_buff), "\r\n", "<eol />\n"));

            AppLogger.out.printlnVerb("After:----------->");
            AppLogger.out.printlnVerb(new String(req_buff));

            AppLogger.out.printlnDebug("***Content-Length: "
                    + request.getContentLength());

            // Picks the reply: a request with Content-Length: 0 and no flagged body gets a 200 and
            // the script output, while Content-Length: 12 gets the 411 line.
            if (
                    (request.getContentLength() <= 0) && (!has_msg_body)
            ) {

                HttpResponseMessage httpResponseMessage = new HttpResponseMessage();

                httpResponseMessage.setStatus(200);

                byte[] buff;

                String server_id = "firecat 0.6";
                buff = server_id.getBytes();

                // notifyHeader takes raw bytes with an offset and length, so each value is first
                // turned into bytes with the platform charset.
                httpResponseMessage.notifyHeader("Server", buff, 0, buff.length);

                //set content-type
                String content_type_str = "text/html; charset=Shift_JIS";
                buff = content_type_str.getBytes();
                httpResponseMessage.notifyHeader("Content-type", buff, 0, buff.length);

                //set cookies
                buff = "bsessionid=if3ex6qy7; expires=Wed, 16-Apr-2014 04:12:52 GMT; path=/".getBytes();
                httpResponseMessage.notifyHeader("Set-Cookie", buff, 0, buff.length);

                buff = "uname=testuser; expires=Wed, 16-Apr-2014 04:12:52 GMT; path=/".getBytes();
                httpResponseMessage.notifyHeader("Set-Cookie", buff, 0, buff.length);

                buff = "usr_id=60; expires=Wed, 16-Apr-2014 04:12:52 GMT; path=/".getBytes();
                httpResponseMessage.notifyHeader("Set-Cookie", buff, 0, buff.length);

                // The headers go to the client and are echoed to standard output; the CRLF printed
                // next is sent before the script writes its output.
                httpResponseMessage.writeResponseHeaders(serverReponseOutputStream,
                    request.getVersion());
                httpResponseMessage.writeResponseHeaders(System.out,
                    request.getVersion());
                serverReponseOutputStream.print("\r\n");

                //test if we can execute the script
                TestEcmaScript testEcmaScript = new TestEcmaScript();
                // The script gets the parsed request and both streams; the socket is closed in
                // finally as soon as it returns.
                testEcmaScript.service(request, serverRequestInputStream,
                    serverReponseOutputStream);

            } else {
                // Status line, blank line and a short HTML body with no Content-Type or
                // Content-Length; the client sees the end of the body when the socket closes.
                serverReponseOutputStream
                .print("HTTP/1.1 411 HTTP_LENGTH_REQUIRED " + "\r\n");

                serverReponseOutputStream.print("\r\n");
                serverReponseOutputStream
                .print("<font color=\"0000ff\">HTTP_LENGTH_REQUIRED!</font>"
                        + "\r\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success or failure, so each accepted connection is closed before run
            // loops back to accept.
            socket.close();
        }
    }

    public static void main(String[] args) {
        try {
            // Sets the logger's verbosity to "verbose" before the worker starts logging.
            AppLogger.out.changeVerbosity_level("verbose");

            int port = 9090;

            ServerSocket serverSocket = new ServerSocket(port);
            SimpleHttpWorker httpWorker = new SimpleHttpWorker(serverSocket, "Test Worker");
            // A single worker on port 9090; main returns, and the non-daemon thread keeps the JVM
            // running.
            Thread httpWorkerThread = new Thread(httpWorker);
            httpWorkerThread.start();

        } catch(BindException be){
            be.printStackTrace();
            System.exit(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
