/*
 * Body output stream that puts a ReuseableChunkedOutputStream between the buffering of
 * FirecatWebletOutputStream and the server stream. Closing sends the final buffer through the
 * usual commit path and then closes the chunked wrapper.
 */
package jp.norsavia.firecat.weblet;

import java.io.IOException;
import java.io.OutputStream;

import jp.norsavia.firecat.http.util.ReuseableChunkedOutputStream;
import jp.norsavia.io.ICommitListener;
import jp.norsavia.weppli.WebletIoRtException;

public class FirecatWebletChunkedOutputStream extends FirecatWebletOutputStream {

	public FirecatWebletChunkedOutputStream(
			OutputStream serverOutputStream,
			int buffer_size) {
		// No commit listener is registered here; addCommitListener can add one later.
		super(new ReuseableChunkedOutputStream(serverOutputStream), buffer_size, null);
		}
	
	public FirecatWebletChunkedOutputStream(
		OutputStream serverOutputStream,
		int buffer_size,
		ICommitListener outputStreamICommitListener) {
		super(new ReuseableChunkedOutputStream(serverOutputStream), buffer_size, outputStreamICommitListener);
		}
	
	public void close() {
		// super.close clears fg_stream_open, so a second close does nothing.
		if (fg_stream_open){
			try {
				super.close();
				// serverOutputStream here is the chunked wrapper passed to super, not the raw
				// server stream.
				serverOutputStream.close();
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
	}
}
