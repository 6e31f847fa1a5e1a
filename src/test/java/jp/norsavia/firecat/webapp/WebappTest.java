/*
 * Starts one server process for the whole class and edits its motor.xml to add test filters,
 * weblets, mappings and a second weppli at /app/. It also writes two static files, then drives the
 * server over HTTP. Each test sends requests through ServerProcess and reads the key=value lines
 * that ProbeWeblet prints, using line for values and sessionCookie for the session id. The server
 * and ProbeWeblet's event buffer are shared, so tests can see state left by earlier ones; session
 * event checks therefore use contains. All edits happen before start.
 */
package jp.norsavia.firecat.webapp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.norsavia.firecat.ServerProcess;
import jp.norsavia.firecat.ServerProcess.Response;

/**
 * Weblets, filters, sessions, dispatch and a weppli at /app/, through one real server: the shipped
 * app home plus test weblets/filters (ProbeWeblet, TrailFilter) written into its motor.xml.
 */
class WebappTest
{
	/**
	 * Shared by every test; created and started in start, stopped in stop.
	 */
	static ServerProcess server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new ServerProcess();
		// HelloWeblet reads an in-memory H2 database loaded from the shipped schema file
		server.edit("conf/motor.xml", "jdbc:postgresql://127.0.0.1:5432/shop_db_1",
			"jdbc:h2:mem:shop_db_1;MODE=PostgreSQL;INIT=RUNSCRIPT FROM '" + server.file("sys/sql/shop_db_1.sql") + "'");
		// The replacement ends with the text it replaced, so the motor-level filters go just
		// before ContentTypeMap and the marker stays. motor_f covers /probe*, and motor_first
		// covers /other with priority 1.
		server.edit("conf/motor.xml", "<ContentTypeMap idt_name=\"default\"",
			filter("motor_f", "/probe*", "")
			+ filter("motor_first", "/other", " priority=\"1\"")
			+ "<ContentTypeMap idt_name=\"default\"");
		server.edit("conf/motor.xml", "<Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">",
			filter("host_f", "/probe*", "")
			+ "<Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">"
			+ filter("weppli_f", "/probe*", "") + filter("weppli_o", "/other", "")
			+ "<Weblet idt_name=\"probe\" class_name=\"jp.norsavia.firecat.webapp.ProbeWeblet\">"
			+ "<InitStrAttr idt_name=\"greeting\" value=\"hi\"/><InitStrAttr idt_name=\"second\" value=\"2\"/></Weblet>"
			+ "<Weblet idt_name=\"other\" class_name=\"jp.norsavia.firecat.webapp.ProbeWeblet\"/>"
			+ map("probe", "/probe", "probe", "") + map("probe_pi", "/probe/*", "probe", "")
			+ map("pr_glob", "/pr*", "other", "") + map("other", "/other", "other", "")
			+ map("low_exact", "/prio", "probe", "") + map("high_glob", "/pri*", "other", " priority=\"1\""));
		// a second weppli, after the first one of the default host
		server.edit("conf/motor.xml", "weblet_name=\"hello\"/>\n\t\t</Weppli>",
			"weblet_name=\"hello\"/>\n\t\t</Weppli>"
			+ "<Weppli idt_web_context_path=\"/app/\" base_path=\"APP/\">"
			+ filter("app_f", "/app/sub/*", "")
			+ "<Weblet idt_name=\"probe\" class_name=\"jp.norsavia.firecat.webapp.ProbeWeblet\"/>"
			+ map("sub_probe", "/app/sub/probe/*", "probe", "") + map("probe", "/app/probe", "probe", "")
			+ "</Weppli>");
		// note.txt lives only in the root weppli and page.txt only under the /app/ weppli's
		// APP/sub, which weppliAtApp uses to show each weppli serves its own files.
		server.write("WEBHOST/DEFAULT/WWWROOT/note.txt", "root note");
		server.write("WEBHOST/DEFAULT/APP/sub/page.txt", "app page");
		// start reports failure as false, and the server's output becomes the failure message.
		assertTrue(server.start(), server.output.toString());
	}

	/**
	 * Filter and FilterMap share one name, and TrailFilter adds its configured name, so that name
	 * appears in the trail; priority is raw attribute text with a leading space, or "" for none.
	 */
	static String filter(String name, String pattern, String priority)
	{
		return "<Filter idt_name=\"" + name + "\" class_name=\"jp.norsavia.firecat.webapp.TrailFilter\"/>"
			+ "<FilterMap idt_name=\"" + name + "\" map_pattern=\"" + pattern + "\" filter_name=\"" + name + "\"" + priority + "/>";
	}

	static String map(String name, String pattern, String weblet, String priority)
	{
		return "<WebletMap idt_name=\"" + name + "\" map_pattern=\"" + pattern + "\" weblet_name=\"" + weblet + "\"" + priority + "/>";
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The stopped server must exit with status 0.
		assertEquals(0, server.stop());
	}

	static String sessionCookie(Response r)
	{
		List<String> cookies = r.connection.getHeaderFields().get("Set-Cookie");
		// Keeps only "NSESSIONID=id", dropping everything from the first ';', so the result can be
		// sent back as a Cookie header.
		for (String c : cookies) if (c.startsWith("NSESSIONID=")) return c.substring(0, c.indexOf(';'));
		return null;
	}

	static String line(Response r, String key)
	{
		// Returns the text after the first "key=" line, or null when no line matches; a printed
		// null comes back as the string "null", which is why tests compare with "null".
		for (String l : r.body.split("\n")) if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
		return null;
	}

	@Test
	void shippedHelloWebletAndFilter() throws Exception
	{
		// %3C decodes to '<', and the expected "a&lt;b" shows the weblet escapes it in HTML.
		Response r = ServerProcess.get("/hello?param1=a%3Cb");
		assertEquals(200, r.status);
		assertEquals("text/html; charset=Shift_JIS", r.header("Content-Type"));
		assertTrue(r.body.contains("Hello from: hello<br/>"), r.body);
		assertTrue(r.body.contains("Config from: motor.xml<br/>"), r.body);
		assertTrue(r.body.contains("param1: a&lt;b<br/>"), r.body);
		// (?s) lets .* cross line breaks; the three fruit rows come from the H2 database loaded
		// from the schema file.
		assertTrue(r.body.matches("(?s).*apple<br />\\s+banana<br />\\s+cherry<br />.*"), r.body);

		r = ServerProcess.get("/hello_filter");
		assertEquals(200, r.status);
		assertTrue(r.body.startsWith("Hello from: hello_filter<br/>"), r.body);
		assertTrue(r.body.contains("config_from: motor.xml"), r.body);
		assertFalse(r.body.contains("File not found"), r.body);
	}

	@Test
	void webletSeesInitAttrsParamsHeadersCookiesAndAttrs() throws Exception
	{
		Response r = ServerProcess.get("/probe?p=1&p=2", "X-Probe", "hdr", "Cookie", "c1=v1");
		assertEquals(200, r.status);
		assertEquals("probe", line(r, "name"));
		assertEquals("hi", line(r, "greeting"));
		// Init attribute names come back in the order they are declared in motor.xml.
		assertEquals("greeting,second", line(r, "init_names"));
		assertEquals("1,2", line(r, "p"));
		assertEquals("hdr", line(r, "x_probe"));
		assertEquals("c1=v1;", line(r, "cookies"));
		assertEquals("ok", r.header("X-Probe-Reply"));
		assertTrue(r.connection.getHeaderFields().get("Set-Cookie").contains("probe_seen=yes"));

		// a POSTed form: body values come before the query string's
		r = ServerProcess.request("POST", "/probe?p=q", "application/x-www-form-urlencoded",
			"p=f1&p=f%262".getBytes(StandardCharsets.US_ASCII));
		assertEquals("POST", line(r, "method"));
		assertEquals("f1,f&2,q", line(r, "p"));
	}

	/**
	 * /prx matches the pr* weblet map, but no filter pattern (/probe*, /other) matches it, so the
	 * trail attribute is never set.
	 */
	@Test
	void filtersRunInChainOrderAndPriority() throws Exception
	{
		// Weppli, then Host, then Motor filters, each passing the request attribute on
		assertEquals("weppli_f>host_f>motor_f", line(ServerProcess.get("/probe"), "trail"));
		// a priority on the motor filter map puts it first
		assertEquals("motor_first>weppli_o", line(ServerProcess.get("/other"), "trail"));
		// a filter mapped elsewhere stays out of the chain
		assertEquals("null", line(ServerProcess.get("/prx"), "trail"));
	}

	@Test
	void mappingRules() throws Exception
	{
		// an exact pattern beats a glob; a longer glob beats a shorter one
		assertEquals("probe", line(ServerProcess.get("/probe"), "name"));
		// Neither exact pattern matches /prx, so the glob pr* sends it to the other weblet.
		assertEquals("other", line(ServerProcess.get("/prx"), "name"));
		Response r = ServerProcess.get("/probe/a/b");
		assertEquals("probe", line(r, "name"));
		// full_path stops at the mapped prefix, and path_info is the rest without a leading slash:
		// /probe/a/b gives "/probe" and "a/b".
		assertEquals("/probe", line(r, "full_path"));
		assertEquals("a/b", line(r, "path_info"));
		// An exact match has empty path info, not null.
		assertEquals("", line(ServerProcess.get("/probe"), "path_info"));
		// priority beats precision
		assertEquals("other", line(ServerProcess.get("/prio"), "name"));
		// no pattern and no file: 404
		assertEquals(404, ServerProcess.get("/nothing").status);
	}

	@Test
	void dispatchForwardAndInclude() throws Exception
	{
		Response r = ServerProcess.get("/probe?op=forward&to=/other");
		assertEquals(200, r.status);
		assertFalse(r.body.contains("dropped-by-forward"), r.body);
		assertEquals("other", line(r, "name"));
		// The forward target sees the via attribute set by the dispatching probe weblet.
		assertEquals("probe", line(r, "via"));

		r = ServerProcess.get("/probe?op=include&to=/other");
		// The included weblet's dump starts right after "before|", and the caller's writes resume
		// after it.
		assertTrue(r.body.startsWith("before|name=other\n"), r.body);
		assertTrue(r.body.endsWith("|after"), r.body);

		r = ServerProcess.get("/probe?op=forward&to=/note.txt");
		assertEquals("root note", r.body);
		// A forward to a static file takes the file's content type and only its bytes.
		assertEquals("text/plain", r.header("Content-Type"));

		// relative to the calling weblet's directory; the caller's content type stays
		r = ServerProcess.get("/probe?op=include&to=note.txt");
		assertEquals("before|root note|after", r.body);
		assertEquals("text/html", r.header("Content-Type"));
	}

	@Test
	void sessionsByCookieAndUrl() throws Exception
	{
		// The first request carries no cookie, so a session is created and its id is sent as
		// NSESSIONID.
		Response r = ServerProcess.get("/probe?op=sess_set&v=one");
		String cookie = sessionCookie(r);
		String id = line(r, "id");
		assertEquals("NSESSIONID=" + id, cookie);
		// Without an incoming cookie, the link carries ";NSESSIONID=id" before the query.
		assertEquals("probe;NSESSIONID=" + id + "?op=sess_get", line(r, "link"));

		r = ServerProcess.get("/probe?op=sess_get", "Cookie", cookie);
		assertEquals(id, line(r, "id"));
		assertEquals("one", line(r, "k"));
		// A request that already sends the cookie gets no new Set-Cookie, and its link is left
		// unchanged.
		assertNull(r.header("Set-Cookie"));
		assertEquals("probe?op=sess_get", line(r, "link"));

		// bound, then unbound when replaced and when removed
		ServerProcess.get("/probe?op=sess_bind&v=A", "Cookie", cookie);
		ServerProcess.get("/probe?op=sess_bind&v=B", "Cookie", cookie);
		r = ServerProcess.get("/probe?op=sess_unbind", "Cookie", cookie);
		// contains rather than equals, because the events buffer also holds events from other
		// tests.
		assertTrue(line(r, "events").contains("bound:A;unbound:A;bound:B;unbound:B;"), r.body);

		// cookies off: the id travels in the URL the weblet wrote
		r = ServerProcess.get("/probe;NSESSIONID=" + id + "?op=sess_get");
		assertEquals(id, line(r, "id"));
		assertEquals("one", line(r, "k"));

		// a second weppli of the host: same id, its own attributes, both kept
		r = ServerProcess.get("/app/probe?op=sess_get", "Cookie", cookie);
		assertEquals(200, r.status, r.body);
		assertEquals(id, line(r, "id"));
		assertEquals("null", line(r, "k"));
		ServerProcess.get("/app/probe?op=sess_set&v=two", "Cookie", cookie);
		assertEquals("two", line(ServerProcess.get("/app/probe?op=sess_get", "Cookie", cookie), "k"));
		assertEquals("one", line(ServerProcess.get("/probe?op=sess_get", "Cookie", cookie), "k"));

		// an unknown id gets a new session
		r = ServerProcess.get("/probe?op=sess_get", "Cookie", "NSESSIONID=bogus");
		// An unknown id is replaced by a new session, and the new id is sent back as a cookie.
		assertNotEquals("bogus", line(r, "id"));
		assertEquals("NSESSIONID=" + line(r, "id"), sessionCookie(r));
	}

	@Test
	void expiredSessionIsPurged() throws Exception
	{
		Response r = ServerProcess.get("/probe?op=sess_bind&v=E");
		String cookie = sessionCookie(r);
		// The interval becomes 1; the 1.5 s sleep below lets it pass.
		ServerProcess.get("/probe?op=sess_expire", "Cookie", cookie);
		Thread.sleep(1500);
		r = ServerProcess.get("/probe?op=sess_get", "Cookie", cookie);
		// The expired id is not reused; the next request gets a different one.
		assertNotEquals(cookie, "NSESSIONID=" + line(r, "id"));
		// the per-minute sweep destroys it, which unbinds its values
		long end = System.currentTimeMillis() + 75000;
		while (!line(r, "events").contains("unbound:E;") && System.currentTimeMillis() < end)
		{
			Thread.sleep(1000);
			// Each poll sends no cookie and so opens a fresh session; only the shared events
			// buffer is read here.
			r = ServerProcess.get("/probe?op=sess_get");
		}
		assertTrue(line(r, "events").contains("unbound:E;"), r.body);
	}

	@Test
	void weppliAtApp() throws Exception
	{
		Response r = ServerProcess.get("/app/sub/page.txt");
		assertEquals(200, r.status);
		assertEquals("app page", r.body);
		// note.txt lives only in the root weppli's WWWROOT, so /app/note.txt gets 404.
		assertEquals(404, ServerProcess.get("/app/note.txt").status);

		r = ServerProcess.get("/app/sub/probe/z/y?p=1");
		assertEquals(200, r.status, r.body);
		assertEquals("probe", line(r, "req_weblet_name"));
		assertEquals("/app/", line(r, "context_path"));
		assertEquals("/app/sub/probe", line(r, "full_path"));
		// dir is relative to the /app/ context: /app/sub/probe gives "sub/".
		assertEquals("sub/", line(r, "dir"));
		assertEquals("z/y", line(r, "path_info"));
		assertEquals("app_f", line(r, "trail"));
		assertEquals("null", line(ServerProcess.get("/app/probe"), "trail"));
	}
}
