package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.util.GenUtils;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

/**
 * Place this tag within the nsp page to be put in page template and it 
 * will direct the page template loader to load specified template within
 * its template_url attribute.
 * 
 * When no template_url is provided, template_page_default.nsp is loaded.
 * 
 */

public class PageTemplateTag extends ANspTag {

	String template_url_def = "template_page_default.nsp";

	@Override
	public int handleAfterBodyEval() {
		// The page body is stashed on the request before handleEndTag includes the template, which
		// reads it back through PageTemplateBodyContent.
		tagContext.getRequest().setAttr("Motor.page_template_body_content_html_str", bodyBuffer.getBufferAsStr());
		return 1;
	}

	public int handleEndTag() {

		String template_url = tagAttrContext.getAttr("template_url");
		if (!isSpecified(template_url)) {
			template_url = template_url_def;
		}

		// "~/" stands for the weppli: "~/t.nsp" is dispatched as "/t.nsp", which the dispatcher takes
		// from the weppli's context path, while its folders are counted in the path from the server
		// root ("/app/t.nsp" on a weppli at "/app/").
		String request_uri_path = request.getRequestUriPath();
		String template_server_path = template_url.startsWith("/") ? template_url
				: new WebUri(request_uri_path.substring(0, request_uri_path.lastIndexOf('/') + 1) + template_url).getNormalized_uri();
		if (template_url.startsWith("~/")) {
			template_url = template_url.substring(1);
			template_server_path = (pageContext.getWeppliContextPath() + template_url).replace("//", "/");
		}

		// Populate template dir order diff to request

		int template_uri_dir_order = GenUtils.countOccurrenceOf(template_server_path, "/");
		int template_request_uri_dir_order = GenUtils.countOccurrenceOf(request.getRequestUriPath(), "/");
		int template_dir_order_diff = template_request_uri_dir_order - template_uri_dir_order;
		request.setAttr("Motor.template_dir_order_diff", "" + template_dir_order_diff);

		// Find a local template page and include it
		tagContext.getWeppliContext();
		// A template the dispatcher cannot find raises TagRtException rather than rendering
		// nothing.
		IRequestDispatcher requestDispatcher = tagContext.getRequest().getRequestDispatcher(template_url);
		if (requestDispatcher != null) {
			requestDispatcher.include(tagContext.getRequest(), tagContext.getResponse());
		} else {
			throw new TagRtException("Page template not found: " + template_url);
		}

		return 1;
	}

}
