/*
 * Checked exception for a rejected request, with or without message text.
 */
package jp.norsavia.firecat.njp.server;

public class Njp13RequestException extends Exception {
	
	public Njp13RequestException() {
		
	}
	
	public Njp13RequestException(String msg_str) {
		super(msg_str);
	}

}
