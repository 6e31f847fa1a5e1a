package jp.norsavia.firecat.nsp.ntag.implicit;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.dispatcher.AdjustedHttpWebletResponseProxy;
import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.WebletOutputWriter;
import jp.norsavia.weppli.WebletRtException;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

/**
 * Place this tag within the nsp page to put the output of the nsp page, weblet or
 * static file named by its target_url attribute where the tag stands.
 * 
 * A target_url starting with "~/" is taken from the weppli context path.
 * 
 */

public class IncludeTag extends ANspTag {

	public int handleStartTag() {
		// The target writes into a buffer of its own, which is then printed where the tag
		// stands; the page keeps its status and headers.
		BodyBufferingResponse bodyBufferingResponse = new BodyBufferingResponse(response);
		// The target writes into the buffering response, not into the page's own response.
		getTargetRequestDispatcher().include(request, bodyBufferingResponse);
		// The buffered body goes into the enclosing body buffer at the tag's position.
		getParentBodyBuffer().print(bodyBufferingResponse.getBodyAsStr());
		return 1;
	}

	/**
	 * A missing target_url, or a target the dispatcher cannot find, raises TagRtException.
	 */
	protected IRequestDispatcher getTargetRequestDispatcher() {
		String target_url = tagAttrContext.getAttr("target_url");
		if (!isSpecified(target_url)) {
			throw new TagRtException("target_url is required");
		}
		// The dispatcher takes a path starting with "/" from the weppli context path, so
		// "~/t.nsp" becomes "/t.nsp".
		if (target_url.startsWith("~/")) {
			// Only the '~' is dropped, so the leading '/' stays.
			target_url = target_url.substring(1);
		}
		IRequestDispatcher requestDispatcher = request.getRequestDispatcher(target_url);
		if (requestDispatcher == null) {
			throw new TagRtException("Target not found: " + target_url);
		}
		return requestDispatcher;
	}

	/**
	 * Response of the include target: its body stream and writer, in the page's charset, go
	 * into a byte buffer.
	 */
	static class BodyBufferingResponse extends AdjustedHttpWebletResponseProxy {

		ByteArrayOutputStream bodyByteArrayOutputStream = new ByteArrayOutputStream();
		WebletOutputWriter bodyWriter = null;

		BodyBufferingResponse(IHttpWebletResponse iHttpWebletResponse) {
			super(iHttpWebletResponse, false);
		}

		/**
		 * Each call gives a new stream object, but all of them write into the one shared buffer.
		 */
		public AWebletOutputStream getBodyOutputStream() {
			return new AWebletOutputStream() {
				public boolean isOpen() {
					// Never reports closed, so the target can keep writing.
					return true;
				}

				public void write(int b) {
					bodyByteArrayOutputStream.write(b);
				}
			};
		}

		public WebletOutputWriter getBodyWriter() {
			// Created once, so every caller shares one writer and the flush in getBodyAsStr
			// reaches all of its output.
			if (bodyWriter == null) {
				bodyWriter = new WebletOutputWriter(bodyByteArrayOutputStream, getCharset());
			}
			return bodyWriter;
		}

		String getBodyAsStr() {
			// Characters still held by the writer are pushed into the byte buffer before it is
			// read.
			if (bodyWriter != null) {
				bodyWriter.flush();
			}
			try {
				// Decoded with the same charset the writer encoded with.
				return bodyByteArrayOutputStream.toString(getCharset());
			} catch (UnsupportedEncodingException uee) {
				throw new WebletRtException(uee);
			}
		}
	}

}
