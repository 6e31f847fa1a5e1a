/*
 * Extends the public dispatcher contract with internal hooks. A filter chain and an end-point
 * filter can be attached to a dispatcher, and invoke runs the dispatch with request and response
 * objects supplied by the caller.
 */
package jp.norsavia.firecat.dispatcher;

import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IRequestDispatcher;

public interface IInternalRequestDispatcher extends IRequestDispatcher {
	public void setAttachedFilterChain(IFilterChain filterChain);

	public void setAttachedEndPointFilter(IEndPointFilter endPointFilter);

	public void invoke(IHttpWebletRequest wrappedRequestContext, IHttpWebletResponse wrappedResponseContext);
}
