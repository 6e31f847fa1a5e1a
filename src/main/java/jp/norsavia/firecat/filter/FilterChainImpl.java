package jp.norsavia.firecat.filter;

import jp.norsavia.util.ObjVector;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletRtException;

/**
 * Runs a fixed list of filters in order, then the end point filter, and keeps its position in
 * filter_ptr, so one instance serves a single pass.
 */
public class FilterChainImpl implements IFilterChain {

	ObjVector   filters                = null;
	IFilter     endPointFilter         = null;
	int         filter_ptr             = 0;
	FilterChainProxy filterChainProxy  = null;

	public FilterChainImpl(IFilter[] filter_arr){
		filters   = new ObjVector(filter_arr); 
		filterChainProxy = new FilterChainProxy(this);
	}

	public FilterChainImpl(){
		filters   = new ObjVector(); 
		filterChainProxy = new FilterChainProxy(this);
	}

	public void setEndPointFilter(IFilter endPointFilter){
		this.endPointFilter = endPointFilter;
	}

	public void add(Object filter){
	    if(filter instanceof IFilter){
	        filters.addObj(filter);
	    }else{
	        throw new IllegalArgumentException();
	    }
	}
	public void add(IFilter filter){
        filters.addObj(filter);
    }

	/**
	 * Stays true one step past the last listed filter, because that step is taken by the end point
	 * filter.
	 */
	public boolean hasMoreFilters(){
		if(filter_ptr <= filters.size()){
			return true;
		}
		return false;
	}

	/**
	 * Do note that if you call IFilterChain.handleFilter directly but not through
	 * IFilterChain passed into you, things like synchronization within 
	 * IFilterChain.handleFilter becomes useless.
	 */
	public void handleFilter(IHttpWebletRequest request, IHttpWebletResponse response){
		// Locking on this serializes calls that come back through the proxy; filter_ptr is never
		// reset, so a second pass continues from the end.
		synchronized(this){
			IFilter currFilter = null;

			if(filter_ptr < filters.size()){
				currFilter = (IFilter)filters.getObjAt(filter_ptr);
				/* Theoretically, it should just throw an exception
				   within the vector itself when something is wrong
				   * Just in case *
				*/
				if(currFilter == null){ 
					throw new WebletRtException("Next Filter missing."); 
				}
			}else{
				// Once the listed filters run out, every further call goes to the end point filter
				// again, since filter_ptr keeps growing.
				currFilter = endPointFilter;
				if(currFilter == null){ 
					throw new WebletRtException("end point Filter missing."); 
				}
			}
			// Advanced before the call so that a filter calling the chain back reaches the next
			// entry and not itself.
			filter_ptr++;
			currFilter.handleFilter(request, response, filterChainProxy);
		}
	}

}
