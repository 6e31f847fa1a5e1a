/*
 * Unchecked exception for server security failures, created with or without a message.
 */
package jp.norsavia.firecat.security;

public class ServerSecurityException extends RuntimeException{

	public ServerSecurityException() {
	}

	public ServerSecurityException(String msg_str) {
		super(msg_str);
	}
	
}
