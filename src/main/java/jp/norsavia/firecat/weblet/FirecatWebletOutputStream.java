/*
 * Buffers response body bytes in an array and forwards them to the server stream, committing on
 * the first flush. Commit notifies each registered ICommitListener in turn before any body byte
 * reaches the server stream, so listeners can send headers first. An optional content length caps
 * the number of bytes accepted, counted in bytes_written. Writes, flushes, listener additions and
 * commit take effect only while fg_stream_open is true; close does a final flush and then clears
 * it.
 */
package jp.norsavia.firecat.weblet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import jp.norsavia.io.CommitEvent;
import jp.norsavia.io.CommitRuntimeException;
import jp.norsavia.io.ICommitListener;
import jp.norsavia.util.UniqueObjVector;
import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.WebletIoRtException;

public class FirecatWebletOutputStream extends AWebletOutputStream {	
	
	protected OutputStream serverOutputStream = null;
	
	protected byte[] write_buff_arr = null;
	protected int write_buff_ptr = 0;
	
	protected UniqueObjVector output_stream_commit_listenerUniqueObjVector = null;
	protected boolean fg_commited = false;
	protected boolean fg_stream_closing = false;
	protected boolean fg_stream_open = false;
	
	public static int DEFAULT_BUFFER_SIZE = 8192;
	
	public FirecatWebletOutputStream(OutputStream serverOutputStream, int buffer_size){
		this(serverOutputStream, buffer_size, null);
		fg_stream_open = true;
	}
	
	public FirecatWebletOutputStream(
		OutputStream serverOutputStream,
		int buffer_size,
		ICommitListener outputStreamICommitListener) {
		this.serverOutputStream = serverOutputStream;
		// A buffer size of 0 selects unbuffered mode in write.
		write_buff_arr = new byte[buffer_size];
		output_stream_commit_listenerUniqueObjVector = new UniqueObjVector();
		if (outputStreamICommitListener!=null){
			output_stream_commit_listenerUniqueObjVector.addObj(outputStreamICommitListener);
			}
	}
	
	/**
	 * Counts bytes accepted by write, including bytes still buffered; resetBuffer sets it back to
	 * zero.
	 */
	long bytes_written = 0;
	/**
	 * -1 means no length limit.
	 */
	long content_length = -1;
	protected String transfer_encoding = "identity";
	
	public String getTransferEncoding(){
		return transfer_encoding;
	}
	
	
	protected boolean fg_persistable_connection = false;
	public boolean getFg_persistable_Connection(){
		return fg_persistable_connection;
	}
	public void setFg_persistable_connection(boolean fg_persistable_connection){
		// Intentionally does nothing.
	}
	
	public boolean isCommited() {
		return fg_commited;
	}
	
	public int getBufferSize() {
		return write_buff_arr.length;
	}
	
	public void setBufferSize(int buffer_size) {
		// Refused after commit or while bytes are buffered, since reallocating the array would
		// drop them.
		if (isCommited() || write_buff_ptr > 0)
			throw new IllegalStateException("Stream already commited.");
		write_buff_arr = new byte[buffer_size];
		write_buff_ptr = 0;
	}
	
	public long getContent_length() {
		return content_length;
	}
	
	public void setContent_length(long content_length) {
		if (isCommited())
			throw new IllegalStateException("Stream already commited.");
		else if (content_length!= -1 && content_length < bytes_written)
			throw new IllegalStateException("Content-Length is less than bytes already in the buffer.");
		else
			this.content_length = content_length;
		}
	
	public void addCommitListener(ICommitListener outputStreamICommitListener) {
		if (fg_stream_open)
			output_stream_commit_listenerUniqueObjVector.addObj(outputStreamICommitListener);
	}
	
	public void write(int b) {
		if (fg_stream_open) {
			// Checked before writing: with content_length 3, the fourth byte throws.
			if (content_length != -1 && bytes_written == content_length)
									throw new WebletIoRtException("Content-Length exceeded. Expected content_length: " + content_length);
			
			try {
				if (write_buff_arr.length != 0) {
					// A full buffer is sent before the new byte is stored: with size 4, the fifth
					// write flushes four bytes and stores the fifth at index 0.
					if (write_buff_ptr >= write_buff_arr.length)
						doFlush(true);
					
					write_buff_arr[write_buff_ptr++] = (byte)b;
				}
				else {
					// Unbuffered mode commits first, through doFlush, and then sends and flushes
					// each byte on its own.
					doFlush(false);
					serverOutputStream.write(b);
					serverOutputStream.flush();
				}
				bytes_written++;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
	}
	
	protected void doFlush(boolean immediate_flush) {
		if (fg_stream_open) {

			try {
				// Commit runs before the first body bytes are written, so listener output comes
				// first.
				if (!fg_commited)
					commit();

				if (write_buff_ptr != 0) {					
					serverOutputStream.write(write_buff_arr, 0, write_buff_ptr);
					write_buff_ptr = 0;
				}
				if (immediate_flush)
					serverOutputStream.flush();
			} catch (SocketException se){
				// Assumed to be aborted by the client: ignore the exception and simply reset the buffer...
				write_buff_ptr = 0;
			}  catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
	}
	
	public void flushBuffer(){
		flush();
	}
	
	public void flush(){
		doFlush(true);
	}
	
	public void resetBuffer(){
		if (fg_stream_open) {
			if (isCommited())
				throw new IllegalStateException("Stream already commited");
			// The byte count is reset as well, so the content-length check starts over.
			write_buff_ptr = 0;
			bytes_written = 0;
		}
	}
	
	public void close(){
		if (fg_stream_open) {

			fg_stream_closing = true;
			flush();
			fg_stream_open = false;
			}
	}
	
	protected void commit(){
		
		if (fg_stream_open) {
			
			CommitEvent commitEvent = new CommitEvent(this);
			// The listener count is read once, before any listener runs.
			int listener_count = output_stream_commit_listenerUniqueObjVector.size();
			
			try {
				for(int i=0; i<listener_count;i++)
					((ICommitListener)output_stream_commit_listenerUniqueObjVector.getObjAt(i)).processCommitEvent(commitEvent);
			} catch (CommitRuntimeException cre){
				// The original exception is not chained.
				throw new WebletIoRtException("OutputStream cannot be commited.");
			}
			// Set only after every listener returns normally; after a failure the next flush runs
			// commit, and all listeners, again.
			fg_commited = true;
		}
	}
	
	public long getBytesWritten(){
		return bytes_written;
	}
	
	public boolean isUnderWritten(){
		// True only when a length is set and fewer bytes were accepted, e.g. 7 written of 10.
		if (content_length != -1 && bytes_written < content_length)
			return true;
		return false;
	}
	
	public boolean isOpen(){
		return fg_stream_open;
	}

}
