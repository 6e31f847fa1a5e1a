package jp.norsavia.weppli.nsp.ntag;

import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;
import jp.norsavia.weppli.nsp.IPageContext;

/**
 * What a tag sees of the request it runs in.
 */
public interface ITagContext
{
	public IHttpWebletRequest getRequest();

	public IHttpWebletResponse getResponse();

	/**
	 * The page context of the same request, for what this interface does not give, such as the
	 * weppli context path.
	 */
	public IPageContext getPageContext();

	public IWeppliContext getWeppliContext();
}
