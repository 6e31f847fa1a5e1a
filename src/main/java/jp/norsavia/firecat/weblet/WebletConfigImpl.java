/*
 * Holds a weblet's name, context and init attributes, and keeps those attributes current by acting
 * as an IStrAttrActionListener. attrChanged stores or overwrites a key, attrRemoved drops it, and
 * getInitAttr and getInitAttrNames read the resulting StrAttrContext.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.weppli.IWebletConfig;
import jp.norsavia.weppli.IWeppliContext;

public class WebletConfigImpl implements IWebletConfig, IStrAttrActionListener {
	
	private StrAttrContext initStrAttrContext = null;
	private String weblet_name = "";
	private IWeppliContext wrappedContext = null;

	public WebletConfigImpl(String weblet_name, IWeppliContext wrappedContext) {
		this.weblet_name = weblet_name;
		this.wrappedContext = wrappedContext;
		// Starts empty, so until an attrChanged call arrives every init attribute lookup goes to
		// an empty context.
		initStrAttrContext = new StrAttrContext();
	}

	public String getWebletName() {
		return weblet_name;
	}

	public String getInitAttr(String name) {
		return initStrAttrContext.getAttr(name);
	}

	public String[] getInitAttrNames() {
		return initStrAttrContext.getAttrKeys();
	}

	public IWeppliContext getWeppliContext() {
		return wrappedContext;
	}

	public void attrChanged(String key, String value) {
		initStrAttrContext.setAttr(key, value);
		
	}

	public void attrRemoved(String key) {
		initStrAttrContext.removeAttr(key);
	}
}
