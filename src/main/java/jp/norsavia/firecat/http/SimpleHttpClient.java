/*
 * Runs a one-shot manual HTTP exchange: request text is read from standard input until a line of
 * \e or end of input, sent over a new socket to the configured host and port followed by a blank
 * line, and every response byte is echoed to standard error until the server closes the
 * connection. Empty input is replaced by a built-in GET request for uri_str. Elapsed time and
 * total bytes read are printed afterwards, and the socket is closed in a finally block. main
 * starts one instance on its own thread, and run holds the instance lock for the whole exchange.
 */
package jp.norsavia.firecat.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

public class SimpleHttpClient implements Runnable
{
  /**
   * Opened inside doProcess and closed in its finally block.
   */
  Socket clientSocket = null;

  static final int REQ_BUFF_SIZE = 2048;

  static final String EOL = "\r\n";

  protected byte[] req_buff;

  String server_host = "";
  int server_port = 0;
  int client_socket_timeout = 10;

  String uri_str = "/";

  public SimpleHttpClient(String server_host, String uri_str, int server_port)
  {
    req_buff = new byte[REQ_BUFF_SIZE];
    this.server_host = server_host;
    this.server_port = server_port;
    this.uri_str = uri_str;
  }

  public String getUri_str()
  {
    return uri_str;
  }

  public void setUri_str(String url_str)
  {
    this.uri_str = url_str;
  }

  public void run()
  {
    synchronized (this)
    {
      try
      {
        doProcess();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void doProcess() throws Exception
  {
    try
    {
      boolean has_EOF = false;
      String cmd_str = "";

      InputStreamReader inputStreamReader = new InputStreamReader(System.in);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      System.err.println("Enter command to send(\\e to start sending):");
      // Blocks on each line; input ends at a line equal to \e or at end of stream.
      while (!has_EOF)
      {
        String next_line = bufferedReader.readLine();
        if (next_line == null)
        {
          has_EOF = true;
          continue;
        }
        if (next_line.equals("\\e"))
        {
          break;
        }
        // Lines are joined with a bare \n; the last one is trimmed below so the send step can add
        // CRLF to end the final line.
        cmd_str += next_line + "\n";
      }
      if (cmd_str.length() > 0)
      {
        cmd_str = cmd_str.substring(0, cmd_str.length() - 1);
      }
      bufferedReader.close();
      inputStreamReader.close();
      // After this the process can no longer read from standard input.
      System.in.close();

      clientSocket = new Socket(server_host, server_port);
      InputStream clientRequestInputStream = clientSocket.getInputStream();
      PrintStream clientReponseOutputStream = new PrintStream(clientSocket.getOutputStream());
      InputStreamReader clientRequestInputStreamReader = new InputStreamReader(clientRequestInputStream);
      new BufferedReader(clientRequestInputStreamReader);


      // Fall back to a default GET request when nothing was entered
      if (cmd_str.length() == 0)
      {
        // Host carries the port explicitly, so port 80 gives "Host: <server_host>:80".
        cmd_str = new StringBuilder("GET ").append(uri_str).append(" HTTP/1.1\r\n")
          .append("Host: ").append(server_host).append(":").append(server_port).append("\r\n")
          .append("User-Agent: Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.1) Gecko/20020826\r\n")
          .append("Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,video/x-mng,image/png,image/jpeg,image/gif;q=0.2,text/css,*/*;q=0.1\r\n")
          .append("Accept-Language: en-us, en;q=0.50\r\n")
          .append("Accept-Encoding: gzip, deflate, compress;q=0.9\r\n")
          .append("Accept-Charset: ISO-8859-1, utf-8;q=0.66, *;q=0.66\r\n")
          .append("x-forwarded-for: 192.168.168.168, 256.256.256.256\r\n")
          .append("Keep-Alive: 300\r\n")
          .append("Connection: keep-alive\r\n")
          .toString();
      }

      System.err.println("cmd_str:\n" + cmd_str);

      // Times are held as double milliseconds so the division below gives fractional seconds;
      // 1,530 ms elapsed prints 1.53s.
      double start_time = System.currentTimeMillis();
      double end_time = 0.0D;
      double time_taken_s = 0.0D;
      int total_length_read = 0;

      // The read loop ends only at end of stream, so each response is read until the server closes
      // the connection.
      int req_count = 1;

      for (int i = 0; i < req_count; i++)
      {
        clientReponseOutputStream.print(cmd_str + "\r\n" + "\r\n");
        new StringBuffer();

        System.err.println("Response:");
        try
        {
          int length_read = 0;
          // Each chunk is decoded with the platform charset, so a multibyte character split across
          // chunks may print garbled while the byte count stays exact.
          while ((length_read = clientRequestInputStream.read(req_buff)) != -1)
          {
            System.err.print(new String(req_buff, 0, length_read));
            total_length_read += length_read;
          }
        }
        catch (SocketException se)
        {
          // A reset connection ends reading but still lets timing and size be reported.
          se.printStackTrace();
        }
      }

      end_time = System.currentTimeMillis();

      time_taken_s = (end_time - start_time) / 1000.0D;

      System.err.println("\n\nTime taken: " + time_taken_s + "s");

      // Example: 3,072 bytes read prints 3.0k.
      double total_length_read_kb = (total_length_read / 1024.0D);
      System.err.println("\n\nSize: " + total_length_read_kb + "k");
    } catch (Exception e) {
	// Failures are printed here instead of rethrown, so run's own catch sees only an exception
	// from closing the socket.
	e.printStackTrace();
    } finally {
        if (clientSocket != null) {
            clientSocket.close();
        }
    }
  }

  public static void main(String[] args)
  {
    try
    {
      SimpleHttpClient client = new SimpleHttpClient("blog.example", "/roller/page/sampleuser/", 80);
      // The second construction replaces the first, so one client runs.
      client = new SimpleHttpClient("blog.example", "/roller/page/sampleuser/", 80);
      // run executes doProcess on the new thread, and main returns at once while that thread waits
      // on standard input.
      new Thread(client).start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
