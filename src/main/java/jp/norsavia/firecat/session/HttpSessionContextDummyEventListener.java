/*
 * Listener for session context creation and destruction events in which both callbacks ignore the
 * event.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.firecat.listener.HttpSessionContextEvent;
import jp.norsavia.firecat.listener.IHttpSessionContextEventListener;

public class HttpSessionContextDummyEventListener implements IHttpSessionContextEventListener {

	public HttpSessionContextDummyEventListener() {
	}

	@Override
	public void sessionContextCreated(HttpSessionContextEvent evt) {
	}

	@Override
	public void sessionContextDestroyed(HttpSessionContextEvent evt) {
	}
}
