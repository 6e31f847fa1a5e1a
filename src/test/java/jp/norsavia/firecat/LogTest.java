/*
 * One server serves every test: @BeforeAll adds a common-format and a custom-format access logger,
 * renames the event log to a fixed file, maps HitWeblet, sends three requests and stops the
 * server. The tests then only read the files those loggers left behind.
 */
package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The access log (shipped AccessLogger plus a common and a custom one) and the event log, read after the server has stopped. */
class LogTest
{
	static ServerProcess server;
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Matches a bracketed day/month-abbreviation/year:hh:mm:ss stamp with a signed four-digit zone
	 * offset.
	 */
	static final String TIME = "\\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\]";

	@BeforeAll
	static void requestsThenStop() throws Exception
	{
		server = new ServerProcess();
		String logs = server.file("logs").toString();
		// add_timestamp="false" gives a name with no date, which is why
		// webletLogCallLandsInEventLog can read logs/events.log.
		server.edit("conf/motor.xml", "<MotorLogger idt_class_name=\"jp.norsavia.firecat.logger.AppLogger\"",
			"<MotorLogger idt_class_name=\"jp.norsavia.firecat.logger.AppLogger\" filename=\"events\" add_timestamp=\"false\"");
		// The common logger's prefix, suffix and add_timestamp="false" make logs/p_common.txt; the
		// custom one keeps the dated default name. Its format prints the status twice (%s and %>s)
		// and ends with the X-Test header, which is empty when not sent.
		server.edit("conf/motor.xml", "</AccessLogger>", "</AccessLogger>"
			+ "<AccessLogger idt_name=\"common\" log_format_type=\"common\" file_directory=\"" + logs + "\" filename=\"common\""
			+ " filename_prefix=\"p_\" filename_suffix=\".txt\" add_timestamp=\"false\" do_flush=\"true\"/>"
			+ "<AccessLogger idt_name=\"custom\" custom_log_format=\"%h %l %u %t %r %s %>s %b %{X-Test}i\" file_directory=\"" + logs + "\""
			+ " filename=\"custom\" do_flush=\"true\"/>");
		// The weblet's log call is what puts the expected line into the event log.
		server.edit("conf/motor.xml", "base_path=\"WWWROOT/\">", "base_path=\"WWWROOT/\">"
			+ "<Weblet idt_name=\"hit\" class_name=\"jp.norsavia.firecat.HitWeblet\"/><WebletMap idt_name=\"hit\" map_pattern=\"/hit/*\" weblet_name=\"hit\"/>");
		try
		{
			assertTrue(server.start(), server.output.toString());
			// Referer and User-Agent show up in the combined log, X-Test only in the custom log.
			assertEquals(200, ServerProcess.get("/index.html?q=1", "Referer", "http://ref/", "User-Agent", "agent/1", "X-Test", "xt").status);
			assertEquals(404, ServerProcess.get("/missing.html", "User-Agent", "agent/2").status);
			assertEquals(200, ServerProcess.get("/hit/log", "User-Agent", "agent/3").status);
		}
		finally
		{
			assertEquals(0, server.stop());
		}
	}

	/**
	 * The line count must equal the pattern count, and String.matches must match each line in
	 * full; split drops a trailing empty string, so a final newline adds no line.
	 */
	static void assertLines(String relative, String... patterns) throws Exception
	{
		String[] lines = server.read(relative).split("\n");
		assertEquals(patterns.length, lines.length, String.join("\n", lines));
		for (int i = 0; i < lines.length; i++) assertTrue(lines[i].matches(patterns[i]), lines[i] + " !~ " + patterns[i]);
	}

	@Test
	void accessLogHasOneLinePerRequestInEachFormat() throws Exception
	{
		// Only the static page has a known byte count, the file size; the other two lines accept
		// any number.
		long size = Files.size(server.file("WEBHOST/DEFAULT/WWWROOT/index.html"));
		// combined is the default, in the default folder built from the host name
		assertLines("logs/webhost/default_host/access_log_" + today + ".log",
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /index\\.html\\?q=1 HTTP/1\\.1\" 200 " + size + " \"http://ref/\" \"agent/1\"",
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /missing\\.html HTTP/1\\.1\" 404 \\d+ \"\" \"agent/2\"",
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /hit/log HTTP/1\\.1\" 200 \\d+ \"\" \"agent/3\"");
		assertLines("logs/p_common.txt",
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /index\\.html\\?q=1 HTTP/1\\.1\" 200 " + size,
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /missing\\.html HTTP/1\\.1\" 404 \\d+",
			"127\\.0\\.0\\.1 - - " + TIME + " \"GET /hit/log HTTP/1\\.1\" 200 \\d+");
		// The 404 and /hit/log lines end in a space because those requests sent no X-Test header.
		assertLines("logs/custom_" + today + ".log",
			"127\\.0\\.0\\.1 - - " + TIME + " GET /index\\.html\\?q=1 HTTP/1\\.1 200 200 " + size + " xt",
			"127\\.0\\.0\\.1 - - " + TIME + " GET /missing\\.html HTTP/1\\.1 404 404 \\d+ ",
			"127\\.0\\.0\\.1 - - " + TIME + " GET /hit/log HTTP/1\\.1 200 200 \\d+ ");
	}

	@Test
	void webletLogCallLandsInEventLog() throws Exception
	{
		// HitWeblet logs "HitWeblet", the URI and the User-Agent, so the third request's agent/3
		// has to appear here.
		assertTrue(server.read("logs/events.log").contains("HitWeblet /hit/log agent/3"), server.read("logs/events.log"));
	}
}
