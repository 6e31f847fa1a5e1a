/*
 * Abstract byte stream whose subclasses supply read() and isOpen(); bulk read, skip, available,
 * reset and close fall through to InputStream, with any IOException rethrown as the unchecked
 * WebletIoRtException. readln is built on read(), so each byte it takes goes through the subclass.
 */
package jp.norsavia.weppli;

import java.io.IOException;
import java.io.InputStream;

/**
 * A subclass of InputStream which wraps IOException in
 * instances of WebletIoRtException (runtime exceptions).
 *
 * @see WebletIoRtException
 */
public abstract class AWebletInputStream extends InputStream {

    /**
     * Copies bytes up to a newline into buff from off, dropping every carriage return wherever it
     * falls, and returns how many were stored. The newline is consumed but not stored; if len
     * bytes fill first, the rest of the line waits for the next call. Example: stream "ab\r\ncd"
     * with len 10 stores 'a','b' and returns 2, and the next read yields 'c'. End of stream
     * returns the count so far, so an empty line and an exhausted stream both give 0.
     */
    public int readln(byte[] buff, int off, int len) {
        int ch = 0;
        int len_to_read = len;
        if (len_to_read == 0) return 0;
        boolean line_already_read = false;
        while (!line_already_read && len_to_read > 0) {
            ch = read();
            if (ch == -1) break;
            switch (ch) {
                case '\n':
                    line_already_read = true;
                    break;
                case '\r':
                    break;
                default:
                    buff[off++] = (byte) ch;
                    len_to_read--;
                    break;
            }
        }
        return (len - len_to_read);
    }

    public abstract boolean isOpen();

    public int read(byte[] byte_arr) {
        return (read(byte_arr, 0, byte_arr.length));
    }

    public int read(byte[] byte_arr, int off, int len) {
        int ret_int = -1;
        try {
            ret_int = super.read(byte_arr, off, len);
        } catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
        return ret_int;
    }

    public abstract int read();

    public long skip(long len) {
        long ret_long = -1;
        try {
            ret_long = super.skip(len);
        } catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
        return ret_long;
    }

    public int available() {
        int ret_int = -1;
        try {
            ret_int = super.available();
        } catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
        return ret_int;
    }

    public void reset() {
        try {
            super.reset();
        } catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
    }

    public void close() {
        try {
            super.close();
        } catch (IOException ioe) {
            throw new WebletIoRtException(ioe);
        }
    }
}
