package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The start-and-serve job and the stop/reload job, through the real server. */
class StartStopTest
{
	@Test
	void startServeReloadStop() throws Exception
	{
		ServerProcess server = new ServerProcess();
		try
		{
			assertTrue(server.start(), server.output.toString());
			ServerProcess.Response r = ServerProcess.get("/index.html");
			assertEquals(200, r.status);
			assertEquals("text/html", r.header("Content-Type"));
			assertTrue(r.body.contains("ns-firecat is running"));
			// ServerProcess does not follow redirects, so the 302 from the root is seen directly.
			r = ServerProcess.get("/");
			assertEquals(302, r.status);
			assertTrue(r.header("Location").endsWith("/index.html"), r.header("Location"));
			// the query starts at the first "?"
			assertEquals(200, ServerProcess.get("/index.html?next=/a?b=1").status);
			assertEquals(404, ServerProcess.get("/missing.html").status);

			// reload re-reads motor.xml: a new content type map is served after it, and a filter
			// whose class changes keeps its init attribute (src_compiler)
			server.write("WEBHOST/DEFAULT/WWWROOT/note.txt", "plain");
			// Only the content type of the map changes, so the same file is served with the new
			// type once the reload has happened.
			server.edit("conf/motor.xml", "content_type=\"text/plain\"", "content_type=\"text/x-note\"");
			server.edit("conf/motor.xml", "jp.norsavia.firecat.nsp.rhino.RhinoNspEndPointFilter", "jp.norsavia.firecat.nsp.NspEndPointFilter");
			server.admin("reload");
			r = ServerProcess.get("/note.txt");
			assertEquals(200, r.status);
			assertEquals("text/x-note", r.header("Content-Type"));
			assertEquals("plain", r.body);
			r = ServerProcess.get("/hello.nsp");
			assertEquals(200, r.status, r.body);
			assertTrue(r.body.contains("<p>Hello 3</p>"), r.body);
		}
		finally
		{
			assertEquals(0, server.stop());
		}
		// Checked after stop(), when the output is complete.
		assertTrue(server.output.indexOf("SERVER_STOPPED") >= 0, server.output.toString());
	}

	@Test
	void failedReloadChangesNothing() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.write("WEBHOST/DEFAULT/WWWROOT/note.txt", "plain");
		try
		{
			assertTrue(server.start(), server.output.toString());
			// A first good reload, whose settings the failed reload must keep.
			server.edit("conf/motor.xml", "content_type=\"text/plain\"", "content_type=\"text/x-note\"");
			server.admin("reload");
			// a reload that fails (an unknown element) undoes the weblet map it added and keeps what
			// the last good reload set; the next good reload adds the map. The requests close their
			// connections, as a reload waits for the open ones.
			server.edit("conf/motor.xml", "<WebletMap idt_name=\"hello\"",
				"<WebletMap idt_name=\"hello2\" map_pattern=\"/hello2\" weblet_name=\"hello\"/><WebletMap idt_name=\"hello\"");
			server.edit("conf/motor.xml", "</Motor>", "<Bogus/></Motor>");
			server.admin("reload");
			// 404 shows that the failed reload left hello2 unmapped.
			assertEquals(404, ServerProcess.get("/hello2", "Connection", "close").status);
			assertEquals("text/x-note", ServerProcess.get("/note.txt", "Connection", "close").header("Content-Type"));
			server.edit("conf/motor.xml", "<Bogus/></Motor>", "</Motor>");
			server.admin("reload");
			assertTrue(ServerProcess.get("/hello2", "Connection", "close").body.contains("Hello from: hello<br/>"));
		}
		finally
		{
			assertEquals(0, server.stop());
		}
	}

	@Test
	void unknownElementFailsStartup() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.edit("conf/motor.xml", "</Motor>", "<Bogus/></Motor>");
		try
		{
			assertFalse(server.start());
			assertTrue(server.output.indexOf("STARTUP_FAILED") >= 0, server.output.toString());
		}
		finally
		{
			// The exit code is not asserted here, because the process has already ended after the
			// failed startup.
			server.stop();
		}
	}
}
