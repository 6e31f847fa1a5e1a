package jp.norsavia.firecat.webapp;

import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

/** Test filter: adds its name to the request attribute "trail" and passes the request on. */
public class TrailFilter implements IFilter
{
	private String name;

	public void initConfig(IFilterConfig config) { name = config.getFilterName(); }

	public void destroy() { }

	public void handleFilter(IHttpWebletRequest req, IHttpWebletResponse res, IFilterChain chain)
	{
		Object trail = req.getAttr("trail");
		// The first filter sets "trail" to its own name and each later one appends ">name", as in
		// "weppli_f>host_f".
		req.setAttr("trail", (trail == null ? "" : trail + ">") + name);
		chain.handleFilter(req, res);
	}
}
