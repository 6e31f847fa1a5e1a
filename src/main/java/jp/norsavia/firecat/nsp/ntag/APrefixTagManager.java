/*
 * Maps tag names to tag class names and builds a new tag instance on each lookup by loading the
 * mapped class through a configured class loader. Subclasses must set the loader and register
 * mappings before getTag is called. Unknown names give null, and reuseTag keeps nothing, so
 * instances are never pooled.
 */
package jp.norsavia.firecat.nsp.ntag;

import jp.norsavia.util.StrAttrContext;
import jp.norsavia.weppli.WebletRtException;
import jp.norsavia.weppli.nsp.ntag.ITag;
import jp.norsavia.weppli.nsp.ntag.ITagManager;

abstract public class APrefixTagManager implements ITagManager {

	ClassLoader childClassLoader = null;

	StrAttrContext tagClassContext = null;

	public APrefixTagManager() {
		tagClassContext = new StrAttrContext();
	}

	protected void configureChildClassLoader(ClassLoader param_childClassLoader) {
		// Only the first loader is kept; any later call leaves it unchanged.
		if (childClassLoader == null) {
			childClassLoader = param_childClassLoader;
		}
	}

	public void setTagMap(String tag_name, String tag_class_name) {
		tagClassContext.setAttr(tag_name, tag_class_name);
	}

	public void removeTag(String tag_name) {
		tagClassContext.removeAttr(tag_name);
	}

	/*
	 * Instantiates the tag class mapped to the given tag name, or returns null
	 * if no mapping exists
	 */
	public ITag getTag(String tag_name) {
		ITag retTag = null;
		try {
			if (tagClassContext.hasAttr(tag_name)) {
				String tag_class_name = tagClassContext.getAttr(tag_name);
				// With initialize set to false, static setup waits until newInstance. A missing
				// class, a class that is not an ITag, or one without a public no-arg constructor
				// ends as a WebletRtException.
				Class clazz = Class.forName(tag_class_name, false, childClassLoader);
				retTag = (ITag) clazz.newInstance();
			}
		} catch (Exception e) {
			throw new WebletRtException(e);
		}
		return retTag;
	}

	public void reuseTag(ITag iTag) {
		// implemented as no-op
	}

}
