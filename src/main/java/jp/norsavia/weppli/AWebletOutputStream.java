/*
 * Abstract byte output stream whose subclasses supply write(int) and isOpen(); array writes become
 * one write(int) call per byte, and flush and close rethrow any IOException as
 * WebletIoRtException.
 */
package jp.norsavia.weppli;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A subclass of OutputStream which wraps IOException in
 * instances of WebletIoRtException (runtime exceptions).
 *
 * @see WebletIoRtException
 */
public abstract class AWebletOutputStream extends OutputStream {
    public abstract boolean isOpen();

    public void write(byte[] byte_arr) {
        write(byte_arr, 0, byte_arr.length);
    }

    /**
     * Writes indexes off through off+len-1, so off 2 and len 3 sends bytes 2, 3 and 4; a null
     * array is refused with WebletIoRtException.
     */
    public void write(byte[] param_byte_arr, int param_offset, int param_length) {
        if (param_byte_arr != null) {
            int last_index = param_offset + param_length;
            for (int i = param_offset; i < last_index; i++) {
                write(param_byte_arr[i]);
            }
        } else {
            throw new WebletIoRtException("byte_arr is null.");
        }
    }

    public abstract void write(int b);

    public void flush() {
        try {
            super.flush();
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
