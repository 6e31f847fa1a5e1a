/*
 * Holds a filter's name, an opaque context object and a string attribute store for init
 * attributes. The store is filled only through the listener callbacks attrChanged and attrRemoved,
 * so the getters see only attributes those callbacks have delivered.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.weppli.IFilterConfig;

public class FilterConfigImpl implements IFilterConfig
                                        , IStrAttrActionListener {

	private StrAttrContext initStrAttrContext = null;
	/**
	 * The empty default is always overwritten by the constructor argument, which may itself be
	 * null.
	 */
	private String filter_name = "";
	private Object wrappingContext = null;
	
	public FilterConfigImpl(String filter_name, Object wrappingContext){
		this.filter_name = filter_name;
		this.wrappingContext = wrappingContext;
		initStrAttrContext = new StrAttrContext();
	}
	
	public String getFilterName() {
		return filter_name;
	}

	public String getInitAttr(String name) {
		return initStrAttrContext.getAttr(name);
	}

	public String[] getInitAttrNames() {
		return initStrAttrContext.getAttrKeys();
	}

	public Object getContext() {
		return wrappingContext;
	}
	
	public void attrChanged(String key, String value) {
		initStrAttrContext.setAttr(key, value);
	}

	public void attrRemoved(String key) {
		initStrAttrContext.removeAttr(key);
	}
	
}
