/*
 * Character writer that collects output in its own char array and passes it to an
 * OutputStreamWriter for the charset named at construction, ending lines with CRLF. Every print
 * and println overload turns its argument into characters and ends in write(int), the one place
 * that fills the buffer and triggers a flush when it is full. chars_written counts characters
 * accepted since construction or the last resetBuffer, across flushes. While the writer is closed,
 * writes are dropped silently.
 */
package jp.norsavia.weppli;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class WebletOutputWriter extends Writer {
    public static String CRLF = "\r\n";

    protected Writer internalWriter = null;
    protected OutputStream internalOutputStream = null;

    private boolean fg_writer_open = false;
    private String charset = null;

    public static int DEFAULT_BUFFER_SIZE = (8 * 1024);

    char[] write_buff_arr = null;
    int write_buff_ptr = 0;
    long chars_written = 0L;

    public WebletOutputWriter(OutputStream outputStream, String charset) {
        this(outputStream, charset, DEFAULT_BUFFER_SIZE);
    }

    /**
     * An unknown charset name fails with WebletRtException; buffer_size must be at least 1 for
     * write(int) to store anything.
     */
    public WebletOutputWriter(OutputStream outputStream, String charset, int buffer_size) {
        super();
        try {
            this.internalWriter = new OutputStreamWriter(outputStream, charset);
            this.internalOutputStream = outputStream;
            this.charset = charset;
            this.fg_writer_open = true;
            this.write_buff_arr = new char[buffer_size];
        } catch (UnsupportedEncodingException uee) {
            this.fg_writer_open = false;
            throw new WebletRtException(uee);
        }
    }

    public String getCharset() {
        return this.charset;
    }

    public boolean isOpen() {
        return (this.fg_writer_open);
    }

    public void write(int param_char) {
        if (this.fg_writer_open) {
            // The buffer is emptied before storing, not after, so it may sit full until the next
            // write or flush. Example with size 4: writing "abcde" sends "abcd" when 'e' arrives,
            // then puts 'e' at index 0.
            if (this.write_buff_ptr >= this.write_buff_arr.length) {
                doFlush(true);
            }
            this.write_buff_arr[this.write_buff_ptr++] = (char) param_char;
            this.chars_written++;
        }
    }

    public void write(String param_str) {
        write(param_str, 0, param_str.length());
    }

    public void write(String param_str, int off, int len) {
        if (this.fg_writer_open) {
            int end_off = off + len;
            for (int i = off; i < end_off; i++) {
                write(param_str.charAt(i));
            }
        }
    }

    public void write(char[] char_arr) {
        write(char_arr, 0, char_arr.length);
    }

    public void write(char[] char_arr, int off, int len) {
        if (this.fg_writer_open) {
            int end_off = off + len;
            for (int i = off; i < end_off; i++) {
                write(char_arr[i]);
            }
        }
    }

    /**
     * Hands the buffered prefix to the OutputStreamWriter and, when asked, flushes it, which
     * pushes the encoded bytes to the stream; the position resets only after the write succeeds.
     */
    protected void doFlush(boolean immediate_flush) {
        if (this.fg_writer_open) {
            try {
                if (this.write_buff_ptr != 0) {
                    this.internalWriter.write(this.write_buff_arr, 0, this.write_buff_ptr);
                    this.write_buff_ptr = 0;
                }
                if (immediate_flush) {
                    this.internalWriter.flush();
                }
            } catch (IOException ioe) {
                throw new WebletIoRtException(ioe);
            }
        }
    }

    public void flushBuffer() {
        flush();
    }

    public void flush() {
        doFlush(true);
    }

    /**
     * Drops characters still in the array and zeroes the count; anything already passed on by a
     * flush is unaffected. Prints the old position and count to standard error first.
     */
    public void resetBuffer() {
        if (this.fg_writer_open) {
            System.err.println("reseting writer buffer...");
            System.err.println("write_buff_ptr: " + this.write_buff_ptr);
            System.err.println("chars_written: " + this.chars_written);
            this.write_buff_ptr = 0;
            this.chars_written = 0L;
        }
    }

    /**
     * Flushes first, so buffered characters are written; if that throws, the writer stays open.
     * Closing the OutputStreamWriter also closes the wrapped stream.
     */
    public void close() {
        if (this.fg_writer_open) {
            try {
                flush();
                this.fg_writer_open = false;
                this.internalWriter.close();
            } catch (IOException ioe) {
                throw new WebletIoRtException(ioe);
            }
        }
    }

    public void print(char[] param_char_arr) {
        if (param_char_arr != null) {
            write(param_char_arr, 0, param_char_arr.length);
        }
    }

    /**
     * Writes the decimal text, so print(65) writes "65" whereas write(65) writes 'A'.
     */
    public void print(int param_int) {
        print(param_int + "");
    }

    public void print(boolean param_bool) {
        print(param_bool + "");
    }

    public void print(char param_char) {
        write(param_char);
    }

    public void print(float param_float) {
        print(param_float + "");
    }

    /**
     * Null prints nothing, matching print(String) and print(char[]).
     */
    public void print(Object param_obj) {
        if (param_obj != null) {
            print(param_obj.toString());
        }
    }

    public void print(long param_long) {
        print(param_long + "");
    }

    public void print(double param_double) {
        print(param_double + "");
    }

    public void print(String param_str) {
        if (param_str != null) {
            print(param_str.toCharArray());
        }
    }

    public void println() {
        print(CRLF);
    }

    public void println(float param_float) {
        print(param_float + CRLF);
    }

    /**
     * A null argument writes nothing, not even the line ending, while println(String) with null
     * writes "null" and CRLF through concatenation.
     */
    public void println(Object param_obj) {
        if (param_obj != null) {
            print(param_obj.toString() + CRLF);
        }
    }

    public void println(int param_int) {
        print(param_int + CRLF);
    }

    public void println(char param_char) {
        print(param_char + CRLF);
    }

    public void println(boolean param_bool) {
        print(param_bool + CRLF);
    }

    public void println(long param_long) {
        print(param_long + CRLF);
    }

    public void println(double param_double) {
        print(param_double + CRLF);
    }

    public void println(String param_str) {
        print(param_str + CRLF);
    }

    public void println(char[] param_char_arr) {
        print(new String(param_char_arr) + CRLF);
    }

}
