/*
 * Unchecked exception that keeps its own copy of the cause: getRootCause returns the throwable
 * given to either constructor that accepts one, and null after the message-only or empty
 * constructors.
 */
package jp.norsavia.weppli;

public class HaltRequestRtException extends RuntimeException {
    private Throwable rootThrowable = null;

    public HaltRequestRtException() {
        super();
    }

    public HaltRequestRtException(String msg_str) {
        super(msg_str);
    }

    public HaltRequestRtException(String msg_str, Throwable throwable) {
        super(msg_str, throwable);
        rootThrowable = throwable;
    }

    public HaltRequestRtException(Throwable throwable) {
        super(throwable);
        rootThrowable = throwable;
    }

    public Throwable getRootCause() {
        return (this.rootThrowable);
    }
}
