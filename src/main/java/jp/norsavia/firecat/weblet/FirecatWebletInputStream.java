package jp.norsavia.firecat.weblet;

import java.io.IOException;
import java.io.InputStream;

import jp.norsavia.weppli.AWebletInputStream;
import jp.norsavia.weppli.WebletIoRtException;

/**
 * Limits reads to bytes_to_be_read and counts bytes read and skipped.
 */
public class FirecatWebletInputStream extends AWebletInputStream {
	
	InputStream inputStream = null;
	boolean fg_stream_open = false;
	long bytes_skipped = 0;
	long bytes_read = 0;
	long mark_bytes_read = 0;
	/**
	 * At -1 (unset) read and skip return -1 at once, since bytes_read is never below -1.
	 */
	long bytes_to_be_read = -1;
	
	public FirecatWebletInputStream(
			InputStream serverInputStream){
			inputStream = serverInputStream;
			fg_stream_open = true;
	}

	public int available() {
		// java.io...
		int ret_int = -1;
		if (fg_stream_open) {			
			try {
				ret_int = inputStream.available();
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
		return ret_int;
	}
	
	public void mark(int readlimit) {
		// java.io...
		if (fg_stream_open) {
			mark_bytes_read = bytes_read;
			inputStream.mark(readlimit);
		}
	}

	public boolean markSupported() {
		// java.io...
		return inputStream.markSupported();
	}

	public int read() {
		// java.io...
		int ret_int = -1;
		if (fg_stream_open && bytes_read < bytes_to_be_read) {			
			try {
				ret_int = inputStream.read();
				if (ret_int != -1)
					bytes_read++;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
		return ret_int;
	}

	public int read(byte[] b) {
		// java.io...
		int ret_int = -1;
		if (fg_stream_open && bytes_read < bytes_to_be_read){					
			try {
				// Cast to int: a remaining count above Integer.MAX_VALUE would wrap.
				int len_to_read = Math.min(b.length, (int) getBytesRemaining());
				ret_int = inputStream.read(b, 0, len_to_read);
				if (ret_int > 0)
					bytes_read += ret_int;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
		return ret_int;
	}

	public int read(byte[] b, int off, int len) {
		// java.io...
		int ret_int = -1;
		if (fg_stream_open && bytes_read < bytes_to_be_read){					
			try {
				int len_to_read = Math.min(len, (int) getBytesRemaining());
				ret_int = inputStream.read(b, off, len_to_read);
				if (ret_int > 0)
					bytes_read += ret_int;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
		return ret_int;
	}

	public void reset() {
		// java.io...
		if (fg_stream_open) {			
			try {
				inputStream.reset();
				// Counter rewinds with the underlying stream, keeping getBytesRemaining in step.
				bytes_read = mark_bytes_read;
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
	}

	public long skip(long n) {
		// java.io...
		long ret_long = -1;
		if (fg_stream_open && n > 0  && bytes_read < bytes_to_be_read){
			try {
				long bytes_to_skip = Math.min(n, getBytesRemaining());
				// Counts the requested amount, not what the underlying skip actually returned, and
				// bytes_read is not advanced.
				bytes_skipped += bytes_to_skip;
				ret_long = inputStream.skip(bytes_to_skip);
			} catch (IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
		return ret_long;
	}
	
	
	public long getBytesRemaining(){
		return bytes_to_be_read - bytes_read;
	}
	
	public long getBytesRead(){
		return bytes_read;
	}
	
	public long getBytesSkipped(){
		return bytes_skipped;		
	}

	public long getBytesToBeRead(){
		return bytes_to_be_read;
		}
		
	public void setBytesToBeRead(long bytes_to_be_read){
		this.bytes_to_be_read = bytes_to_be_read;
	}
	
	public boolean isUnderRead(){
		// False when no limit was set, even though nothing could then be read.
		if (bytes_to_be_read != -1 && getBytesRemaining() > 0)
			return true;
		return false;
	}

	public void close() {
		// java.io...
		close(true);
	}

	public void close(boolean read_remaining_bytes) {
		// java.io...
		if (fg_stream_open) {
			// Draining residual body bytes keeps them from being read as the next request on a
			// persistent connection.
			if (read_remaining_bytes)
				while (bytes_read < bytes_to_be_read)
					read(); // Read out residual bytes on the socket.
			fg_stream_open = false;
		}
	}
	
	public boolean isOpen(){
		return fg_stream_open;
	}
}
