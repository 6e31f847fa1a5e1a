package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import jp.norsavia.firecat.njp.Njp13Constants;

/** The start-and-serve job and the stop/reload job, through the real server. */
class StartStopTest
{
	@Test
	void startServeReloadStop() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.edit("conf/motor.xml", "port=\"" + ServerProcess.NJP_PORT + "\"", "port=\"" + ServerProcess.NJP_PORT + "\" worker_count=\"1\" worker_timeout_ms=\"1000\"");
		try
		{
			assertTrue(server.start(), server.output.toString());
			// the admin port's one worker drops a client that sends nothing after its timeout, and
			// a ping stops nothing
			try (Socket idle = new Socket("127.0.0.1", ServerProcess.NJP_PORT))
			{
				assertEquals("", ServerProcess.njp(Njp13Constants.NJP_PING));
			}
			// a page keeps the connection open: a HEAD answer has no body, and the GET after it on
			// the same connection is sent in chunks
			try (Socket s = new Socket("127.0.0.1", ServerProcess.HTTP_PORT))
			{
				s.setSoTimeout(10000);
				s.getOutputStream().write("HEAD /hello.nsp HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
				String head = ServerProcess.readUntil(s.getInputStream(), "\r\n\r\n");
				s.getOutputStream().write("GET /hello.nsp HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
				String get = ServerProcess.readUntil(s.getInputStream(), "\r\n0\r\n\r\n");
				assertTrue(head.startsWith("HTTP/1.1 200 ") && get.startsWith("HTTP/1.1 200 "), head + get);
				assertTrue(get.contains("Transfer-Encoding: chunked\r\n") && get.contains("<p>Hello 3</p>"), get);
			}
			ServerProcess.Response r = ServerProcess.get("/index.html");
			assertEquals(200, r.status);
			assertEquals("text/html", r.header("Content-Type"));
			assertTrue(r.body.contains("ns-firecat is running"));
			r = ServerProcess.get("/");
			assertEquals(302, r.status);
			assertTrue(r.header("Location").endsWith("/index.html"), r.header("Location"));
			// the query starts at the first "?"
			assertEquals(200, ServerProcess.get("/index.html?next=/a?b=1").status);
			assertEquals(404, ServerProcess.get("/missing.html").status);

			// reload re-reads motor.xml: a new content type map is served after it, and a filter
			// whose class changes keeps its init attribute (src_compiler)
			server.write("WEBHOST/DEFAULT/WWWROOT/note.txt", "plain");
			server.edit("conf/motor.xml", "content_type=\"text/plain\"", "content_type=\"text/x-note\"");
			server.edit("conf/motor.xml", "jp.norsavia.firecat.nsp.rhino.RhinoNspEndPointFilter", "jp.norsavia.firecat.nsp.NspEndPointFilter");
			// a reload waits for a worker that reads a kept connection, then goes on, each time
			for (int i = 0; i < 5; i++)
			{
				try (Socket kept = new Socket("127.0.0.1", ServerProcess.HTTP_PORT))
				{
					assertTrue(server.reloadWhileKept(kept), "reload " + i + " has no answer");
				}
			}
			r = ServerProcess.get("/note.txt");
			assertEquals(200, r.status);
			assertEquals("text/x-note", r.header("Content-Type"));
			assertEquals("plain", r.body);
			r = ServerProcess.get("/hello.nsp");
			assertEquals(200, r.status, r.body);
			assertTrue(r.body.contains("<p>Hello 3</p>"), r.body);
			// the NJP test client sends the command typed on its input
			server.edit("conf/motor.xml", "content_type=\"text/x-note\"", "content_type=\"text/x-memo\"");
			ServerProcess.njpClient("reload");
			assertEquals("text/x-memo", ServerProcess.get("/note.txt").header("Content-Type"));
		}
		finally
		{
			assertEquals(0, server.stop());
		}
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
			server.edit("conf/motor.xml", "content_type=\"text/plain\"", "content_type=\"text/x-note\"");
			server.admin("reload");
			// a reload that fails (an unknown element) undoes the weblet map it added and keeps what
			// the last good reload set; the next good reload adds the map. The requests close their
			// connections, as a reload waits for the open ones.
			server.edit("conf/motor.xml", "<WebletMap idt_name=\"hello\"",
				"<WebletMap idt_name=\"hello2\" map_pattern=\"/hello2\" weblet_name=\"hello\"/><WebletMap idt_name=\"hello\"");
			server.edit("conf/motor.xml", "</Motor>", "<Bogus/></Motor>");
			server.admin("reload");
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
			server.stop();
		}
	}
}
