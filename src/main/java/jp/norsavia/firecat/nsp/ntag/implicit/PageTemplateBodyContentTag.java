/*
 * Writes the page body HTML saved in the request by PageTemplateTag into the parent buffer, or a
 * placeholder when none was saved.
 */
package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;

public class PageTemplateBodyContentTag extends ANspTag {

	String body_content_html_default = "<center>HTML goes here.</center>";

	public int handleStartTag() {

		String temp_str = (String) tagContext.getRequest().getAttr("Motor.page_template_body_content_html_str");
		if (temp_str != null) {
			getParentBodyBuffer().println(temp_str);
		} else {
			getParentBodyBuffer().println(body_content_html_default);
		}

		return 1;
	}

}
