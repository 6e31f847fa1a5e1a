package jp.norsavia.firecat.filter;

import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

/**
 * Handed to filters in place of the chain itself, so they reach only handleFilter and not add or
 * setEndPointFilter.
 */
public class FilterChainProxy implements IFilterChain {

    IFilterChain wrappedFilterChain = null;

	public FilterChainProxy(IFilterChain wrappedFilterChain){
	    this.wrappedFilterChain = wrappedFilterChain;
	}

	/**
	 * Do note that if you call IFilterChain.handleFilter directly but not through
	 * IFilterChain passed into you, things like synchronization within 
	 * IFilterChain.handleFilter becomes useless.
	 */
	public void handleFilter(IHttpWebletRequest request, IHttpWebletResponse response){
        wrappedFilterChain.handleFilter(request, response);
    }

}
