/*
 * Provides static helpers for parsing a Host value and for reading lines, fixed lengths and CRLF
 * markers byte by byte from a stream. The chunked decoder uses readLineIntoBuff for size lines and
 * readCrlf after each chunk.
 */
package jp.norsavia.firecat.http.util;

import java.io.IOException;
import java.io.InputStream;

public class WebUtils {

    /**
     * Returns the text before the first ':', or the whole string if there is none, for example
     * "example.com:8080" gives "example.com".
     */
    public static String getHostnameForHost(String host_str) {
        if (host_str == null) {
            return null;
        }

        String hostname = null;
        if (host_str.indexOf(':') == -1) {
            hostname = host_str;
        } else {
            hostname = host_str.substring(0, host_str.indexOf(':'));
        }

        return hostname;
    }

    /**
     * Returns the text after the first ':', or null if there is none; "host:" gives an empty
     * string.
     */
    public static String getPortForHost(String host_str) {

        if (host_str == null) {
            return null;
        }

        String port = null;
        if (host_str.indexOf(':') != -1) {
            port = host_str.substring(host_str.indexOf(':') + 1);
        }

        return port;
    }

    public static int readLineIntoBuff(InputStream inputStream, byte[] buff) throws IOException {
        return readLineIntoBuff(inputStream, buff, 0, buff.length);
    }

    /**
     * Stores bytes up to the first LF, drops every CR, and does not store the LF. Reading also
     * stops when len bytes are stored, which can leave the rest of the line unread. The result is
     * the count stored, so a blank line, "\r\n" and an immediate end of stream all give 0.
     */
    public static int readLineIntoBuff(InputStream inputStream, byte[] buff, int off, int len) throws IOException {
        int len_to_read = len;
        if (len_to_read == 0) {
            return 0;
        }

        int ch = 0;
        boolean line_already_read = false;

        while (!line_already_read) {
            if (len_to_read <= 0) {
                break;
            }
            ch = inputStream.read();
            if (ch == -1) {
                break;
            }

            switch (ch) {
            case '\r':
                // do not throw exception of not LF, just ignore and treat
                // as only LF.
                break;
            case '\n':
                line_already_read = true;
                break;
            default:
                buff[off++] = (byte) ch;
                len_to_read--;
                break;
            }
        }

        return len - len_to_read;
    }

    public static int readLengthIntoBuff(InputStream inputStream, byte[] buff, int len) throws IOException {
        return readLengthIntoBuff(inputStream, buff, 0, len);
    }

    /**
     * Unlike readLineIntoBuff, this treats CR and LF as data and stops only at len or end of
     * stream.
     */
    public static int readLengthIntoBuff(InputStream inputStream, byte[] buff, int off, int len) throws IOException {
        int len_to_read = len;
        if (len_to_read == 0) {
            return 0;
        }

        int ch = 0;

        // Reading stops at end of stream, and the count of bytes actually read is
        // reported.
        while (len_to_read > 0) {
            ch = inputStream.read();
            if (ch == -1) {
                break;
            }
            buff[off++] = (byte) ch;
            len_to_read--;
        }

        return len - len_to_read;

    }

    /**
     * Accepts "\r\n" (returns 2) or a bare "\n" (returns 1). Any other byte, a second CR, or end
     * of stream (-1) throws an IOException.
     */
    public static int readCrlf(InputStream inputStream) throws IOException {
        int b = 0;
        boolean has_cr_already = false;
        int b_read = 0;
        while (true) {
            b = inputStream.read();
            b_read++;
            if (b == '\n') {
                break;
            }
            if ((b == '\r') && (!has_cr_already)) {
                has_cr_already = true;
            } else {
                throw new IOException("Error reading CRLF.");
            }
        }
        return b_read;
    }

}
