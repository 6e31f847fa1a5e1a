/*
 * Buffers a weblet's response body and, when the response commits, decides how the body length is
 * framed. If the stream is closing, the length is a fixed content_length taken from bytes_written.
 * If the connection is persistent and no length is known, the server stream is wrapped for chunked
 * transfer encoding. write() fills the buffer and hands full buffers to the inherited flush path.
 * close() marks the stream closing before it flushes, and commit() settles the framing and then
 * notifies each registered commit listener.
 */
package jp.norsavia.firecat.weblet;

import java.io.IOException;
import java.io.OutputStream;

import jp.norsavia.firecat.http.util.ReuseableChunkedOutputStream;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.io.CommitEvent;
import jp.norsavia.io.CommitRuntimeException;
import jp.norsavia.io.ICommitListener;
import jp.norsavia.util.UniqueObjVector;
import jp.norsavia.weppli.WebletIoRtException;

public class FirecatWebletSwitchingOutputStream extends FirecatWebletOutputStream {

	public FirecatWebletSwitchingOutputStream(OutputStream serverOutputStream, int buffer_size) {
		this(serverOutputStream, buffer_size, null);
	}
	
	public FirecatWebletSwitchingOutputStream(OutputStream serverOutputStream, int buffer_size, ICommitListener outputStreamCommitListener) {
		super(serverOutputStream, buffer_size, outputStreamCommitListener);
		this.serverOutputStream = serverOutputStream;
		this.write_buff_arr = new byte[buffer_size];
		output_stream_commit_listenerUniqueObjVector = new UniqueObjVector();
		// A null listener is skipped, so a stream built with the two-argument constructor starts
		// with no listeners.
		if (outputStreamCommitListener!=null) {
			output_stream_commit_listenerUniqueObjVector.addObj(outputStreamCommitListener);
		};
		fg_stream_open = true;
	}
	
	/**
	 * Only has an effect if set before commit() runs, because commit() reads it once to choose
	 * between chunked encoding and a fixed length.
	 */
	public void setFg_persistable_connection(boolean fg_persistable_connection) {
		this.fg_persistable_connection = fg_persistable_connection;
	};
	
	public void write(int b) {
		if ((this.fg_stream_open)) {
			// With content_length 10, the eleventh byte throws, and -1 means no limit. Bytes sent
			// after close() are dropped without an error because the whole body is skipped.
			if ((content_length!=-1) && (bytes_written==content_length)) {
				throw new WebletIoRtException("Content-Length exceeded. Expected content_length: " + content_length);
			};
			try {
				// With a zero-size buffer, anything pending is flushed first, then each byte goes
				// straight to the server stream and is flushed on its own.
				if (write_buff_arr.length!=0) {
					if (write_buff_ptr >= write_buff_arr.length) {
						doFlush(true);
					};
					write_buff_arr[write_buff_ptr++] = (byte)b;
				} else {
					doFlush(false);
					serverOutputStream.write(b);
					serverOutputStream.flush();
				};
				this.bytes_written++;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			};
		};
	}
	
	public void close() {
		if ((this.fg_stream_open)) {
			try {
				// Set before flushing because commit() reads it to take content_length from
				// bytes_written instead of switching to chunked encoding.
				this.fg_stream_closing = true;
				this.flush();
				this.fg_stream_open = false;
				// Only the chunked wrapper that commit() swaps in is closed here; any other server
				// stream is left open.
				if (serverOutputStream instanceof ReuseableChunkedOutputStream) {
					serverOutputStream.close();
				};
				AppLogger.out.printlnDebug("bytes_written(" + bytes_written + ")");
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			};
		};
	}
	
	protected void commit() {
		if ((this.fg_stream_open)) {
			AppLogger.out.printlnDebug("****************");
			AppLogger.out.printlnDebug("firecatWebletSwitchingOutputStream.commit(), content_length: "
				+ this.content_length);
			AppLogger.out.printlnDebug("fg_persistable_connection: " + this.fg_persistable_connection);
			if (
					(this.fg_persistable_connection) && 
					(this.content_length==-1)
					) {
				if (this.fg_stream_closing) {
					AppLogger.out.printlnDebug("fg_stream_closing=true");
					// The whole body is already in hand, so its size is known. For example, 120
					// bytes written gives content_length 120.
					this.content_length = this.bytes_written;
				} else {
					AppLogger.out.printlnDebug("fg_stream_closing=false");
					AppLogger.out.printlnDebug("transfer_encoding=chunked");
					this.transfer_encoding = "chunked";
					this.serverOutputStream = new ReuseableChunkedOutputStream(this.serverOutputStream);
				};
			} else {
				// Here a content_length that was already set is also replaced by bytes_written
				// when the stream is closing.
				if (this.fg_stream_closing) {
					AppLogger.out.printlnDebug("fg_stream_closing=true");
					this.content_length = this.bytes_written;
				};
			};
			CommitEvent commitEvent = new CommitEvent(this);
			int listener_count = this.output_stream_commit_listenerUniqueObjVector.size();
			try {
				// Listeners run in insertion order. A CommitRuntimeException from any of them
				// stops the loop, is rethrown as WebletIoRtException and leaves fg_commited false.
				for (int i=0 ; i<listener_count ; i++) {
					((ICommitListener)(this.output_stream_commit_listenerUniqueObjVector.getObjAt(i))).processCommitEvent(commitEvent);
				};
			} catch (CommitRuntimeException cre) {
				throw new WebletIoRtException("OutputStream cannot be commited.");
			};
			this.fg_commited = true;
			AppLogger.out.printlnDebug("****************");
		};
	}
	

}
