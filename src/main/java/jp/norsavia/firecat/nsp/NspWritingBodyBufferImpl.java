/*
 * Buffers page output characters in a fixed array and passes them to the response's body writer
 * when the array fills or flush is called. The body writer is fetched lazily on the first flush,
 * which also marks the buffer committed; after that, resetBuffer refuses to discard output. A
 * buffer size of zero switches to writing and flushing each character straight through.
 * chars_written counts the characters accepted since the last reset, whether flushed or not.
 */
package jp.norsavia.firecat.nsp;

import java.io.IOException;
import java.io.Writer;

import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletIoRtException;
import jp.norsavia.weppli.nsp.ANspBodyBuffer;

import org.mozilla.javascript.Undefined;

public class NspWritingBodyBufferImpl
    extends ANspBodyBuffer
{
    public static int DEFAULT_CHAR_BUFFER_SIZE = 64000;

    char write_char_buff_arr[] = null;

    /**
     * Index of the next free slot, which is also the count of characters waiting to be flushed.
     */
    int write_char_buff_ptr = 0;

    long chars_written = 0L;

    IHttpWebletResponse iHttpWebletResponse = null;

    private Writer responseWriter = null;

    boolean fg_auto_flush = false;
    boolean fg_commited = false;

    public NspWritingBodyBufferImpl(IHttpWebletResponse iHttpWebletResponse, int buffer_size)
    {
        this.iHttpWebletResponse = iHttpWebletResponse;
        write_char_buff_arr = new char[buffer_size];
    }

    public boolean isCommited() {
        return fg_commited;
    }



    @Override
    public void close() {}

    @Override
    public void flush()
    {
        doFlush(true);
    }

    @Override
    public void write(char param_char_arr[], int param_offset, int param_length)
    {
        if (param_char_arr != null) {
            // Characters are copied one by one through write(int), so a full buffer flushes
            // mid-array; indexes outside the array throw ArrayIndexOutOfBoundsException.
            int last_index = param_offset + param_length;
            for (int i = param_offset; i < last_index; i++)
                write(param_char_arr[i]);

        } else {
            throw new WebletIoRtException("char_arr is null.");
        }
    }

    @Override
    public void write(int param_char)
    {
        try {
            if (write_char_buff_arr.length != 0) {
                // Flushes before storing when the buffer is full, so the index never overruns:
                // with size 3, the fourth character sends the first three to the writer and lands
                // at index 0.
                if (write_char_buff_ptr >= write_char_buff_arr.length)
                    doFlush(true);
                write_char_buff_arr[write_char_buff_ptr++] = (char)param_char;
            } else {
                // In unbuffered mode, doFlush(false) only obtains the writer and commits, since
                // nothing is ever buffered.
                doFlush(false);
                responseWriter.write(param_char);
                responseWriter.flush();
            }
            chars_written++;
        }
        catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
    }

    protected void doFlush(boolean immediate_flush)
    {
        if (responseWriter == null) {
            responseWriter = iHttpWebletResponse.getBodyWriter();
        }

        // Commit is recorded before anything is written, so it stays set even if the write below
        // fails.
        if (!fg_commited) {
            commit();
        }
        try
        {
            if (write_char_buff_ptr != 0)
            {
                responseWriter.write(write_char_buff_arr, 0, write_char_buff_ptr);
                write_char_buff_ptr = 0;
            }

            if (immediate_flush) {
                responseWriter.flush();
            }
        }
        catch (IOException ioe)
        {
            throw new WebletIoRtException(ioe);
        }
    }

    private void commit() {
        if (!fg_commited) {
            fg_commited = true;
        }
    }

    @Override
    public void resetBuffer()
    {
        // Only unflushed characters can be discarded; once any flush has happened, the call
        // throws.
        if (isCommited()) {
            throw new IllegalStateException("Stream already commited");
        }
        else {
            write_char_buff_ptr = 0;
            chars_written = 0L;
        }
    }

    @Override
    public void resetBufferWithNoException()
    {
        write_char_buff_ptr = 0;
        chars_written = 0L;
    }

    public long getCharsWritten() {
        return chars_written;
    }

    @Override
    public int getBufferSize() {
        return write_char_buff_arr.length;
    }

    @Override
    public int getBufferSizeRemaining() {
        return write_char_buff_arr.length - write_char_buff_ptr;
    }

    @Override
    public boolean isAutoFlush() {
        return fg_auto_flush;
    }

    /**
     * Prints "undefined" for a script undefined value; the null branch covers a null reference
     * passed with this static type.
     */
    public void print(Undefined param_obj)
    {
        if (param_obj != null)
            print("undefined");
        else
            print("null");
    }

    public void println(Undefined param_obj)
    {
        if (param_obj != null)
            print("undefined" +CRLF);
        else
            print("null" +CRLF);
    }
}
