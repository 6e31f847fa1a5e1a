/*
 * Answers a server request by writing a fixed text message to the given stream, closing that
 * stream, and then logging a debug line.
 */
package jp.norsavia.firecat.core.njp.request_handler;

import java.io.IOException;
import java.io.OutputStream;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.njp.Njp13Request;
import jp.norsavia.firecat.njp.server.INjp13RequestHandler;

public class ShutdownServerRequestHandler implements INjp13RequestHandler{

	@Override
	public void handleRequest(Njp13Request njp13Request,
			OutputStream serverOutputStream) {
		try {
			serverOutputStream.write("Server has shutdown.".getBytes());
			serverOutputStream.close();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		AppLogger.out.printlnDebug("Exit request received.");
	}
}
