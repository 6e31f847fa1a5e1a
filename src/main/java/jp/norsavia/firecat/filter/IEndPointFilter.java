/*
 * Declares a filter that also serves a request and response pair directly and gives a boolean
 * answer for a parsed request URI.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

public interface IEndPointFilter extends IFilter {

	public void service(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);
	public boolean processRequestUri(WebUri webUri);
}
