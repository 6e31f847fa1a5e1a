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
			r = ServerProcess.get("/");
			assertEquals(302, r.status);
			assertTrue(r.header("Location").endsWith("/index.html"), r.header("Location"));
			assertEquals(404, ServerProcess.get("/missing.html").status);

			// reload re-reads motor.xml: a new content type map is served after it, and a filter
			// whose class changes keeps its init attribute (src_compiler)
			server.write("WEBHOST/DEFAULT/WWWROOT/note.txt", "plain");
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
		assertTrue(server.output.indexOf("SERVER_STOPPED") >= 0, server.output.toString());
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
			server.stop();
		}
	}
}
