/*
 * Presents a loading descriptor as a filter config. The filter name is the descriptor's
 * identifying name, init attributes are read from the descriptor's attributes on each call, and
 * the context is the object given at construction.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.weppli.IFilterConfig;

public class LoadingInfoFilterConfigAdapter implements IFilterConfig {

	private ILoadingInfo iLoadingInfo   = null;
	private Object       wrappingContext = null;
	
	public LoadingInfoFilterConfigAdapter(ILoadingInfo iLoadingInfo, Object wrappingContext){
		this.iLoadingInfo = iLoadingInfo;
		this.wrappingContext = wrappingContext;
	}
	
	public String getFilterName() {
		return iLoadingInfo.getIdt_Name();
	}

	public String getInitAttr(String name) {
		return iLoadingInfo.getAttr(name);
	}

	public String[] getInitAttrNames() {
		return iLoadingInfo.getAttrNames();
	}

	public Object getContext() {
		return wrappingContext;
	}
	
}
