package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.weppli.HaltRequestRtException;

/**
 * Place this tag within the nsp page to hand the request on to the nsp page, weblet
 * or static file named by its target_url attribute (as for IncludeTag). What the page
 * wrote before the tag is dropped, and the page stops at the tag.
 * 
 */

public class ForwardTag extends IncludeTag {

	public int handleStartTag() {
		getTargetRequestDispatcher().forward(request, response);
		// The exception ends the page at this tag; the method never returns normally.
		throw new HaltRequestRtException("Forwarded: " + tagAttrContext.getAttr("target_url"));
	}

}
