package jp.norsavia.firecat.startup.local;

import jp.norsavia.firecat.njp.Njp13Constants;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import jp.norsavia.firecat.njp.GenericNjp13Request;
import jp.norsavia.firecat.njp.Njp13CommonRequestFactory;
import jp.norsavia.firecat.njp.Njp13Packet;

public class LocalAdminClient
{
 // ---------------------------------------------------------------------- //
 // constants.                                                             //
 // ---------------------------------------------------------------------- //

 // ---------------------------------------------------------------------- //
 // private variables.                                                     //
 // ---------------------------------------------------------------------- //
	Socket clientSocket = null;
	
 // ---------------------------------------------------------------------- //
 // protected variables.                                                   //
 // ---------------------------------------------------------------------- //
 static final int REQ_BUFF_SIZE = 2048;
 static final String EOL = "\r\n";

 /**
  * Reused for every read in sendCommand; each read fills at most 2048 bytes, which are appended to
  * the response before the next read overwrites them.
  */
 protected byte[] req_buff = new byte[REQ_BUFF_SIZE];

 String server_host = "";
	int server_port = 0;
	int client_socket_timeout = 10;
	
 // ---------------------------------------------------------------------- //
 // private methods.                                                       //
 // ---------------------------------------------------------------------- //
	
 // ---------------------------------------------------------------------- //
 // protected methods.                                                     //
 // ---------------------------------------------------------------------- //
 protected LocalAdminClient(String server_host, int server_port)
 {
  this.server_host = server_host;
		this.server_port = server_port;
 }
	
 // ---------------------------------------------------------------------- //
 // public methods.                                                        //
 // ---------------------------------------------------------------------- //
 protected void sendCommand(String cmd_str) throws Exception
 {
  try
  {
   clientSocket = new Socket(server_host, server_port);

			InputStream clientRequestInputStream = clientSocket.getInputStream();

			OutputStream outputStream = clientSocket.getOutputStream();

			Njp13CommonRequestFactory njp13CommonRequestFactory = new Njp13CommonRequestFactory();

			GenericNjp13Request njp13Request = null;
			
			// Only the exact lowercase words "reload" and "stop" are accepted. Any other word
			// throws before anything is written, and the socket is still closed in the finally
			// block.
			if (cmd_str.equals("reload"))
			{
				// reload request.
				njp13Request = njp13CommonRequestFactory.createRequest(Njp13Constants.NJP_RELOAD_CONFIG);
			}
			else if (cmd_str.equals("stop"))
			{
				// shutdown request.
				njp13Request = njp13CommonRequestFactory.createRequest(Njp13Constants.NJP_SHUTDOWN_SERVER);
			}
			else
			{
			 throw new RuntimeException("Unknow command string: " + cmd_str);
			}
			
			
			// Only the first packet produced by the request is sent.
			Njp13Packet njp13Packet = njp13Request.nextPacket();

			// Writes only the packet's data length from the start of its buffer, not the whole
			// buffer.
			outputStream.write(njp13Packet.getByteBuffer(), 0, njp13Packet.getPacket_data_length());

			String res_str = "";
			int temp_byte = 0;
			int read_len = 0;

		 StringBuffer strBuffer = new StringBuffer();
			
			try
			{
 				// Keeps reading until the server closes its side and read returns -1. A
 				// SocketException while reading ends the loop, and whatever was gathered so far is
 				// still printed.
 				while ((read_len = clientRequestInputStream.read(req_buff)) != -1)
				{
				 // Bytes are decoded with the platform default charset.
				 strBuffer.append(new String(req_buff, 0, read_len));
 				}
			}
			catch (SocketException se)
			{
			}
			String response_str = strBuffer.toString();

			if (!response_str.equals(""))
			{
				 System.err.println("Response: " + response_str);
			}
			else
			{
				 System.err.println("No Response.");
			}
   
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
  finally
  {
   if (clientSocket != null)
   {
    clientSocket.close();
   }
  }
 }
	
 public static void main(String[] args)
 {
		// Without a command the usage text is printed and the process exits with status -1.
		if (args.length != 0)
		{
			String cmd_str = args[0];
			try
			{
				LocalAdminClient client = new LocalAdminClient("127.0.0.1", 9009);
				client.sendCommand(args[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.exit(-1);
			}
		}
		else
		{
			System.err.println("no command specified.");
			System.err.println("stop - stop the server.");
			System.err.println("reload - reload the server.");
			System.exit(-1);
		}
	}
}
