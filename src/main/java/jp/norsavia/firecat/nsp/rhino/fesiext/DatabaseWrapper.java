/*
 * Placeholder: the constructors create and discard a FESI Evaluator, connect returns null, and
 * main does nothing.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import FESI.Interpreter.Evaluator;

public class DatabaseWrapper {
	public DatabaseWrapper(String driver_name) {
		this(driver_name, null);
	}
	public DatabaseWrapper(String driver_name, String driver_path) {
		new Evaluator();
	}
	public String connect(String db_connection, String username, String password) {
		return null;
	}

	public static void main(String[] args){
	}

}
