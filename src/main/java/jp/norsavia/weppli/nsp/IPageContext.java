package jp.norsavia.weppli.nsp;

import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;

/**
 * Per-request context of an NSP page, handed to its tags.
 */
public interface IPageContext
{
	/**
	 * Request and response of the one request this context belongs to; tags reach them through
	 * here.
	 */
	public IHttpWebletRequest getRequest();

	public IHttpWebletResponse getResponse();

	public IWeppliContext getWeppliContext();

	public String getWeppliContextPath();
}
