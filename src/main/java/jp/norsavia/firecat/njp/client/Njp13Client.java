/*
 * Reads a command typed on standard input, turns it into an NJP13 request, sends that request's
 * first packet over a TCP socket and prints whatever the server sends back until the connection
 * ends. The main method reads the host and port from system properties and runs the client on a
 * new thread. The run method holds the instance's monitor while doProcess runs. In doProcess, all
 * input is read before the socket is opened, and the socket is closed in a finally block whatever
 * happens.
 */
package jp.norsavia.firecat.njp.client;

import jp.norsavia.firecat.njp.Njp13Constants;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.njp.GenericNjp13Request;
import jp.norsavia.firecat.njp.Njp13CommonRequestFactory;
import jp.norsavia.firecat.njp.Njp13Packet;

/**
 * The Class Njp13Client.
 */
public class Njp13Client implements Runnable {

  /**
   * Set by doProcess once input has been read, and closed in its finally block; it stays null if
   * the connection is never attempted.
   */
  Socket clientSocket = null;
  static final int REQ_BUFF_SIZE=2048;
  static final String EOL = "\r\n";

  /**
   * Receive buffer of REQ_BUFF_SIZE bytes, reused for every read of the response; each chunk is
   * decoded with the platform default charset.
   */
  protected byte[] req_buff;
  String server_host = "";
  int server_port = 0;
  int client_socket_timeout = 10;

  /**
   * Instantiates a new njp13 client.
   *
   */
  public Njp13Client(String p_server_host,int p_server_port) {
    req_buff = new byte[REQ_BUFF_SIZE];
    this.server_host = p_server_host;
    this.server_port = p_server_port;
  }



  public void run() {
    // Holding the instance's monitor stops two threads running the same instance from interleaving
    // on standard input and on the shared clientSocket and req_buff.
    synchronized (this) {
      try {
        doProcess();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Reads input until "\e", sends a request packet to the server and prints the response.
   * 
   * @throws Exception
   *           the exception
   */
  public void doProcess() throws Exception {
    try {
      boolean has_EOF = false;
      String cmd_str = "";
      //Read command from standard input
      InputStreamReader inputStreamReader =  new InputStreamReader(System.in);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader); 
      System.out.println("Enter command to send(\\e to start sending):");
      // Each line is appended with a trailing "\n" until a line is exactly backslash followed by
      // e. For example, typing "stop" and then "\e" leaves "stop\n".
      while(!has_EOF){
        // While no input is ready, the loop goes straight round again instead of blocking in
        // readLine.
        if(!bufferedReader.ready()){
          continue;
        }
        String next_line = bufferedReader.readLine();
        if(next_line.equals("\\e")){
          break;
        }
        cmd_str += next_line+"\n";
      }
      // This drops the newline added after the last line, so "stop\n" becomes "stop"; empty input
      // stays "".
      if(cmd_str.length()> 0){
        cmd_str = cmd_str.substring(0, cmd_str.length()-1);
      }
      // Closing these readers closes System.in itself, so nothing later in this JVM can read
      // standard input.
      bufferedReader.close();
      inputStreamReader.close();
      System.in.close();
      // create socket for client
      clientSocket = new Socket(this.server_host,this.server_port);
      InputStream clientRequestInputStream = clientSocket.getInputStream();
      OutputStream outputStream = clientSocket.getOutputStream();
      Njp13CommonRequestFactory njp13CommonRequestFactory = new Njp13CommonRequestFactory();
      // The command names are the admin client's: "reload" or "stop".
      GenericNjp13Request njp13Request = njp13CommonRequestFactory.createRequest(cmd_str.equals("reload")
          ? Njp13Constants.NJP_RELOAD_CONFIG : cmd_str.equals("stop") ? Njp13Constants.NJP_SHUTDOWN_SERVER : -1);
      if (njp13Request == null) {
        throw new RuntimeException("Unknown command string: " + cmd_str);
      }
      AppLogger.out.printlnDebug("request_type: "+njp13Request.getReq_type());
      // Exactly one packet, the first from nextPacket, is written to the socket.
      Njp13Packet njp13Packet = njp13Request.nextPacket();
      AppLogger.out.printlnDebug("packet_data_length: "+njp13Packet.getPacket_data_length());
      
      // Writes getPacket_data_length bytes, starting at offset 0 of the packet's buffer.
      outputStream.write(njp13Packet.getByteBuffer(),0,njp13Packet.getPacket_data_length());

      String res_str = "";
      AppLogger.out.printlnDebug("clientRequestInputStream.available(): "+clientRequestInputStream.available());
      AppLogger.out.printlnDebug("reading response...");
      StringBuffer res_str_buff = new StringBuffer();
      AppLogger.out.printlnDebug("Response:");
      try{
        int read_len = 0; //the number of bytes that have been read into the buffer
        // Reads until the server closes its side (read returns -1), printing each chunk without a
        // newline. A SocketException while reading ends the output without an error being printed.
        while((read_len=clientRequestInputStream.read(req_buff)) != -1){
          AppLogger.out.printDebug(new String(req_buff, 0, read_len));
        }
      }catch(SocketException socketEx){
      }
    } catch (Exception e) {
      e.printStackTrace();
    }finally{
      if (clientSocket != null) {
        clientSocket.close();
      }
    }
  }
  
  /**
   * The main method.
   * 
   * @param args
   *          the arguments
   */
  public static void main(String[] args) {
    try{
      // Integer.getInteger returns 9009 when the njp.port property is absent or is not a valid
      // integer; the host defaults to 127.0.0.1.
      Njp13Client njp13clientEngine = new Njp13Client(System.getProperty("njp.host", "127.0.0.1"), Integer.getInteger("njp.port", 9009));
      // main returns as soon as the thread starts; the session runs entirely on that thread.
      new Thread(njp13clientEngine).start();
    }catch(Exception ae){
      ae.printStackTrace();
    }
  }
}
