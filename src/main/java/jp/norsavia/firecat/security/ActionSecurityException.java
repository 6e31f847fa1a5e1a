/*
 * Unchecked security exception type with no message and no extra state.
 */
package jp.norsavia.firecat.security;

public class ActionSecurityException extends SecurityException {

	public ActionSecurityException() {
	}
}
