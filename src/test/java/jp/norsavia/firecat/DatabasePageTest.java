/*
 * Seeds an H2 file database in the temp app home with three items, then serves an NSP page that
 * connects to the same file through the same JDBC URL, raises one price, lists every row and then
 * triggers a failed query and an unloadable driver. The test compares the whole page body, so the
 * order of the page's steps and the exact error text both matter. The server is stopped in finally
 * and must exit with 0.
 */
package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** An NSP page that reads and updates a local database (H2, on the server's class path). */
class DatabasePageTest
{
	@Test
	void pageListsRowsRunsAnUpdateAndShowsErrors() throws Exception
	{
		ServerProcess server = new ServerProcess();
		String url = "jdbc:h2:file:" + server.file("db/shop").toAbsolutePath();
		// try-with-resources closes this connection before the server starts and the page opens
		// its own on the same URL.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE item (item_id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(8,2))");
			// Plum's NULL price is printed as "null"; pear's 0.80 shows as 1.8 because the page's
			// UPDATE runs before its SELECT.
			st.execute("INSERT INTO item VALUES (1, 'apple', 1.20), (2, 'pear', 0.80), (3, 'plum', NULL)");
		}
		server.write("WEBHOST/DEFAULT/WWWROOT/db.nsp", "<%\n"
			+ "var db = new Database(\"org.h2.Driver\");\n"
			+ "db.connect(\"" + url + "\", \"sa\", \"\");\n"
			+ "var updated = db.executeCommand(\"UPDATE item SET price = price + 1 WHERE item_id = 2\");\n"
			+ "var rs = db.executeRetrieval(\"SELECT * FROM item ORDER BY item_id\");\n"
			+ "while (rs.next()) { %><li><%= rs.getColumnItem(\"name\") %> <%= rs.getColumnItem(\"price\") %></li>\n<% } %>"
			+ "updated: <%= updated %>\n"
			+ "bad query: <%= db.executeRetrieval(\"SELECT * FROM no_table\") %> <%= db.getLastError().replace(/;[\\s\\S]*/, '') %>\n"
			+ "<% db.disconnect(); var bad = new Database(\"no.such.Driver\"); %>"
			+ "bad driver: <%= bad.connect(\"" + url + "\") %> <%= bad.getLastError() %>\n");
		try
		{
			assertTrue(server.start(), server.output.toString());
			ServerProcess.Response r = ServerProcess.get("/db.nsp");
			assertEquals(200, r.status, r.body);
			// Both failure paths return false and leave the cause in getLastError, which is then
			// printed.
			assertEquals("<li>apple 1.2</li>\n<li>pear 1.8</li>\n<li>plum null</li>\n"
				+ "updated: 1\n"
				+ "bad query: false Table \"NO_TABLE\" not found\n"
				+ "bad driver: false Cannot load driver no.such.Driver: java.lang.ClassNotFoundException: no.such.Driver\n", r.body);
		}
		finally
		{
			assertEquals(0, server.stop());
		}
	}
}
