/*
 * Forwards initConfig, handleFilter and destroy to the wrapped filter with the same arguments, so
 * a holder of the proxy can drive the filter's whole lifecycle without a reference to the wrapped
 * object.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

public class FilterProxy implements IFilter {

	private IFilter wrappedFilter = null;
	
	public FilterProxy(IFilter wrappedFilter){
		this.wrappedFilter = wrappedFilter;
	}
	
	public void initConfig(IFilterConfig iFilterConfig) {
		wrappedFilter.initConfig(iFilterConfig);
	}

	public void handleFilter(IHttpWebletRequest iHttpWebletRequest,
                             IHttpWebletResponse iHttpWebletResponse,
                             IFilterChain iFilterChain) {
		// The chain is passed through unchanged, so the wrapped filter continues the same chain
		// the proxy received.
		wrappedFilter.handleFilter(iHttpWebletRequest,
                iHttpWebletResponse,
                iFilterChain);
	}

	public void destroy() {
		wrappedFilter.destroy();
	}
	
}
