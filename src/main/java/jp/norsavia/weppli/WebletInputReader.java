/*
 * Character reader over an InputStream, decoding with the charset named at construction through a
 * BufferedReader and rethrowing IOException as WebletIoRtException. fg_reader_open gates every
 * call: once it is false, read returns -1, ready returns false, skip returns -1, and mark and
 * reset do nothing. close clears it, and so does a failure in read or ready; a failure in skip,
 * mark or reset is rethrown but leaves it set.
 */
package jp.norsavia.weppli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A subclass of Reader which wraps IOException
 * in instances of WebletIoRtException (runtime exception)
 * hence any calling code using this class need not
 * worry about handling any checked exceptions.
 *
 * @see WebletIoRtException
 */
public class WebletInputReader extends Reader {

    protected Reader internalReader = null;

    private boolean fg_reader_open = false;
    private String charset = null;

    /**
     * An unknown charset name fails here with WebletRtException, so no instance is returned in the
     * unopened state.
     */
    public WebletInputReader(InputStream inputStream, String input_charset) {
        super();
        try {
            this.internalReader = new BufferedReader(new InputStreamReader(inputStream, input_charset));
            this.charset = input_charset;
            this.fg_reader_open = true;
        } catch (UnsupportedEncodingException uee) {
            this.fg_reader_open = false;
            throw new WebletRtException(uee);
        }
    }

    public String getCharset() {
        return this.charset;
    }

    /**
     * Closing twice does nothing the second time because the flag is checked first; the flag is
     * cleared even when the underlying close fails, so the reader counts as closed either way.
     */
    public void close() {
        if (this.fg_reader_open) {
            try {
                this.internalReader.close();
                this.fg_reader_open = false;
            } catch (IOException ioe) {
                this.fg_reader_open = false;
                throw new WebletIoRtException(ioe);
            }
        }
    }

    public int read(char[] char_arr) {
        return read(char_arr, 0, char_arr.length);
    }

    /**
     * A -1 here means either end of stream or that the reader is closed; isOpen tells the two
     * apart.
     */
    public int read(char[] char_arr, int off, int len) {
        int ret_int = -1;
        if (this.fg_reader_open) {
            try {
                ret_int = this.internalReader.read(char_arr, off, len);
            } catch (IOException ioe) {
                this.fg_reader_open = false;
                throw new WebletIoRtException(ioe);
            }
        }
        return (ret_int);
    }

    public int read() {
        int ret_int = -1;
        if (this.fg_reader_open) {
            try {
                ret_int = this.internalReader.read();
            } catch (IOException ioe) {
                this.fg_reader_open = false;
                throw new WebletIoRtException(ioe);
            }
        }
        return (ret_int);
    }

    public long skip(long len) {
        long ret_long = -1;
        if (this.fg_reader_open) {
            try {
                ret_long = this.internalReader.skip(len);
            } catch (IOException ioe) {
                throw new WebletIoRtException(ioe);
            }
        }
        return ret_long;
    }

    public boolean ready() {
        boolean ret_bool = false;
        if (this.fg_reader_open) {
            try {
                ret_bool = this.internalReader.ready();
            } catch (IOException ioe) {
                this.fg_reader_open = false;
                throw new WebletIoRtException(ioe);
            }
        }
        return ret_bool;
    }

    /**
     * Asks the buffered reader even after close, so the answer does not depend on the open flag.
     */
    public boolean markSupported() {
        return (this.internalReader.markSupported());
    }

    public boolean isOpen() {
        return (this.fg_reader_open);
    }

    public void mark(int limit) {
        if (this.fg_reader_open) {
            try {
                this.internalReader.mark(limit);
            } catch (IOException ioe) {
                throw new WebletIoRtException(ioe);
            }
        }
    }

    /**
     * BufferedReader complains when no mark is set or too many characters were read since mark;
     * that complaint arrives as WebletIoRtException.
     */
    public void reset() {
        if (this.fg_reader_open) {
            try {
                this.internalReader.reset();
            } catch (IOException ioe) {
                throw new WebletIoRtException(ioe);
            }
        }
    }

}
