/*
 * Unchecked exception for server-script errors that also keeps the wrapped cause for getRootCause.
 */
package jp.norsavia.firecat.nsp;

/**
 * Runtime exception raised for errors in server script.
 */
public class ServerScriptRtException extends RuntimeException {

    /**
     * Set only by the constructors that take a Throwable, so it stays null otherwise.
     */
    private Throwable rootThrowable = null;

	public ServerScriptRtException() {

	}

	public ServerScriptRtException(String msg_str) {
		super(msg_str);
	}

	public ServerScriptRtException(String msg_str, Throwable throwable) {
		super(msg_str, throwable);
		rootThrowable = throwable;
	}

	public ServerScriptRtException(Throwable throwable) {
		super(throwable);
		rootThrowable = throwable;
	}

    public Throwable getRootCause() {
        return rootThrowable;
    }
}
