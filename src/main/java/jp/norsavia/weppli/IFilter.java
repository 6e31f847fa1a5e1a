package jp.norsavia.weppli;

/**
 * A filter class which implements this interface can filter
 * a model 1 architecture web application.
 */
public interface IFilter {
	/**
	 * Called with the config parameters of this Filter.
	 *
	 * @param iFilterConfig A FilterConfig object which gathers this Filter's config parameter
	 *                      into one place for easy access.
	 */
	public void initConfig(IFilterConfig iFilterConfig);

	/**
	 * Called when this Filter is taken out of service.
	 *
	 * @see jp.norsavia.weppli.IWeblet
	 */
	public void destroy();

	/**
	 * Filters the web application.
	 *
	 * @param iHttpWebletRequest  A weppli agnostic wrapper for HttpServletRequest.
	 * @param iHttpWebletResponse A weppli agnostic wrapper for HttpServletResponse.
	 * @param iFilterChain        the chain to be executed.
	 */
	public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse, IFilterChain iFilterChain);
}
