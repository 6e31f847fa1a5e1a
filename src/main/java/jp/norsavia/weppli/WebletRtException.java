package jp.norsavia.weppli;

/**
 * Unchecked failure while serving a request; keeps the cause so getRootCause() returns it.
 */
public class WebletRtException extends RuntimeException {
    /**
     * Null for the constructors without a cause.
     */
    private Throwable rootThrowable = null;

    public WebletRtException() {
        super();
    }

    public WebletRtException(String msg_str) {
        super(msg_str);
    }

    public WebletRtException(String msg_str, Throwable throwable) {
        super(msg_str, throwable);
        rootThrowable = throwable;
    }

    public WebletRtException(Throwable throwable) {
        super(throwable);
        rootThrowable = throwable;
    }

    /**
     * Null when built without a cause.
     */
    public Throwable getRootCause() {
        // Same as getCause() except after initCause(), which does not set this field.
        return (this.rootThrowable);
    }
}
