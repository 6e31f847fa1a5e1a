/*
 * Forwards every IHttpSessionContext call unchanged to the wrapped context given to the
 * constructor and adds no state or checks of its own. If the wrapped context is null, every call
 * throws NullPointerException.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.weppli.IHttpSessionContext;

public class HttpSessionContextProxy implements IHttpSessionContext {

	/**
	 * Set once by the constructor and never replaced, so the proxy always speaks for the same
	 * context.
	 */
	private IHttpSessionContext wrappedHttpSessionContext=null;
	public HttpSessionContextProxy(IHttpSessionContext wrappedHttpSessionContext) {
		this.wrappedHttpSessionContext=wrappedHttpSessionContext;
	}
	@Override
	public Object getAttr(String name) {
		return wrappedHttpSessionContext.getAttr(name);
	}

	@Override
	public String[] getAttrNames() {
		return wrappedHttpSessionContext.getAttrNames();
	}

	@Override
	public long getCreationTime() {
		return wrappedHttpSessionContext.getCreationTime();
	}

	@Override
	public String getSessionId() {
		return wrappedHttpSessionContext.getSessionId();
	}

	@Override
	public long getLastAccessedTime() {
		return wrappedHttpSessionContext.getLastAccessedTime();
	}

	@Override
	public long getMaxInactiveInterval() {
		return wrappedHttpSessionContext.getMaxInactiveInterval();
	}

	@Override
	public Object getContext() {
		return wrappedHttpSessionContext.getContext();
	}

	@Override
	public void invalidate() {
		wrappedHttpSessionContext.invalidate();
	}

	@Override
	public boolean isNew() {
		return wrappedHttpSessionContext.isNew();
	}

	@Override
	public void removeAttr(String key) {
		wrappedHttpSessionContext.removeAttr(key);
	}

	@Override
	public void setAttr(String key, Object obj) {
		wrappedHttpSessionContext.setAttr(key, obj);
	}

	/**
	 * Locking is delegated as well, so lock and unlock pair on the wrapped context rather than on
	 * the proxy.
	 */
	@Override
	public void lock() {
		wrappedHttpSessionContext.lock();
	}

	@Override
	public void unlock() {
		wrappedHttpSessionContext.unlock();
	}

}
