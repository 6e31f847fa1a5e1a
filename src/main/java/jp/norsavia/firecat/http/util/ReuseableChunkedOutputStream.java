/*
 * Encodes output in chunked transfer coding. Writes only append to an in-memory buffer. flush()
 * sends the buffer as one chunk of hex size, CRLF, data and CRLF. close() sends any remaining
 * bytes, then the zero-size last chunk and its final CRLF, and after close further writes and
 * flushes are ignored until reuse() reopens the stream.
 */
package jp.norsavia.firecat.http.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.IReusableObj;
import jp.norsavia.util.unsync.UnsyncReuseableByteBuffer;

/**
 * The underlying stream is never flushed or closed here; the caller owns it.
 */
public class ReuseableChunkedOutputStream extends FilterOutputStream implements IReusableObj {

    private UnsyncReuseableByteBuffer reuseByteBuffer = null;
    /**
     * Written to directly for all chunk framing, bypassing FilterOutputStream's own write methods.
     */
    private OutputStream outputStream = null;
    /**
     * Cleared by close() so that writes and flushes after the last chunk do nothing; reuse() sets
     * it again.
     */
    boolean fg_stream_open = false;

    public ReuseableChunkedOutputStream(OutputStream outputStream) {
        super(outputStream);
        this.outputStream = outputStream;
        // 8 KB is passed to the buffer's constructor; one flush or close sends the whole buffer as
        // a single chunk, however large it is.
        reuseByteBuffer = new UnsyncReuseableByteBuffer(8 * 1024);
        fg_stream_open = true;
    }

    @Override
    public void reuse() {
        reuseByteBuffer.reuse();
        fg_stream_open = true;

    }

    /**
     * Only buffers the byte; nothing reaches the underlying stream until flush() or close().
     */
    @Override
    public void write(int b) throws IOException {
        if (fg_stream_open) {
            reuseByteBuffer.append((byte) b);
        }

    }

    @Override
    public void write(byte[] byte_arr) throws IOException {
        write(byte_arr, 0, byte_arr.length);
    }

    /**
     * Copies bytes one at a time from off to off+len-1 into the buffer; when the stream is closed,
     * the bytes are dropped without an error.
     */
    @Override
    public void write(byte[] byte_arr, int off, int len) throws IOException {
        if (fg_stream_open) {
            for (int i = off; i < (off + len); i++) {
                reuseByteBuffer.append(byte_arr[i]);
            }
        }

    }

    /**
     * An empty buffer sends nothing, because a zero-size chunk would mark the end of the body.
     */
    @Override
    public void flush() throws IOException {
        if (fg_stream_open) {
            sendChunk();
        }
    }

    /**
     * For 300 buffered bytes this writes "12c", CRLF, the 300 bytes and CRLF, then empties the
     * buffer.
     */
    protected void sendChunk() throws IOException {
        int chunk_size = reuseByteBuffer.size();

        if (chunk_size != 0) {
            // get the size in hex
            outputStream.write(Integer.toHexString(chunk_size).getBytes());

            AppLogger.out.printlnDebug("****************");
            AppLogger.out.printlnDebug("Sending chunk, chunk_size: " + chunk_size);
            AppLogger.out.printlnDebug("****************");

            // send the chunk_size mark
            outputStream.write('\r');
            outputStream.write('\n');
            // send the actual bytes.
            outputStream.write(reuseByteBuffer.getByteArr());
            // final CRLF mark
            outputStream.write('\r');
            outputStream.write('\n');
            // clear the buffer.
            reuseByteBuffer.reuse();
        }

    }

    /**
     * Writes "0\r\n\r\n", the zero-size chunk followed by the blank line that ends the (empty)
     * trailer section.
     */
    protected void sendLastChunk() throws IOException {
        // a zero size marks the last chunk
        outputStream.write('0');

        // send the chunk_size mark
        outputStream.write('\r');
        outputStream.write('\n');

        // no trailers are sent; send final CRLF
        outputStream.write('\r');
        outputStream.write('\n');

        AppLogger.out.printlnDebug("****************");
        AppLogger.out.printlnDebug("Last Chunk sent.");
        AppLogger.out.printlnDebug("****************");

        // clear the buffer.
        reuseByteBuffer.reuse();
    }

    /**
     * Only the first call writes the last chunk, so closing twice does not send a second
     * terminator.
     */
    @Override
    public void close() throws IOException {
        if (fg_stream_open) {
            int chunk_size = reuseByteBuffer.size();

            if (chunk_size != 0) {
                // first send the remaining buffered data as a chunk
                sendChunk();
            }
            sendLastChunk();
            fg_stream_open = false;
        }

    }

}
