package jp.norsavia.firecat;

import jp.norsavia.weppli.AWeblet;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

/** Test weblet (loaded from the server's class path): answers with the URI it was asked for and logs it with the User-Agent to the event log. */
public class HitWeblet extends AWeblet
{
	public void handleRequest(IHttpWebletRequest request, IHttpWebletResponse response)
	{
		getWebletConfig().getWeppliContext().log("HitWeblet " + request.getRequestUriPath() + " " + request.getHeader("User-Agent"));
		response.setContentType("text/plain");
		response.getBodyWriter().write("hit " + request.getRequestUriPath() + " secure=" + request.isSecureConn());
	}
}
