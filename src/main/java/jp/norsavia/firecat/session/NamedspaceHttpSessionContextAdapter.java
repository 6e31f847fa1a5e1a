/*
 * Presents one NamespacedHttpSessionContext as an IHttpSessionContext scoped to a context path.
 * Attribute reads and writes go to a namespace derived from that path. The id, timing values, new
 * flag and invalidate pass straight through to the shared session. Several adapters with different
 * paths can therefore share one session without their attribute names colliding. getContext
 * returns null, and lock, unlock and logout do nothing.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.weppli.IHttpSessionContext;

public class NamedspaceHttpSessionContextAdapter implements IHttpSessionContext {

	String context_namespace="";
	String context_path=null;
	NamespacedHttpSessionContext namespacedHttpSessionContext=null;
	
	public NamedspaceHttpSessionContextAdapter(NamespacedHttpSessionContext namespacedHttpSessionContext,String context_path) {
		if (context_path==null)
			throw new IllegalArgumentException();
		this.namespacedHttpSessionContext=namespacedHttpSessionContext;
		this.context_path=context_path;
		// Example: the context path "/app" becomes "/app/" and then ".app.".
		this.context_namespace=this.context_path+"/";
		this.context_namespace=this.context_namespace.replace('/', '.');
	}
	
	public String getContext_path() {
		return this.context_path;
	}
	public void setContext_path(String context_path) {
		this.context_path=context_path;
		// Recomputes the namespace the same way the constructor does, so attributes stored under
		// the old path can no longer be seen through this adapter.
		this.context_namespace=this.context_path+"/";
		this.context_namespace=this.context_namespace.replace('/', '.');
	}

	public String getContext_namespace() {
		return this.context_namespace;
	}

	//implemented as interface
	@Override
	public Object getAttr(String name) {
		return namespacedHttpSessionContext.getAttribute(context_namespace, name);
	}

	@Override
	public String[] getAttrNames() {
		return namespacedHttpSessionContext.getAttributeNames(context_namespace);
	}

	@Override
	public long getCreationTime() {
		return namespacedHttpSessionContext.getCreationTime();
	}

	@Override
	public String getSessionId() {
		return namespacedHttpSessionContext.getSession_id();
	}

	@Override
	public long getLastAccessedTime() {
		return namespacedHttpSessionContext.getLastAccessedTime();
	}

	@Override
	public long getMaxInactiveInterval() {
		return namespacedHttpSessionContext.getMaxInactiveInterval();
	}

	@Override
	public Object getContext() {
		return null;
	}

	@Override
	public void invalidate() {
		namespacedHttpSessionContext.invalidate();
	}

	@Override
	public boolean isNew() {
		return namespacedHttpSessionContext.isNew();
	}

	public void logout() {
	}

	@Override
	public void removeAttr(String name) {
		namespacedHttpSessionContext.removeAttribute(context_namespace, name);
	}

	@Override
	public void setAttr(String name, Object value) {
		namespacedHttpSessionContext.setAttribute(context_namespace, name, value);
	}

	@Override
	public void lock() {
	}
	@Override
	public void unlock() {
	}
}
