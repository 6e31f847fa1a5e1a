package jp.norsavia.firecat;

import jp.norsavia.weppli.AWeblet;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

/** Test weblet (loaded from the server's class path): opens a session, answers with the URI and URL it was asked for and the client address and logs the URI with the User-Agent to the event log. */
public class HitWeblet extends AWeblet
{
	public void handleRequest(IHttpWebletRequest request, IHttpWebletResponse response)
	{
		request.getSessionContext(true).getSessionId();
		getWebletConfig().getWeppliContext().log("HitWeblet " + request.getRequestUriPath() + " " + request.getHeader("User-Agent"));
		response.setContentType("text/plain");
		response.getBodyWriter().write("hit " + request.getRequestUriPath() + " secure=" + request.isSecureConn() + " url=" + request.getRequestUrlPath() + " from=" + request.getRemoteAddr());
	}
}
