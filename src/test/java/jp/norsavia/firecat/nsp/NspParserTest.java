/*
 * Checks the NSP parser by writing source text into a temporary directory, parsing that file into
 * an ADomNode tree and comparing a flat text rendering of the tree against expected strings. Both
 * tests share two helpers: parse writes and parses the file, and shape renders the tree. One test
 * covers each well-formed construct and where it starts. The other checks that malformed input
 * throws SrcParseRtException with the expected line, column and message fragment.
 */
package jp.norsavia.firecat.nsp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NamedNodeMap;

import jp.norsavia.util.xml.ADomNode;

/** The NSP parser's rules for each construct, and where it reports a malformed one. */
class NspParserTest
{
	/**
	 * JUnit supplies a fresh directory for each test, so files written by one test are not seen by
	 * the other; the include target in the first test is written beside the parsed file.
	 */
	@TempDir
	Path dir;

	ADomNode parse(String name, String src) throws Exception
	{
		// Written as UTF-8; parsing the same name twice overwrites the earlier file.
		Files.write(dir.resolve(name), src.getBytes(StandardCharsets.UTF_8));
		// The directory path goes in as the first argument, and the file just written is the one
		// parsed.
		return new NspParser().parseSrcFile(dir.toString(), dir.resolve(name).toFile());
	}

	/** name=value{attr="v"}(children) for each child, with line:col of the top-level ones. */
	static String shape(ADomNode node, boolean where)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.getChildNodeCount(); i++)
		{
			ADomNode c = node.getChildNodeAt(i);
			sb.append(c.getNodeName());
			// Only the outer call can pass true, because the recursive call below passes false, so
			// only top-level nodes get positions, as in "ServerComment@2:24=c".
			if (where) sb.append('@').append(c.getNodeSrcLine()).append(':').append(c.getNodeSrcCol());
			if (c.getNodeValue() != null) sb.append('=').append(c.getNodeValue());
			NamedNodeMap attrs = c.getAttributes();
			// The null check covers nodes that have no attribute map; each attribute prints as
			// {name=value} in map order.
			for (int j = 0; attrs != null && j < attrs.getLength(); j++)
				sb.append('{').append(attrs.item(j).getNodeName()).append('=').append(attrs.item(j).getNodeValue()).append('}');
			if (c.getChildNodeCount() > 0) sb.append('(').append(shape(c, false)).append(')');
			// Every entry ends with a space, so even a single node renders as "ClientText=I " with
			// a trailing blank.
			sb.append(' ');
		}
		return sb.toString();
	}

	@Test
	void eachConstructBecomesItsNode() throws Exception
	{
		Files.write(dir.resolve("inc.nsp"), "I".getBytes());
		ADomNode root = parse("p.nsp", "<%@ page content_type=\"text/plain\" %>\n"
			+ "A<%! function f() {} %><%!-- c --%><% var x = \"%>\"; %><%= x %>\n"
			+ "<%#include src=\"inc.nsp\"%><nsp:SayHello person_name='a'>b</nsp:SayHello><p>z</p>");
		// Text between constructs becomes ClientText nodes: "\nA" holds the newline after the
		// directive, and the text left after the early %> keeps the fragment's start position
		// 2:36.
		assertEquals("nspi:PageDirective@1:1{content_type=text/plain} ClientText@1:1=\nA "
			+ "nspi:ServerScriptFunctionFragment@2:2(ServerScriptFunctionText= function f() {}  ) "
			+ "ServerComment@2:24=c "
			// a fragment ends at the first %>, even inside a script string
			+ "nspi:ServerScriptFragment@2:36(ServerScriptText= var x = \" ) ClientText@2:36=\"; %> "
			+ "nspi:PrintExpression@2:55(PrintExpressionText= x  ) ClientText@2:55=\n "
			+ "nspi:IncludeSrcDirective@3:1{src=inc.nsp}(ClientText=I ) "
			+ "nsp:SayHello@3:27{person_name=a}(ClientText=b ) ClientText@3:73=<p>z</p> ", shape(root, true));
	}

	@Test
	void malformedConstructsAreReportedWhereTheyStand() throws Exception
	{
		// Each row gives the source, the expected "line:col" of the error and a fragment its
		// message must contain.
		String[][] cases = {
			{ "a\n<%@ pagex a=\"1\" %>", "2:9", "Expecting \"page\"" },
			{ "a\n  <%#include file=\"x\" %>", "2:24", "file not specified" },
			{ "<%#include src=\"missing.nsp\"%>", "1:30", "(\"missing.nsp\") not found" },
			{ "x <nsp:SayHello>a</nsp:Other>", "1:29", "Unexpected end tag(nsp:Other)" },
			// a page directive on the first line must be alone there
			{ "<%@ page content_type=\"text/plain\" %>x", "1:1", "not terminated properly" } };
		for (String[] c : cases)
		{
			// The source string is passed as the failure message, so a failing row names itself.
			SrcParseRtException e = assertThrows(SrcParseRtException.class, () -> parse("e.nsp", c[0]), c[0]);
			assertEquals(c[1], e.getSrc_line() + ":" + e.getSrc_col(), c[0]);
			// Only a fragment is checked, so the message may carry more text around it.
			assertTrue(e.getSimpleMessage().contains(c[2]), e.getSimpleMessage());
		}
		// an unclosed fragment or comment at the end of the file stays client text
		assertEquals("ClientText=a <% x\n<%!-- c ", shape(parse("e.nsp", "a <% x\n<%!-- c"), false));
	}
}
