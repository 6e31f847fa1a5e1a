package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;

/*
 * Place this tag within the <PageTemplate> template and 
 * it will render html content from <PageTemplateExtraHead> if it exists, 
 * otherwise it will evaluate its inner body. In the other words,
 * this tag will hide (ignore) the actual nsp page code inside if the
 * html content exists from <PageTemplateExtraHead>
 */
public class PageTemplateExtraHeadContentTag extends ANspTag {

	String content_html_str = null;

	public int handleStartTag() {

		// The field is remembered so handleAfterBodyEval can tell whether head content was already
		// printed.
		content_html_str = (String) tagContext.getRequest().getAttr("Motor.page_template_extra_head_content_html_str");
		if (content_html_str != null) {
			getParentBodyBuffer().println(content_html_str);
		}

		return 1;
	}

	public int handleAfterBodyEval() {

		// If html content doesn't exist, render this tag's inner body
		if (content_html_str == null) {
			// The inner body is printed only when PageTemplateExtraHead supplied nothing for this
			// request.
			String body_str = bodyBuffer.getBufferAsStr();
			if (isSpecified(body_str)) {
				getParentBodyBuffer().println(body_str);
			}
		}

		return 1;
	}
}
