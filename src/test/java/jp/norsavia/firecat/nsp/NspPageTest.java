/*
 * Starts one server per test instance, with a page for each NSP feature written into the default
 * host's WWWROOT and into a second Weppli at /app/. The tests then fetch the pages over HTTP.
 * PER_CLASS lets the BeforeAll and AfterAll methods be instance methods, so start() can call
 * configure, which a subclass overrides before the other edits are made. squeeze collapses
 * whitespace so that expected text does not depend on the line layout of generated markup.
 */
package jp.norsavia.firecat.nsp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import jp.norsavia.firecat.ServerProcess;
import jp.norsavia.firecat.ServerProcess.Response;

/** NSP pages served end to end by the shipped (Rhino) NSP end-point filter, and pagelets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NspPageTest
{
	static final String ROOT = "WEBHOST/DEFAULT/WWWROOT/";
	static final String APP = "WEBHOST/DEFAULT/APP/";
	/**
	 * An instance field, set in start(). Under PER_CLASS every test of the class sees the same
	 * server.
	 */
	ServerProcess server;

	/** Lets a subclass configure another engine in the temp motor.xml. */
	void configure(ServerProcess server) throws Exception
	{
	}

	@BeforeAll
	void start() throws Exception
	{
		server = new ServerProcess();
		configure(server);
		// Adds a prefix mapping /pg* for the hello pagelet, right after its existing mapping.
		server.edit("conf/motor.xml", "pagelet_name=\"hello\"/>", "pagelet_name=\"hello\"/>"
			+ "<PageletMap idt_name=\"prefix\" map_pattern=\"/pg*\" pagelet_name=\"hello\"/>");
		// Needs this exact text, tab included, in motor.xml, or edit throws. The new Weppli serves
		// APP/ under /app/.
		server.edit("conf/motor.xml", "</Weppli>\n\t</Host>", "</Weppli><Weppli idt_web_context_path=\"/app/\" base_path=\"APP/\"></Weppli></Host>");
		// The expected output: the loop builds "123", twice(21) is 42, 7/2 is 3.5 as a JavaScript
		// number, and undefined and null print as words. The <%!-- --%> comment prints nothing.
		server.write(ROOT + "script.nsp", "<%! function twice(n) { return n * 2; } %>\n"
			+ "<%!-- hidden --%>"
			+ "<% var s = ''; for (var i = 1; i <= 3; i++) { s += i; } %>"
			+ "loop=<%= s %> twice=<%= twice(21) %> half=<%= 7/2 %> u=<%= undefined %> n=<%= null %>\n"
			+ "<%#include src=\"/inc/part.nsp\"%>");
		// Uses twice, declared only in script.nsp, so "included=10" also shows that the included
		// file runs in the including page's scope.
		server.write(ROOT + "inc/part.nsp", "included=<%= twice(5) %>");
		// The counter is kept as a string. Without a cookie it starts at 1, and each request that
		// sends the session cookie adds 1.
		server.write(ROOT + "req.nsp", "p=<%= request.getReqParam('p') %>"
			+ "<% var n = sessionContext.getAttr('n'); sessionContext.setAttr('n', '' + (n == null ? 1 : parseInt(n) + 1)); %>"
			+ " n=<%= sessionContext.getAttr('n') %>");
		server.write(ROOT + "plain.nsp", "<%@ page content_type=\"text/plain; charset=UTF-8\" %>\nplain");
		// Bob's SayHello output goes to the page attribute "piped" instead of in place, and is
		// printed only in the brackets below.
		server.write(ROOT + "tags.nsp", "<nsp:PageTemplate template_url=\"tpl.nsp\">"
			+ "<nsp:PageTemplateExtraHead><meta name=\"x\"></nsp:PageTemplateExtraHead>"
			+ "<nsp:SayHello person_name=\"Ann\">body</nsp:SayHello>"
			+ "<nsp:a href=\"next.nsp\">link</nsp:a><nsp:img src=\"pic.png\"/><nsp:url src=\"u.nsp\"/>"
			+ "<nsp:SayHello person_name=\"Bob\" pipe_out=\"piped\">x</nsp:SayHello>"
			+ "[<%= pageContext.getAttr('piped').trim() %>]</nsp:PageTemplate>");
		server.write(ROOT + "tpl.nsp", "<head><nsp:PageTemplateExtraHeadContent>none</nsp:PageTemplateExtraHeadContent></head>"
			+ "<body><nsp:PageTemplateBodyContent/></body>");
		server.write(APP + "frame.nsp", "<nsp:a href=\"home.nsp\">home</nsp:a>[<nsp:PageTemplateBodyContent/>]");
		// "~/" takes the template from the /app/ Weppli's folder, while the page sits one folder
		// deeper, in shop/.
		server.write(APP + "shop/list.nsp", "<nsp:PageTemplate template_url=\"~/frame.nsp\">BODY</nsp:PageTemplate>");
		server.write(ROOT + "error.nsp", "<html>\n<% var a = 1;\n   undefinedFunc(a); %>\n</html>");
		server.write(ROOT + "thrown.nsp", "<% throw new Error('<i>' + request.getReqParam('m') + '</i>'); %>");
		server.write(ROOT + "bad.nsp", "<html>\n <%@ pagex a=\"1\" %>\n");
		server.write(ROOT + "include.nsp", "before <nsp:Include target_url=\"inc/p.nsp\"/> mid "
			+ "<nsp:SayHello person_name=\"Ann\">[<nsp:Include target_url=\"~/note.txt\"/>]</nsp:SayHello> after");
		server.write(ROOT + "inc/p.nsp", "p=<%= 1 + 1 %>");
		server.write(ROOT + "note.txt", "NOTE");
		server.write(ROOT + "forward.nsp", "before <nsp:Forward target_url=\"inc/p.nsp\"/> after");
		server.write(ROOT + "no_target.nsp", "before <nsp:Include/> after");
		assertTrue(server.start(), server.output.toString());
	}

	@AfterAll
	void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Turns every run of whitespace into one space and trims the ends.
	 */
	static String squeeze(String s)
	{
		return s.replaceAll("\\s+", " ").trim();
	}

	@Test
	void scriptPrintFunctionsCommentsAndInclude() throws Exception
	{
		Response r = ServerProcess.get("/script.nsp");
		assertEquals(200, r.status, r.body);
		assertEquals("text/html; charset=utf-8", r.header("Content-Type"));
		assertEquals("loop=123 twice=42 half=3.5 u=undefined n=null included=10", squeeze(r.body));
	}

	@Test
	void requestParametersAndSessionAttributes() throws Exception
	{
		Response r = ServerProcess.get("/req.nsp?p=v1");
		assertEquals("p=v1 n=1", squeeze(r.body));
		// Keeps only name=value from the cookie, dropping its attributes.
		String cookie = r.header("Set-Cookie").split(";")[0];
		assertEquals("p=null n=2", squeeze(ServerProcess.get("/req.nsp", "Cookie", cookie).body));
	}

	@Test
	void pageDirectiveSetsContentType() throws Exception
	{
		Response r = ServerProcess.get("/plain.nsp");
		assertEquals("text/plain; charset=utf-8", r.header("Content-Type"));
		assertEquals("plain", r.body.trim());
	}

	@Test
	void tagsTemplateLinksAndPipeOut() throws Exception
	{
		// "none" is the template's fallback head. Here it is replaced by the page's extra head.
		String body = squeeze(ServerProcess.get("/tags.nsp").body);
		assertTrue(body.startsWith("<head><meta name=\"x\"> </head><body>"), body);
		assertTrue(body.contains("Hello from: Ann<br /> body"), body);
		assertTrue(body.contains("<a href=\"next.nsp\" > link</a> <img src=\"pic.png\" /> u.nsp"), body);
		assertTrue(body.contains("[Hello from: Bob<br /> x]"), body);
		// Bob's text must not appear in place, only where the piped attribute is printed.
		assertFalse(body.contains("Hello from: Bob<br /> x </"), body);
		// "~/" is the weppli's folder, and the template's links are rebased by the page's depth in it
		body = squeeze(ServerProcess.get("/app/shop/list.nsp").body);
		// The page is one folder deep below the Weppli, so the template's home.nsp link becomes
		// ../home.nsp.
		assertEquals("<a href=\"../home.nsp\" > home</a> [BODY ]", body);
		// a relative template is found from the page's folder, and its folders counted from there
		server.write(APP + "shop/up.nsp", "<nsp:PageTemplate template_url=\"../frame.nsp\">UP</nsp:PageTemplate>");
		assertEquals("<a href=\"../home.nsp\" > home</a> [UP ]", squeeze(ServerProcess.get("/app/shop/up.nsp").body));
	}

	@Test
	void errorsAndMissingPage() throws Exception
	{
		Response r = ServerProcess.get("/error.nsp");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("From file: /error.nsp<br />Around line number: 3<br />"), r.body);
		assertTrue(r.body.contains("undefinedFunc"), r.body);
		assertTrue(r.body.contains("Line Fragment:<br />   undefinedFunc(a); %&gt;"), r.body);
		// the message of what the script threw is shown as text
		r = ServerProcess.get("/thrown.nsp?m=x");
		assertEquals(500, r.status);
		// The markup in the thrown message must come back escaped and must not appear raw.
		assertTrue(r.body.contains("&lt;i&gt;x&lt;/i&gt;") && !r.body.contains("<i>x</i>"), r.body);
		r = ServerProcess.get("/bad.nsp");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("Server Script Parse Exception"), r.body);
		assertTrue(r.body.contains("Around line number: 2<br />"), r.body);
		assertTrue(r.body.contains("Expecting &quot;page&quot;"), r.body);
		assertEquals(404, ServerProcess.get("/missing.nsp").status);
	}

	@Test
	void editedPageIsRecompiled() throws Exception
	{
		server.write(ROOT + "edit.nsp", "v<%= 1 %>");
		assertEquals("v1", ServerProcess.get("/edit.nsp").body);
		server.write(ROOT + "edit.nsp", "v<%= 1 + 1 %>");
		// Sets the time 5 s ahead so that the second write's modification time differs from the
		// first even if both fall within the same clock tick. Otherwise the page would not be seen
		// as changed.
		Files.setLastModifiedTime(server.file(ROOT + "edit.nsp"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertEquals("v2", ServerProcess.get("/edit.nsp").body);
	}

	@Test
	void pageletServesPageUnderItsMappedUrl() throws Exception
	{
		Response r = ServerProcess.get("/hello_page");
		assertEquals(200, r.status);
		assertEquals(squeeze(ServerProcess.get("/hello.nsp").body), squeeze(r.body));
		assertTrue(r.body.contains("<p>Hello 3</p>"), r.body);
		// /hello_page is an exact pattern, so a longer path does not match it.
		assertEquals(404, ServerProcess.get("/hello_pagex").status);
		// a pattern whose fixed part ends inside a path segment: path info starts after the segment
		r = ServerProcess.get("/pgx/a/b");
		assertEquals(200, r.status);
		assertEquals(squeeze(ServerProcess.get("/hello.nsp").body), squeeze(r.body));
	}

	@Test
	void includeTagPutsTargetOutputWhereItStands() throws Exception
	{
		// an NSP page, then a static file (a stream after the page's writer) inside another tag's body
		Response r = ServerProcess.get("/include.nsp");
		assertEquals(200, r.status, r.body);
		// The included page prints "p=2" in place, and note.txt's "NOTE" lands inside SayHello's
		// brackets, after its greeting.
		assertEquals("before p=2 mid Hello from: Ann<br /> [NOTE] after", squeeze(r.body));
		r = ServerProcess.get("/no_target.nsp");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("target_url is required"), r.body);
	}

	@Test
	void forwardTagHandsOnRequestAndStopsPageQuietly() throws Exception
	{
		Response r = ServerProcess.get("/forward.nsp");
		assertEquals(200, r.status, r.body);
		assertEquals("p=2", r.body.trim());
		// Gives the forwarding page time to finish after the answer is sent, so that an error it
		// logged would be in the output before the check.
		Thread.sleep(1000); // the page ends after the response is sent: no error is logged for it
		assertFalse(server.output.toString().contains("Cannot sendError"), server.output.toString());
	}
}
