/*
 * Handles a multipart file upload as a page tag, then redirects to a success or error URL given in
 * the tag attributes. A file is written only if its extension passes the nsp, reject, accept,
 * unknown-file and image rules, in that order. handleStartTag sets the pageContext field that the
 * redirect helpers later read, so they must not run before it.
 */
package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.firecat.util.multipartrequest.RequestFileProcessor;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrVector;
import jp.norsavia.weppli.nsp.IPageContext;

/**
 * Uploads files to specified directory
 * 
 */

public class FileUploaderTag extends ANspTag {

	IPageContext pageContext = null;

	@Override
	public int handleStartTag() {
		pageContext = tagContext.getPageContext();
		RequestFileProcessor requestFileProcessor = new RequestFileProcessor(pageContext);

		// Every attribute defaults to an empty string, so an unset target URL still yields a
		// relative redirect such as "?file_uploaded=false".
		String upload_input_name = getTagAttr("upload_input_name", "");

		String file_gen_path = getTagAttr("file_gen_path", "");
		String process_success_target_url = getTagAttr("process_success_target_url", "");
		String process_error_target_url = getTagAttr("process_error_target_url", "");

		String accepted_exts = getTagAttr("accepted_exts", "");
		String rejected_exts = getTagAttr("rejected_exts", "");

		// The boolean flags are tested with a case-sensitive startsWith("t"), so "true" enables
		// them and "True" does not.
		String allow_images = getTagAttr("allow_images", "true");
		String allow_unknown_files = getTagAttr("allow_unknown_files", "false");
		String allow_nsp_files = getTagAttr("allow_nsp_files", "false");
		String allow_file_with_no_ext = getTagAttr("allow_file_with_no_ext", "false");

		String upload_submit_btn_name = getTagAttr("upload_submit_btn_name", "");

		// When a submit button name is given but the request lacks its value, the tag returns
		// before any upload or redirect.
		if (isSpecified(upload_submit_btn_name)) {
			String upload_submit_btn_value = requestFileProcessor.getVerifiedMultipartRequestParamValue(upload_submit_btn_name);
			if (!isSpecified(upload_submit_btn_value)) {
				return 1;
			}
		}

		String content_type = pageContext.getRequest().getContentType();
		boolean fg_upload_success = false;
		String base_filename = null;
		String uploaded_filename = null;
		// The prefix check is case-insensitive, so "Multipart/Form-Data; boundary=..." still
		// counts as an upload.
		if (isSpecified(content_type) && (content_type.toLowerCase().startsWith("multipart/form-data"))) {

			base_filename = requestFileProcessor.getBaseFilename(upload_input_name);
			uploaded_filename = base_filename;
			if (isSpecified(base_filename)) {

				String base_filename_ext = "";
				int ext_dot_index = 0;
				boolean fg_allow_write = false;
				// The last dot sets the extension: "photo.JPG" gives "jpg", and "a.tar.gz" gives
				// "gz".
				ext_dot_index = base_filename.lastIndexOf('.');

				// If the filename has an ext
				if (ext_dot_index != -1) {

					// Extract ext from the filename and put it in lowercase
					base_filename_ext = base_filename.substring(ext_dot_index + 1).toLowerCase();
					StrVector acceptedVec = null;
					StrVector rejectedVec = null;

					if (isSpecified(rejected_exts)) {
						rejectedVec = new StrVector(GenUtils.parseCommaDelimitedToStrArray(rejected_exts), this);
					}
					if (isSpecified(accepted_exts)) {
						acceptedVec = new StrVector(GenUtils.parseCommaDelimitedToStrArray(accepted_exts), this);
					}

					// Disallow nsp file write-up
					if (base_filename_ext.equals("nsp")) {
						// An nsp file bypasses the accept and reject lists; it is written only
						// when allow_nsp_files is set.
						if (allow_nsp_files.startsWith("t")) {
							// Allow override rejection of nsp
							fg_allow_write = true;
						}
					}
					// Not an nsp file - checking allowance against other
					// filenames
					else {

						// Check against rejected filename exts (if not null)
						if ((rejectedVec != null) && (rejectedVec.indexOf(base_filename_ext) != -1)) {
							// do nothing - will be denied
						}
						// Check against accepted filename exts (if not null)
						else if ((acceptedVec != null) && (acceptedVec.indexOf(base_filename_ext) != -1)) {
							// A rejected extension wins even if the accept list also names it,
							// because the reject check runs first.
							fg_allow_write = true;
						}
						// Check against other indicators
						else {

							// Allow all files other than nsp
							if (allow_unknown_files.startsWith("t")) {
								fg_allow_write = true;
							}
							// Allow images only other than nsp
							else if (allow_images.startsWith("t") && requestFileProcessor.checkImg(upload_input_name)) {
								// The image check runs only when no list matched and unknown files
								// are not allowed.
								fg_allow_write = true;
							}
						}
					}

				}
				// Allow file with no ext
				else {

					if (allow_file_with_no_ext.startsWith("t")) {
						fg_allow_write = true;
					}
				}

				if (fg_allow_write) {
					// A blank returned name counts as a failed upload and sends the error
					// redirect.
					String filename = requestFileProcessor.writeFileToDir(upload_input_name, base_filename, file_gen_path);
					if (isSpecified(filename)) {
						fg_upload_success = true;
					}
				}
			}
		}

		if (fg_upload_success) {
			String temp_target_url = process_success_target_url;
			// Appends with "&" if a query already exists: "done.nsp?x=1" becomes
			// "done.nsp?x=1&file_uploaded=true&uploaded_filename=a.png". The name sent is the
			// uploaded base name, not the name writeFileToDir returned.
			if (temp_target_url.indexOf('?') != -1) {
				temp_target_url += ("&file_uploaded=true" + "&uploaded_filename=" + pageContext.getResponse().encodeFormUrl(uploaded_filename));
			} else {
				temp_target_url += ("?file_uploaded=true" + "&uploaded_filename=" + pageContext.getResponse().encodeFormUrl(uploaded_filename));
			}
			encodeAndRedirectLocal(temp_target_url);
		} else {
			String temp_target_url = process_error_target_url;
			if (temp_target_url.indexOf('?') != -1) {
				temp_target_url += ("&file_uploaded=false");
			} else {
				temp_target_url += ("?file_uploaded=false");
			}
			encodeAndRedirectLocal(temp_target_url);
		}

		return 1;
	}

	public void encodeAndRedirectLocal(String redirect_url) {
		// Absolute http, https or ftp URLs redirect to the security error page instead; the prefix
		// test is case-sensitive.
		if (redirect_url.startsWith("http://") || redirect_url.startsWith("https://") || redirect_url.startsWith("ftp://")) {
			pageContext.getResponse().sendRedirect("/security_error.nsp");
		} else {
			pageContext.getResponse().sendRedirect(rewriteURL(redirect_url));
		}
	}

	public String rewriteURL(String url_str) {
		// Adds session details so a relative redirect keeps the current session.
		return pageContext.getResponse().appendSessionInfo(url_str);
	}

}
