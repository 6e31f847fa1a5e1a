/*
 * Presents an ILoadingInfo as an IWebletConfig. The weblet name is the loading info's
 * getIdt_Name(), init attributes are read live from the loading info on each call, and the context
 * is the one given at construction.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.weppli.IWebletConfig;
import jp.norsavia.weppli.IWeppliContext;

public class LoadingInfoWebletConfigAdapter implements IWebletConfig {
	
	private ILoadingInfo iLoadingInfo = null;
	private IWeppliContext wrappingContext = null;

	public LoadingInfoWebletConfigAdapter(ILoadingInfo iLoadingInfo, IWeppliContext wrappingContext) {
		this.iLoadingInfo = iLoadingInfo;
		this.wrappingContext = wrappingContext;
	}

	public String getWebletName() {
		return iLoadingInfo.getIdt_Name();
	}

	public String getInitAttr(String name) {
		return iLoadingInfo.getAttr(name);
	}

	public String[] getInitAttrNames() {
		return iLoadingInfo.getAttrNames();
	}

	public IWeppliContext getWeppliContext() {
		return wrappingContext;
	}
}
