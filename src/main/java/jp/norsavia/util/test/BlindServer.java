/*
 * Starts a W3C-based HTTP connection receptor on local port 9095 by hand. The receptor gets the
 * listening socket and an empty connection queue before start is called. If binding or starting
 * throws IOException, the queue size is printed with the stack trace.
 */
package jp.norsavia.util.test;

import java.io.IOException;
import java.net.ServerSocket;

import jp.norsavia.firecat.http.w3c.W3cHttpConnectionReceptor;
import jp.norsavia.util.ObjQueue;

//Server Testing
public class BlindServer{

	public static void main(String[] args) {
		W3cHttpConnectionReceptor hightop = new W3cHttpConnectionReceptor();
		ServerSocket server_socket = null;
		ObjQueue conn_queue = new ObjQueue();
		
		try{
			server_socket = new ServerSocket(9095);
			hightop.setServerSocket(server_socket);
			hightop.setHttpConnectionQueue(conn_queue);
			System.err.println("Server Started");
			hightop.start();
		}
		catch(IOException ioe){
			// Binding port 9095 fails with IOException when the port is taken; in that case the
			// receptor is never started.
			System.err.println("Connection topped off at: " + conn_queue.size());
			ioe.printStackTrace();
		}
	}

}
