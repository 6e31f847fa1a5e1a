/*
 * A test weblet that runs inside the server and writes what it sees of its request as key=value
 * lines, which the tests read back. The op parameter picks a path. forward and include hand the
 * request to the target named by to. Ops starting with sess change and report session state.
 * Anything else dumps config, paths, parameters, headers, cookies and the attributes left by
 * filters and dispatchers. Binding events go into a static buffer shared across requests and
 * sessions, so a later request can report events from earlier ones.
 */
package jp.norsavia.firecat.webapp;

import jp.norsavia.firecat.listener.HttpSessionContextAttrEvent;
import jp.norsavia.firecat.listener.IHttpSessionContextObjectBindingEventListener;
import jp.norsavia.firecat.weppli.WeppliHttpSessionContextImpl;
import jp.norsavia.weppli.AWeblet;
import jp.norsavia.weppli.AWebletOutputStream;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebCookie;

/** Test weblet (runs in the server JVM): prints what a weblet sees of its request; op= picks an action. */
public class ProbeWeblet extends AWeblet
{
	/** Binding events of Binder values, across requests. */
	static final StringBuffer events = new StringBuffer();

	/**
	 * Stored as a session value; each event appends "bound:tag;" or "unbound:tag;" to the shared
	 * buffer, so the buffer keeps the order of the calls.
	 */
	public static class Binder implements IHttpSessionContextObjectBindingEventListener
	{
		final String tag;
		Binder(String tag) { this.tag = tag; }
		public void sessionContextValueBound(HttpSessionContextAttrEvent e) { events.append("bound:" + tag + ";"); }
		public void sessionContextValueUnbound(HttpSessionContextAttrEvent e) { events.append("unbound:" + tag + ";"); }
	}

	/** Everything goes through the body stream, so that a forward or include may reach a static file. */
	static class Out
	{
		final AWebletOutputStream stream;
		Out(AWebletOutputStream stream) { this.stream = stream; }
		/**
		 * Uses the platform default charset; each call ends in a newline, which is what the tests
		 * split lines on.
		 */
		void println(String s) { stream.write((s + "\n").getBytes()); }
	}

	@Override
	public void handleRequest(IHttpWebletRequest req, IHttpWebletResponse res)
	{
		// op is null without the parameter, and a null op falls through to the full dump.
		String op = req.getReqParam("op");
		// A dispatched target gets the same request, with op=forward or op=include still present,
		// so the via attribute is what stops it from dispatching again; it dumps instead.
		if (("forward".equals(op) || "include".equals(op)) && req.getAttr("via") == null)
		{
			// The target prints this name as via=, which shows who dispatched.
			req.setAttr("via", getWebletConfig().getWebletName());
			// the stream, not the writer, so that a static file can be dispatched to as well
			AWebletOutputStream out = res.getBodyOutputStream();
			if ("forward".equals(op))
			{
				// Written before the forward; the test expects it to be absent, so a forward
				// discards body bytes already written.
				out.write("dropped-by-forward|".getBytes());
				req.getRequestDispatcher(req.getReqParam("to")).forward(req, res);
				return;
			}
			// With include, the target's output lands between these two writes, giving
			// "before|...|after".
			out.write("before|".getBytes());
			req.getRequestDispatcher(req.getReqParam("to")).include(req, res);
			out.write("|after".getBytes());
			return;
		}
		Out out = new Out(res.getBodyOutputStream());
		// Any op starting with "sess" creates a session if there is none, including sess_get,
		// which changes nothing.
		if (op != null && op.startsWith("sess"))
		{
			IHttpSessionContext s = req.getSessionContext(true);
			String v = req.getReqParam("v");
			if (op.equals("sess_set")) s.setAttr("k", v);
			// Putting a new Binder under "b" replaces the old one, and the test expects the old
			// value's unbound event.
			if (op.equals("sess_bind")) s.setAttr("b", new Binder(v));
			if (op.equals("sess_unbind")) s.removeAttr("b");
			// Cast to the implementation class for setMaxInactiveInterval; the test waits 1.5 s
			// after this before expecting a new session.
			if (op.equals("sess_expire")) ((WeppliHttpSessionContextImpl) s).setMaxInactiveInterval(1);
			out.println("id=" + s.getSessionId());
			out.println("k=" + s.getAttr("k"));
			out.println("events=" + events);
			// When the session id did not come in a cookie, the link gets ";NSESSIONID=id" before
			// the query, as the session test checks.
			out.println("link=" + res.appendSessionInfo("probe?op=sess_get"));
			return;
		}
		out.println("name=" + getWebletConfig().getWebletName());
		out.println("greeting=" + getWebletConfig().getInitAttr("greeting"));
		out.println("init_names=" + String.join(",", getWebletConfig().getInitAttrNames()));
		out.println("req_weblet_name=" + req.getWebletName());
		out.println("context_path=" + req.getWeppliContextPath());
		out.println("full_path=" + req.getWebletFullPath());
		out.println("dir=" + req.getWebletDirPathRelativeToWeppliContext());
		out.println("path_info=" + req.getPathInfo());
		String[] p = req.getAllReqParamValuesForName("p");
		// An absent parameter prints "p=null"; repeated values are joined with commas in request
		// order.
		out.println("p=" + (p == null ? null : String.join(",", p)));
		out.println("method=" + req.getReqMethod());
		out.println("x_probe=" + req.getHeader("X-Probe"));
		StringBuilder cookies = new StringBuilder();
		WebCookie[] arr = req.getWebCookies();
		// Each cookie prints as name=value; and the null check allows a request without cookies.
		for (int i = 0; arr != null && i < arr.length; i++) cookies.append(arr[i].getName()).append('=').append(arr[i].getValue()).append(';');
		out.println("cookies=" + cookies);
		out.println("trail=" + req.getAttr("trail"));
		out.println("via=" + req.getAttr("via"));
		// The cookie and header are set after body bytes were written, and the tests still receive
		// both.
		WebCookie c = new WebCookie();
		c.setName("probe_seen");
		c.setValue("yes");
		res.addWebCookie(c);
		res.setHeader("X-Probe-Reply", "ok");
	}
}
