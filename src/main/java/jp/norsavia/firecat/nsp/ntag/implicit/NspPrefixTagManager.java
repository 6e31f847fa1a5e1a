/*
 * Registers the built-in tag names, both page and template tags and lowercase HTML tags, against
 * their class names. It uses this class's own loader to build them when asked. Classes are only
 * loaded when getTag asks for a name. Each lookup builds a new instance, because reuseTag does
 * nothing here either.
 */
package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ntag.APrefixTagManager;
import jp.norsavia.weppli.nsp.ntag.ITag;

public class NspPrefixTagManager extends APrefixTagManager {

	public NspPrefixTagManager() {

		// The loader has to be set first; the base class keeps only the first loader it is given.
		configureChildClassLoader(this.getClass().getClassLoader());

		// Set implicitly known nsp tags

		setTagMap("FileUploader", "jp.norsavia.firecat.nsp.ntag.implicit.FileUploaderTag");
		setTagMap("Forward", "jp.norsavia.firecat.nsp.ntag.implicit.ForwardTag");
		setTagMap("Include", "jp.norsavia.firecat.nsp.ntag.implicit.IncludeTag");
		setTagMap("PageTemplateBodyContent", "jp.norsavia.firecat.nsp.ntag.implicit.PageTemplateBodyContentTag");
		setTagMap("PageTemplateExtraHead", "jp.norsavia.firecat.nsp.ntag.implicit.PageTemplateExtraHeadTag");
		setTagMap("PageTemplateExtraHeadContent", "jp.norsavia.firecat.nsp.ntag.implicit.PageTemplateExtraHeadContentTag");
		setTagMap("PageTemplate", "jp.norsavia.firecat.nsp.ntag.implicit.PageTemplateTag");
		setTagMap("SayHello", "jp.norsavia.firecat.nsp.ntag.implicit.SayHelloTag");

		// HTML-related tags

		setTagMap("a", "jp.norsavia.firecat.nsp.ntag.implicit.html.AnchorTag");
		setTagMap("img", "jp.norsavia.firecat.nsp.ntag.implicit.html.ImageTag");
		setTagMap("url", "jp.norsavia.firecat.nsp.ntag.implicit.html.UrlTag");

	}

	public void reuseTag(ITag iTag) {
		// implemented as no-op
	}
}
