/*
 * Unchecked WebletRtException used by the shown stream, reader and writer classes to carry an
 * IOException; getRootCause returns the throwable passed to a constructor that takes one,
 * otherwise null.
 */
package jp.norsavia.weppli;

public class WebletIoRtException extends WebletRtException {
    private Throwable rootThrowable = null;

    public WebletIoRtException() {
        super();
    }

    public WebletIoRtException(String msg_str) {
        super(msg_str);
    }

    public WebletIoRtException(String msg_str, Throwable throwable) {
        super(msg_str, throwable);
        rootThrowable = throwable;
    }

    public WebletIoRtException(Throwable throwable) {
        super(throwable);
        rootThrowable = throwable;
    }

    public Throwable getRootCause() {
        return (this.rootThrowable);
    }
}
