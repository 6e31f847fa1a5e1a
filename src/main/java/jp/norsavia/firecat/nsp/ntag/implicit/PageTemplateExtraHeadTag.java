package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;

/*
 * Place this tag within the nsp page to be put in page template and it will be 
 * supplied to the <PageTemplateExtraHeadContent> tag of the <PageTemplate>
 */
public class PageTemplateExtraHeadTag extends ANspTag {

	public int handleAfterBodyEval() {
		// The body is stored on the request instead of printed, so the template included later can
		// render it in its head section.
		tagContext.getRequest().setAttr("Motor.page_template_extra_head_content_html_str", bodyBuffer.getBufferAsStr());
		return 1;
	}

}
