/*
 * Forwards each IFilterConfig call unchanged to the wrapped config, so callers get its data
 * without holding the wrapped object; a null wrapped config makes every call throw
 * NullPointerException.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.weppli.IFilterConfig;

public class FilterConfigProxy implements IFilterConfig {

	private IFilterConfig wrappedFilterConfig = null;

	public FilterConfigProxy(IFilterConfig wrappedFilterConfig){
		this.wrappedFilterConfig = wrappedFilterConfig;
	}
	
	public String getFilterName() {
		return wrappedFilterConfig.getFilterName();
	}

	public String getInitAttr(String name) {
		return wrappedFilterConfig.getInitAttr(name);
	}

	public String[] getInitAttrNames() {
		return wrappedFilterConfig.getInitAttrNames();
	}

	public Object getContext() {
		return wrappedFilterConfig.getContext();
	}
	
}
