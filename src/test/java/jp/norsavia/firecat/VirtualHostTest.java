/*
 * Runs one shared server for the whole class to test virtual hosts, class loading from the BINF
 * folders, and content types. start() adds two hosts to motor.xml, writes their host.xml files and
 * content, compiles small weblets (each prints a fixed text) into the class and jar folders, and
 * only then starts the server. hostGet talks raw HTTP so that it can choose the Host header, and
 * body and contentType take that raw answer apart. The tests share this server, so the host.xml
 * edit and reload made in webletClassesLoadFromBinfFolders stay in force for the tests that run
 * after it.
 */
package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Virtual hosts (Host: header, HostAlias, HOST_BINF/conf/host.xml), class loading from the
 * BINF folders, ContentTypeMap at each level and firecat_error_404_redirect_url.
 */
class VirtualHostTest
{
	/**
	 * Set by start() before compile and jar run, because those two resolve their paths through
	 * server.file.
	 */
	static ServerProcess server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new ServerProcess();
		// binf.test turns on both host.xml reading and BINF class loading. plain.test turns on
		// neither and declares ContentTypeMaps at host level and at Weppli level, including a "*"
		// default, an exact name, and a *.log with priority 5.
		server.edit("conf/motor.xml", "</Motor>",
			"<Host idt_hostname=\"binf.test\" base_path=\"BINF/\" fg_allow_binf_conf=\"true\" fg_allow_binf_class_loading=\"true\"/>\n"
			+ "<Host idt_hostname=\"plain.test\" base_path=\"PLAIN/\">\n"
			+ " <ContentTypeMap idt_name=\"host\" ext_types=\"*.txt,*.md\" content_type=\"text/x-host\"/>\n"
			+ " <Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">\n"
			+ "  <ContentTypeMap idt_name=\"md\" ext_types=\"*.md\" content_type=\"text/x-weppli\"/>\n"
			+ "  <ContentTypeMap idt_name=\"default\" ext_types=\"*\" content_type=\"text/x-weppli-default\"/>\n"
			+ "  <ContentTypeMap idt_name=\"exact\" ext_types=\"special.md\" content_type=\"text/x-exact\"/>\n"
			+ "  <ContentTypeMap idt_name=\"log\" ext_types=\"*.log\" content_type=\"text/x-log\" priority=\"5\"/>\n"
			+ "  <ContentTypeMap idt_name=\"a_log\" ext_types=\"a.log\" content_type=\"text/x-a-log\"/>\n"
			+ weblet("hidden", "Hidden") + weblet("share", "Share")
			+ " </Weppli>\n</Host>\n</Motor>");
		server.write("WEBHOST/BINF/WWWROOT/index.html", "binf");
		// These weblets can only exist if this host.xml is read, because motor.xml declares none
		// of them for binf.test.
		server.write("WEBHOST/BINF/HOST_BINF/conf/host.xml", "<Host><Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">"
			+ weblet("classes", "HostClasses") + weblet("hostlib", "HostLib") + weblet("motorlib", "MotorLib")
			+ weblet("motorclasses", "MotorClasses") + weblet("share", "Share") + weblet("which", "Which")
			+ "</Weppli></Host>");
		// without fg_allow_binf_conf this host.xml must not be read
		server.write("WEBHOST/PLAIN/HOST_BINF/conf/host.xml", "<Host><Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">"
			+ "<InitStrAttr idt_name=\"firecat_error_404_redirect_url\" value=\"/index.html\"/></Weppli></Host>");
		// The same five names are written for plain.test and the default host, so one file name
		// can be compared across both hosts' maps.
		for (String name : new String[] { "a.txt", "a.md", "special.md", "a.zzz", "a.log" })
		{
			server.write("WEBHOST/PLAIN/WWWROOT/" + name, "x");
			server.write("WEBHOST/DEFAULT/WWWROOT/" + name, "x");
		}

		// Which is compiled twice with different texts, into the host and the motor classes
		// folders, so the /which answer shows which loader found it first.
		compile("HostClasses", "host classes", "WEBHOST/BINF/HOST_BINF/classes");
		compile("Which", "host", "WEBHOST/BINF/HOST_BINF/classes");
		compile("Hidden", "hidden", "WEBHOST/PLAIN/HOST_BINF/classes");
		compile("MotorClasses", "motor classes", "MOTOR_BINF/classes");
		compile("Which", "motor", "MOTOR_BINF/classes");
		// The lib weblets are compiled into a build folder under the app home and then packed into
		// the jar that the server is expected to load them from.
		jar(compile("HostLib", "host lib", "build/hostlib"), "WEBHOST/BINF/HOST_BINF/lib/hostlib.jar");
		jar(compile("MotorLib", "motor lib", "build/motorlib"), "MOTOR_BINF/lib/motorlib.jar");
		jar(compile("Share", "weppli share", "build/share"), "sys/lib/WEPPLI_SHARE/share.jar");
		// Must come last, after every file and class is in place.
		assertTrue(server.start(), server.output.toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		assertEquals(0, server.stop());
	}

	@Test
	void hostHeaderPicksHostOrAlias() throws Exception
	{
		assertTrue(hostGet("second.localhost:" + ServerProcess.HTTP_PORT, "/index.html").endsWith("<h1>second.localhost on ns-firecat</h1></body>\n</html>\n"));
		assertTrue(hostGet("www.second.localhost", "/index.html").contains("second.localhost on ns-firecat"));
		// The body must be exactly the "binf" text written by start().
		assertTrue(hostGet("binf.test", "/index.html").endsWith("\r\n\r\nbinf"));
		// an unknown name falls back to DEFAULT_HOST
		assertTrue(hostGet("unknown.test", "/index.html").contains("ns-firecat is running"));
	}

	@Test
	void hostXmlReadOnlyWhenAllowed() throws Exception
	{
		// the shipped second host takes its Weppli (with firecat_error_404_redirect_url) from host.xml
		String r = hostGet("second.localhost", "/missing.html");
		assertTrue(r.startsWith("HTTP/1.1 302 "), r);
		assertTrue(r.contains("\r\nLocation: http://second.localhost:" + ServerProcess.HTTP_PORT + "/index.html\r\n"), r);
		// plain.test has a host.xml with the same redirect setting, but without fg_allow_binf_conf
		// it gives a plain 404.
		r = hostGet("plain.test", "/missing.html");
		assertTrue(r.startsWith("HTTP/1.1 404 "), r);
	}

	@Test
	void webletClassesLoadFromBinfFolders() throws Exception
	{
		assertEquals("host classes", body(hostGet("binf.test", "/classes")));
		assertEquals("host lib", body(hostGet("binf.test", "/hostlib")));
		assertEquals("motor lib", body(hostGet("binf.test", "/motorlib")));
		assertEquals("motor classes", body(hostGet("binf.test", "/motorclasses")));
		assertEquals("weppli share", body(hostGet("binf.test", "/share")));
		// each loader looks in its own repositories before its parent's
		assertEquals("host", body(hostGet("binf.test", "/which")));
		// a weppli added by a reload loads, through the host's loader, a class whose file changed
		// after that loader defined it
		Path hostClasses = server.file("WEBHOST/BINF/HOST_BINF/classes/t/HostClasses.class");
		// Moves the class file's time one minute ahead so that it looks changed after the host's
		// loader defined the class.
		Files.setLastModifiedTime(hostClasses, FileTime.fromMillis(Files.getLastModifiedTime(hostClasses).toMillis() + 60000));
		server.write("WEBHOST/BINF/W2/index.html", "w2");
		// Adds a second Weppli at /w2/ to host.xml that maps t.HostClasses again. The class must
		// still be found through the host's loader.
		server.edit("WEBHOST/BINF/HOST_BINF/conf/host.xml", "</Weppli></Host>", "</Weppli><Weppli idt_web_context_path=\"/w2/\" base_path=\"W2/\">"
			+ "<Weblet idt_name=\"classes\" class_name=\"t.HostClasses\"/><WebletMap idt_name=\"classes\" map_pattern=\"/w2/classes\" weblet_name=\"classes\"/></Weppli></Host>");
		// The return value is not checked, but the request below fails if the new Weppli was not
		// loaded.
		server.admin("reload");
		assertEquals("host classes", body(hostGet("binf.test", "/w2/classes")));
	}

	@Test
	void hostBinfClassesNeedClassLoadingAllowed() throws Exception
	{
		// The WEPPLI_SHARE jar loads even on a host with BINF class loading off.
		assertEquals("weppli share", body(hostGet("plain.test", "/share")));
		// Hidden exists only in plain.test's HOST_BINF/classes, so it must neither answer 200 nor
		// print its text.
		String r = hostGet("plain.test", "/hidden");
		assertFalse(r.startsWith("HTTP/1.1 200 "), r);
		assertFalse(r.contains("hidden"), r);
	}

	@Test
	void contentTypeMapDeeperLevelWins() throws Exception
	{
		// The default host is reached through ServerProcess.get, and motor.xml's own map gives
		// text/plain.
		assertEquals("text/plain", ServerProcess.get("/a.txt").header("Content-Type"));
		// The host-level *.txt map beats the motor-level map.
		assertEquals("text/x-host", contentType(hostGet("plain.test", "/a.txt")));
		// The Weppli-level *.md map beats the host's *.md map.
		assertEquals("text/x-weppli", contentType(hostGet("plain.test", "/a.md")));
		assertEquals("application/octet-stream", ServerProcess.get("/a.zzz").header("Content-Type"));
		// At Weppli level, the "*" map replaces the motor's application/octet-stream for an
		// unknown extension.
		assertEquals("text/x-weppli-default", contentType(hostGet("plain.test", "/a.zzz")));
	}

	@Test
	void contentTypeMapPriorityThenPrecision() throws Exception
	{
		// With equal priority, the exact name special.md beats *.md.
		assertEquals("text/x-exact", contentType(hostGet("plain.test", "/special.md")));
		// *.log has priority 5, so it wins over the more precise a.log map. Priority is weighed
		// before precision.
		assertEquals("text/x-log", contentType(hostGet("plain.test", "/a.log")));
	}

	/**
	 * Each weblet is mapped under its own name, for example ("share", "Share") maps /share to
	 * class t.Share.
	 */
	static String weblet(String name, String className)
	{
		return "<Weblet idt_name=\"" + name + "\" class_name=\"t." + className + "\"/>"
			+ "<WebletMap idt_name=\"" + name + "\" map_pattern=\"/" + name + "\" weblet_name=\"" + name + "\"/>\n";
	}

	/** Compiles weblet t.NAME (it prints text) into the app home folder dir, off the server's class path. */
	static Path compile(String name, String text, String dir) throws IOException
	{
		// text goes into a Java string literal as it is, so it must not contain quotes or
		// backslashes.
		Path src = Files.createTempDirectory("weblet").resolve(name + ".java");
		Files.writeString(src, "package t; public class " + name + " extends jp.norsavia.weppli.AWeblet {"
			+ " public void handleRequest(jp.norsavia.weppli.IHttpWebletRequest q, jp.norsavia.weppli.IHttpWebletResponse r)"
			+ " { r.getBodyWriter().print(\"" + text + "\"); } }");
		Path out = server.file(dir);
		Files.createDirectories(out);
		// Null streams mean the compiler's own stdin, stdout and stderr are used. The test class
		// path lets AWeblet resolve, and a nonzero result is a failure.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", System.getProperty("java.class.path"), "-d", out.toString(), src.toString());
		assertEquals(0, rc);
		return out;
	}

	static void jar(Path classes, String jarFile) throws IOException
	{
		Path jar = server.file(jarFile);
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> walk = Files.walk(classes))
		{
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
			{
				// Entry names are made relative to the classes folder and use '/', as zip entries
				// do, even where the file system separator is a backslash.
				out.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(p));
				out.closeEntry();
			}
		}
	}

	/** A GET with the given Host: header (HttpURLConnection will not send one); the whole raw response. */
	static String hostGet(String host, String path) throws IOException
	{
		// Connection: close makes the server end the stream, so transferTo returns the full
		// answer. The 30 s timeout bounds a hang.
		try (Socket s = new Socket("127.0.0.1", ServerProcess.HTTP_PORT))
		{
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString(StandardCharsets.UTF_8);
		}
	}

	static String body(String response)
	{
		// The answer must be 200, and everything after the first blank line is returned as the
		// body.
		assertTrue(response.startsWith("HTTP/1.1 200 "), response);
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	static String contentType(String response)
	{
		// Called only for its 200 assertion.
		body(response);
		// 16 is the length of "\r\nContent-Type: ", so i points at the first character of the
		// value.
		int i = response.indexOf("\r\nContent-Type: ") + 16;
		return response.substring(i, response.indexOf("\r\n", i));
	}
}
