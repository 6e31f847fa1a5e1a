// Stand-in for the response message of the patched Jigsaw this project was written against: not
// the real library; written from this project's callers on top of Jigsaw 2.2.6's HttpReplyMessage.
package org.w3c.www.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;

import org.w3c.www.mime.MimeParser;

public class HttpResponseMessage extends HttpReplyMessage {

	public HttpResponseMessage() {
		super();
	}

	/**
	 * Used by MimeParserResponseFactory.
	 */
	public HttpResponseMessage(MimeParser parser) {
		super(parser);
	}

	/**
	 * Writes "<httpVersion> <status> <reason>", then the headers as Jigsaw emits them (Date
	 * included), ending with the blank line that closes the header block.
	 */
	public void writeResponseHeaders(OutputStream out, String httpVersion) throws IOException {
		// Jigsaw's own status line, with its fixed "HTTP/1.1" swapped for httpVersion.
		ByteArrayOutputStream status_line = new ByteArrayOutputStream();
		startEmit(status_line, EMIT_HEADERS);
		String status_line_str = status_line.toString("ISO-8859-1");
		out.write((httpVersion + status_line_str.substring(status_line_str.indexOf(' '))).getBytes("ISO-8859-1"));
		emitHeaders(out, EMIT_HEADERS);
	}

	public void removeAllHeaders() {
		// Names are collected first, so no header is removed while the enumeration runs.
		for (Object name : Collections.list(enumerateParsedHeaderNames())) {
			removeHeader((String) name);
		}
	}

	public Enumeration enumerateParsedHeaderNames() {
		return HttpMessageAccess.enumerateParsedHeaderNames(this);
	}
}
