/*
 * Wraps another IWebletConfig and forwards its four calls unchanged. A subclass can replace one
 * answer, such as an init attribute, while the rest still come from the wrapped config.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.weppli.IWebletConfig;
import jp.norsavia.weppli.IWeppliContext;

public class WebletConfigProxy implements IWebletConfig {

	private IWebletConfig wrappedWebletConfig = null;
	
	public WebletConfigProxy(IWebletConfig wrappedWebletConfig) {
		this.wrappedWebletConfig = wrappedWebletConfig;
	}

	public String getWebletName() {
		return this.wrappedWebletConfig.getWebletName();
	}
	public String getInitAttr(String name) {
		return this.wrappedWebletConfig.getInitAttr(name);
	}
	public String[] getInitAttrNames() {
		return this.wrappedWebletConfig.getInitAttrNames();
	}
	public IWeppliContext getWeppliContext() {
		return this.wrappedWebletConfig.getWeppliContext();
	}

}
