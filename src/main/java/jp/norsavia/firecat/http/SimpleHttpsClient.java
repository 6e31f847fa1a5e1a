/*
 * Command-line HTTPS test client. It reads a raw request from standard input, opens a TLS socket
 * to the configured host and port, sends the request and prints everything the server returns to
 * standard error, followed by the elapsed time and byte count. If nothing is typed before "\e" or
 * the end of input, it sends a built-in GET for uri_str instead. run wraps doProcess under the
 * object's monitor and prints any exception.
 */
package jp.norsavia.firecat.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SimpleHttpsClient implements Runnable {

    /*
     *    fields
     */
    Socket clientSocket = null;
    static final int REQ_BUFF_SIZE = 2048;
    static final String EOL = "\r\n";

    /**
     * Response bytes are read into this buffer in chunks of up to 2048.
     */
    protected byte[] req_buff = new byte[REQ_BUFF_SIZE];
    String server_host = "";
    int server_port = 0;

    // So long to timeout socket
    int client_socket_timeout = 10;
    String uri_str = "/";

    public SimpleHttpsClient(String server_host,
            String uri_str,
            int server_port) {
        this.server_host = server_host;
        this.server_port = server_port;
        this.uri_str = uri_str;
    }

    public String getUri_str() {
        return uri_str;
    }

    public void setUri_str(String url_str) {
        this.uri_str = url_str;
    }

    /**
     * Synchronized on this, so two threads sharing one client cannot run doProcess at the same
     * time.
     */
    public void run() {
        synchronized(this){
            try {
                doProcess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void doProcess() throws Exception{
        try {

            boolean has_EOF = false;
            String cmd_str = "";

            InputStreamReader inputStreamReader =
                new InputStreamReader(System.in);
            BufferedReader bufferedReader =
                new BufferedReader(
                        inputStreamReader);

            // The terminator is the two characters backslash and e, typed alone on a line.
            System.err.println("Enter command to send(\\e to start sending):");

            // Blocks on each line; input ends at a line reading "\e" or at end of stream.
            while(!has_EOF){
                String next_line = bufferedReader.readLine();

                if(next_line == null){
                    has_EOF = true;
                    continue;
                }
                if(next_line.equals("\\e")){
                    break;
                }
                // Typed lines are joined with LF, not CRLF.
                cmd_str += next_line + "\n";
            }
            if(cmd_str.length() > 0){
                // Drops the final LF, so typing "GET / HTTP/1.0" and "Host: x" gives "GET /
                // HTTP/1.0\nHost: x".
                cmd_str = cmd_str.substring(0, cmd_str.length() - 1);
            }

            bufferedReader.close();
            inputStreamReader.close();
            // Leaves standard input closed for the rest of the process.
            System.in.close();

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // Null key and trust managers select the platform defaults, so the server certificate
            // is checked against the default trust store.
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(server_host, server_port);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // With "HTTPS" endpoint identification the handshake also requires the certificate to
            // match server_host; a mismatch makes the first read or write throw.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            clientSocket = sslSocket;

            InputStream clientRequestInputStream =
                clientSocket.getInputStream();
            PrintStream clientReponseOutputStream =
                new PrintStream(clientSocket.getOutputStream());
            InputStreamReader clientRequestInputStreamReader =
                new InputStreamReader(clientRequestInputStream);
            BufferedReader clientRequestBufferedReader =
                new BufferedReader(
                        clientRequestInputStreamReader);

            if(cmd_str.length() == 0){
                // The default request already ends with EOL after its last header, so the two EOLs
                // added when sending leave an extra blank line after the header block.
                cmd_str = "GET " + uri_str + " HTTP/1.1" + EOL +
                "Host: " + server_host + ":" + server_port + EOL +
                "User-Agent: Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.1) Gecko/20020826" + EOL +
                "Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,video/x-mng,image/png,image/jpeg,image/gif;q=0.2,text/css,*/*;q=0.1" + EOL +
                "Accept-Language: en-us, en;q=0.50" + EOL +
                "Accept-Encoding: gzip, deflate, compress;q=0.9" + EOL +
                "Accept-Charset: ISO-8859-1, utf-8;q=0.66, *;q=0.66" + EOL +
                "x-forwarded-for: 192.168.168.168, 256.256.256.256" + EOL +
                "Keep-Alive: 300" + EOL +
                "Connection: keep-alive" + EOL;
            }

            System.err.println("cmd_str:\n" + cmd_str);

            double start_time = 0;
            double end_time = 0;
            double time_taken_s = 0;
            int req_count = 1;
            int total_length_read = 0;

            start_time = System.currentTimeMillis();
            for(int i=0; i<req_count; i++){
                //send the command followed by an empty line
                clientReponseOutputStream.print(cmd_str + EOL + EOL);

                StringBuffer sbresult =new StringBuffer();
                System.err.println("Response:");
                try
                {
                    int length_read = 0;
                    // Reads until the server closes the connection and read returns -1; with the
                    // keep-alive default request, the loop ends only when the server closes its
                    // side.
                    while((length_read = clientRequestInputStream.read(req_buff)) != -1){
                        System.err.print(new String(req_buff, 0, length_read));
                        total_length_read += length_read;
                    }

                }
                catch(SocketException se)
                {
                    se.printStackTrace();
                }
            }
            end_time = System.currentTimeMillis();

            // Both times are in milliseconds, so 250 ms elapsed prints 0.25s; likewise 3072 bytes
            // read prints 3.0k.
            time_taken_s = (end_time - start_time) / 1000.00;
            System.err.println("\n\nTime taken: " + time_taken_s + "s");
            double total_length_read_kb = total_length_read / 1024.00;
            System.err.println("\n\nSize: " + total_length_read_kb + "k");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clientSocket.close();
            }
        }


    /**
     * Connects to localhost on port 443 and requests "/".
     */
    public static void main(String[] args) {
        try {
            String server_host = "localhost";
            String uri_str = "/";
            int server_port = 443;

            SimpleHttpsClient httpsClient = new SimpleHttpsClient(
                    server_host, uri_str, server_port);
            Thread httpClientThread = new Thread(httpsClient);
            httpClientThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
