// Stand-in for the patched Jigsaw's response parser factory: not the real library; written from
// this project's callers. Like Jigsaw 2.2.6's MimeParserReplyFactory, but makes HttpResponseMessage.
package org.w3c.www.http;

import org.w3c.www.mime.MimeHeaderHolder;
import org.w3c.www.mime.MimeParser;
import org.w3c.www.mime.MimeParserFactory;

public class MimeParserResponseFactory implements MimeParserFactory {

	public MimeHeaderHolder createHeaderHolder(MimeParser parser) {
		return new HttpResponseMessage(parser);
	}
}
