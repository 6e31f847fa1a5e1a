/*
 * Decodes a chunked body: each chunk starts with a hex size line, its data follows, then a CRLF,
 * and a size of zero ends the body. read() and read(byte[],int,int) load the first size line
 * lazily, count bytes against the current chunk, and fetch the next size line as soon as a chunk
 * is used up. isEOF is set once the zero-size chunk is seen. skip and close drain through read,
 * and reuse() resets the counters so one instance can decode another body.
 */
package jp.norsavia.firecat.http.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.norsavia.util.GenUtils;
import jp.norsavia.util.IReusableObj;
import jp.norsavia.util.unsync.UnsyncReuseableByteBuffer;

/**
 * All reads go through the inputStream field, not FilterInputStream's own in field, so
 * setInputStream redirects reads without touching the superclass.
 */
public class ReuseableChunkedInputStream extends FilterInputStream implements IReusableObj {

    /**
     * Replaced by setInputStream without resetting any counters; call reuse() as well when
     * switching to a new body.
     */
    InputStream inputStream = null;

    /**
     * Scratch space for skip(), which caps each skip read at 2048 bytes; line_buff_arr holds a
     * size line, so a size line longer than 4096 bytes is cut off.
     */
    private byte[] skip_buff_arr = null;
    private byte[] line_buff_arr = null;
    private UnsyncReuseableByteBuffer reuseByteBuffer = null;

    /**
     * current_chunk_size and current_chunk_read hold the position in the current chunk;
     * hasFirstChunk delays the first size-line read until the first read call.
     */
    long total_bytes_read = 0;
    int current_chunk_read = 0;
    int current_chunk_size = 0;
    boolean hasFirstChunk = false;

    boolean isEOF = false;

    /**
     * Allocates the digit buffer once; reuse() then sets the counters and allocates the line
     * buffers.
     */
    public ReuseableChunkedInputStream(InputStream inputStream) {
        super(inputStream);
        this.inputStream = inputStream;
        reuseByteBuffer = new UnsyncReuseableByteBuffer();
        reuse();
    }

    /**
     * Resets the state for a new chunked body; new scratch arrays are allocated on every call.
     */
    @Override
    public void reuse() {
        total_bytes_read = 0;
        current_chunk_size = 0;
        current_chunk_read = 0;
        hasFirstChunk = false;
        isEOF = false;

        skip_buff_arr = new byte[2048];
        line_buff_arr = new byte[4 * 1024];

        reuseByteBuffer.reuse();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int available() throws IOException {
        // Reports the larger of the bytes left in the current chunk and the raw stream's count;
        // the raw count includes framing bytes such as size lines and CRLFs.
        return Math.max((current_chunk_size - current_chunk_read), inputStream.available());
    }

    /**
     * Reads one size line, drops any extension after ';', parses the rest as hex and makes it the
     * current chunk with nothing read yet, for example "1a;name=x" gives 26.
     */
    private int nextChunk() throws IOException {
        int chunk_size = 0;
        int line_len = WebUtils.readLineIntoBuff(inputStream, line_buff_arr);

        // An empty line or immediate end of stream gives length 0 and fails here, so a missing
        // size line is an error rather than end of body.
        if (line_len == 0) {
            throw new IOException("Length of chunk is expected, but none is supplied.");
        }

        // clear the digits of the previous chunk size.
        reuseByteBuffer.reuse();
        byte b = 0;
        for (int i = 0; i < line_len; i++) {
            b = line_buff_arr[i];
            // chunk extensions start at ';'
            if (b == ';') {
                break;
            }
            reuseByteBuffer.append(b);
        }
        try {
            chunk_size = GenUtils.parseInt(reuseByteBuffer.getByteArr(), 16);
        } catch (NumberFormatException noe) {
            throw new IOException("Bad chunk length.");
        }
        if (chunk_size < 0) {
            throw new IOException("Bad chunk length.");
        }
        current_chunk_size = chunk_size;
        current_chunk_read = 0;
        return chunk_size;
    }

    @Override
    public int read() throws IOException {
        if (isEOF) {
            return -1;
        }

        // The first call reads the first size line; a body whose first chunk is "0" ends at once,
        // and its terminating CRLF is read.
        if (!hasFirstChunk) {
            hasFirstChunk = true;
            if (nextChunk() == 0) {
                isEOF = true;
                readCrlf();
                return -1;
            }
        }

        int b = inputStream.read();
        current_chunk_read++;

        // With a chunk of size 3, the third byte read makes this 0, so the chunk's CRLF and the
        // next size line are read before that byte is returned.
        int remaining_chunk_size = current_chunk_size - current_chunk_read;
        if (remaining_chunk_size == 0) {
            // end of current chunk, one more to go.
            readCrlf();
            remaining_chunk_size = nextChunk();
            if (remaining_chunk_size == 0) {
                // end of last chunk.
                isEOF = true;
                // reading the last \r\n, not required just to be correct.
                readCrlf();
            }
        }

        return b;
    }

    @Override
    public int read(byte[] b_arr, int off, int len) throws IOException {
        if (isEOF) {
            return -1;
        }

        // Checks the array length, not len, so a zero len with a non-empty array goes on to read.
        if (b_arr.length == 0) {
            return 0;
        }

        if (!hasFirstChunk) {
            hasFirstChunk = true;
            if (nextChunk() == 0) {
                isEOF = true;
                readCrlf();
                return -1;
            }
        }

        int bytes_read = 0;
        int remaining_chunk_size = current_chunk_size - current_chunk_read;
        // The request is clamped to the current chunk, so one call never crosses a chunk boundary;
        // for example, len 100 with 10 bytes left reads at most 10.
        int bytes_to_read = len - bytes_read;
        if (bytes_to_read > remaining_chunk_size) {
            bytes_to_read = remaining_chunk_size;
        }

        bytes_read += inputStream.read(b_arr, off + bytes_read, bytes_to_read);
        // bytes_read starts at 0, so this adds exactly the count returned by the raw read.
        current_chunk_read += bytes_read;
        remaining_chunk_size = current_chunk_size - current_chunk_read;
        if (remaining_chunk_size == 0) {
            // end of current chunk, one more to go.
            readCrlf();
            remaining_chunk_size = nextChunk();
            if (remaining_chunk_size == 0) {
                // end of last chunk.
                isEOF = true;
                // reading the last \r\n, not required just to be correct.
                readCrlf();
            }
        }

        return bytes_read;
    }

    /**
     * Delegates to WebUtils.readCrlf, which accepts "\r\n" or a bare "\n" and throws on anything
     * else.
     */
    protected int readCrlf() throws IOException {
        return WebUtils.readCrlf(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips decoded body bytes by reading through the chunk decoder, which keeps the chunk
        // counters up to date.
        if (n <= 0) {
            return 0;
        }
        long left = n;
        int bytes_skipped = 0;
        while (left > 0) {
            // Each pass asks for at most the buffer size (2048 bytes) or what is left to skip,
            // whichever is smaller.
            int count = read(skip_buff_arr, 0, (int) Math.min(skip_buff_arr.length, left));
            if (count == -1) {
                break;
            }
            bytes_skipped += count;
            left = left - count;
        }

        // The result is below n only if the body ends first.
        return bytes_skipped;
    }

    @Override
    public void close() throws IOException {
        // Does not close the inputstream,
        // just reads till end of stream.
        while (read() != -1) {
            // do nothing
        }
    }

}
