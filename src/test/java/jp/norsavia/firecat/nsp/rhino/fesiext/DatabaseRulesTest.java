/*
 * Exercises the script Database and RowSet classes by defining them into a fresh Rhino scope and
 * evaluating script text against an H2 in-memory database. A one-time setup creates and fills one
 * table. run evaluates a script and returns its last value as a string, so each script collects
 * results in an array and joins them with " / " for a single comparison. The tests cover column
 * metadata, enumeration, value types, the end of the cursor, and failures that return false and
 * leave a message for getLastError.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script Database/RowSet objects as a Rhino page gets them (defined into its scope), on an
 * H2 in-memory database.
 */
class DatabaseRulesTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes, so
	 * the table survives each script's connect and disconnect.
	 */
	static final String URL = "jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1";
	/**
	 * The setup connection, held for the whole class.
	 */
	static Connection keep;

	@BeforeAll
	static void table() throws Exception
	{
		keep = DriverManager.getConnection(URL, "sa", "");
		try (Statement st = keep.createStatement())
		{
			st.execute("CREATE TABLE item (item_id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(8,2), in_stock BOOLEAN)");
			// Row 3 has a NULL price, which the first test reads back as script null with typeof
			// "object".
			st.execute("INSERT INTO item VALUES (1, 'apple', 1.20, TRUE), (2, 'pear', 0.80, FALSE), (3, 'plum', NULL, TRUE)");
		}
	}

	static String run(String script) throws Exception
	{
		// Context.enter binds a Rhino context to this thread; the exit in finally must pair with
		// it even when evaluation throws.
		Context cx = Context.enter();
		try
		{
			// A new scope per call, so no script variable carries over into the next script.
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.defineClass(scope, Database.class);
			ScriptableObject.defineClass(scope, RowSet.class);
			return Context.toString(cx.evaluateString(scope, "var URL = '" + URL + "';\n" + script, "test", 1, null));
		}
		finally
		{
			Context.exit();
		}
	}

	@Test
	void rowSetGivesNamesTypesAndValuesUntilTheEndOfRows() throws Exception
	{
		// Asking names for columns 1..5 goes one past the count, and the empty fifth name shows as
		// the trailing comma; 4,12,3,16 are the java.sql.Types codes INTEGER, VARCHAR, DECIMAL and
		// BOOLEAN. Before the first next() there is no current row, so the result is null with "No
		// current row". Aliases come back in upper case, and DECIMAL 1.20 arrives as the number
		// 1.2. After the last row, next() and hasMoreRows() are false. getColumnItem('1') returns
		// the first column's value.
		assertEquals("4 ITEM_ID,LABEL,PRICE,IN_STOCK, ITEM_ID|LABEL|PRICE|IN_STOCK 4,12,3,16 true"
			+ " / null No current row"
			+ " / 1:number apple:string 1.2:number true:boolean"
			+ " / 2:number pear:string 0.8:number false:boolean"
			+ " / 3:number plum:string null:object true:boolean"
			+ " / false false null No current row / null No column nope / plum",
			run("var db = new Database('org.h2.Driver'); db.connect(URL, 'sa', '');\n"
			+ "var rs = db.executeRetrieval('SELECT item_id, name AS label, price, in_stock FROM item ORDER BY item_id');\n"
			+ "var names = []; for (var i = 1; i <= 5; i++) names.push(rs.getColumnName(i));\n"
			+ "var ids = []; for (var c in rs) ids.push(c);\n"
			+ "var types = []; for (var i = 1; i <= 4; i++) types.push(rs.getColumnDatatypeNumber(i));\n"
			+ "var out = [rs.getColumnCount() + ' ' + names + ' ' + ids.join('|') + ' ' + types + ' ' + rs.hasMoreRows()];\n"
			+ "out.push(rs.getColumnItem('label') + ' ' + rs.getLastError());\n"
			+ "while (rs.next()) { var row = []; for (var c in rs) { var v = rs.getColumnItem(c.toLowerCase()); row.push(v + ':' + typeof v); } out.push(row.join(' ')); }\n"
			+ "out.push(rs.next() + ' ' + rs.hasMoreRows() + ' ' + rs.getColumnItem('label') + ' ' + rs.getLastError());\n"
			+ "rs = db.executeRetrieval('SELECT name FROM item WHERE item_id = 3'); rs.next();\n"
			+ "out.push(rs.getColumnItem('nope') + ' ' + rs.getLastError());\n"
			+ "out.push(rs.getColumnItem('1'));\n"
			+ "db.disconnect(); out.join(' / ');"));
	}

	@Test
	void failuresReturnFalseAndTellGetLastError() throws Exception
	{
		// The regex cuts H2's message at its first semicolon, leaving only the stable part. A
		// successful call leaves getLastError null, as after connect. executeCommand returns the
		// affected row count, 2 for item_id 1 and 2. Once disconnected, retrieval reports "Not
		// connected" again.
		assertEquals("false Cannot load driver no.such.Driver: java.lang.ClassNotFoundException: no.such.Driver"
			+ " / false The driver does not accept the URL jdbc:nosuch:x"
			+ " / false Not connected"
			+ " / true null"
			+ " / false Table \"NO_TABLE\" not found"
			+ " / 2 null"
			+ " / false Column \"NOPE\" not found"
			+ " / true false Not connected",
			run("var out = [];\n"
			+ "var bad = new Database('no.such.Driver'); out.push(bad.connect(URL) + ' ' + bad.getLastError());\n"
			+ "var db = new Database('org.h2.Driver');\n"
			+ "out.push(db.connect('jdbc:nosuch:x') + ' ' + db.getLastError());\n"
			+ "out.push(db.executeRetrieval('SELECT 1') + ' ' + db.getLastError());\n"
			+ "out.push(db.connect(URL, 'sa', '') + ' ' + db.getLastError());\n"
			+ "out.push(db.executeRetrieval('SELECT * FROM no_table') + ' ' + db.getLastError().replace(/;[\\s\\S]*/, ''));\n"
			+ "out.push(db.executeCommand('UPDATE item SET name = name WHERE item_id < 3') + ' ' + db.getLastError());\n"
			+ "out.push(db.executeCommand('UPDATE item SET nope = 1') + ' ' + db.getLastError().replace(/;[\\s\\S]*/, ''));\n"
			+ "out.push(db.disconnect() + ' ' + db.executeRetrieval('SELECT 1') + ' ' + db.getLastError());\n"
			+ "out.join(' / ');"));
	}
}
