/*
 * Exposes a database object to Rhino scripts by delegating to a FESI ESDatabase, which this class
 * builds with its own FESI Evaluator and prototypes. Scripts reach connect, executeRetrieval,
 * executeCommand and the rest through Rhino's jsFunction_ naming. Each FESI result passes through
 * Utils.convertFesiToRhino, except row sets from executeRetrieval, which become Rhino RowSet
 * objects built through the scope's RowSet constructor.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESValue;
import FESI.Data.ObjectPrototype;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 *
 * 外部向け次世代nspのDB用のオブジェクト
 */
public class Database extends ScriptableObject {
	/**
	 * Stays null on an instance made with the no-argument constructor, so the delegating
	 * jsFunction_ methods need jsConstructor or an argument constructor to have run first.
	 */
	private ESDatabase esDatabase = null;

	/**
	 * Rhino passes an omitted String argument as the text "undefined", so that text and null both
	 * select the ESDatabase constructor without a driver path.
	 */
	public void jsConstructor(String driver_name, String driver_path) {
		Evaluator evaluator = new Evaluator();
		ESObject esDatabasePrototype = null;
		ESObject esRowSetPrototype = null;
		ObjectPrototype op = (ObjectPrototype)evaluator.getObjectPrototype();
		esRowSetPrototype = new ObjectPrototype(op, evaluator);
		esDatabasePrototype = new ESDatabase(op, evaluator);
		if (driver_path != null && !driver_path.equals("undefined")) {
			esDatabase = new ESDatabase(esDatabasePrototype, evaluator, esRowSetPrototype, driver_name, driver_path);
		} else {
			esDatabase = new ESDatabase(esDatabasePrototype, evaluator, esRowSetPrototype, driver_name);
		}
	}

	/**
	 * Rhino's defineClass needs a public no-argument constructor; script construction then goes
	 * through jsConstructor.
	 */
	public Database() {
		
	}
	
	public Database(String driver_name) {
		this(driver_name, null);
	}

	public Database(String driver_name, String driver_path) {
		jsConstructor(driver_name, driver_path);
	}

	@Override
	public String getClassName() {
		return "Database";
	}

	public Object jsFunction_connect(String db_connection, String username, String password) throws EcmaScriptException {
		ESValue[] arguments = null;
		// Arguments are cut at the first missing one, counting from the left: connect("dsn",
		// undefined, "pw") passes only the connection string and drops the password.
		if (db_connection == null || db_connection.equals("undefined")) {
			arguments = new ESValue[0];
		} else if (username == null || username.equals("undefined")) {
			arguments = new ESValue[1];
			arguments[0] = new ESString(db_connection);
		} else if (password == null || password.equals("undefined")) {
			arguments = new ESValue[2];
			arguments[0] = new ESString(db_connection);
			arguments[1] = new ESString(username);
		} else {
			arguments = new ESValue[3];
			arguments[0] = new ESString(db_connection);
			arguments[1] = new ESString(username);
			arguments[2] = new ESString(password);
		}
		return Utils.convertFesiToRhino(esDatabase.connect(arguments));
	}

	public Object jsFunction_disconnect() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.disconnect());
	}

	public Object jsFunction_getLastError() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.getLastError());
	}

	public Object jsFunction_getMetaData() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.getMetaData());
	}

	public Object jsFunction_release() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.release());
	}

	public Object jsFunction_executeRetrieval(String sql_str) throws EcmaScriptException {
		ESValue[] arguments = null;
		// A null statement passes no arguments to ESDatabase.
		if (sql_str == null) {
			arguments = new ESValue[0];
		} else {
			arguments = new ESValue[1];
			arguments[0] = new ESString(sql_str);
		}

		Object ret_val = esDatabase.executeRetrieval(arguments);
		if(ret_val instanceof ESRowSet) {
			// Wrap the FESI row set in a Rhino RowSet built through the scope's constructor
			Scriptable scope = this.getParentScope();
			Object rsConstructor = ScriptableObject.getProperty(scope, "RowSet");
			Object[] func_args = {ret_val};
			// RowSet must be defined in the parent scope as a constructor function, or the cast to
			// Function fails; the ESRowSet arrives as the new object's jsConstructor argument.
			Object ret_rs = ((Function)rsConstructor).construct(Context.getCurrentContext(), scope, func_args);
			return ret_rs;
		} else {
			return Utils.convertFesiToRhino(ret_val);
		}
	}

	public Object jsFunction_executeCommand(String sql_str) throws EcmaScriptException {
		ESValue[] arguments = null;
		if (sql_str == null) {
			arguments = new ESValue[0];
		} else {
			arguments = new ESValue[1];
			arguments[0] = new ESString(sql_str);
		}
		return Utils.convertFesiToRhino(esDatabase.executeCommand(arguments));
	}

	public Object jsFunction_getParentScope() {
		Object ret_val = this.getParentScope();
		return ret_val;
	}
}
