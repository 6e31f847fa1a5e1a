/*
 * Extends a session context so that a HttpSessionContextGroup can manage it: isLocalValid decides
 * the group's validity, destroy is called when the group is destroyed, and the context can hold a
 * reference to its group.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.weppli.IHttpSessionContext;

public interface IGroupableHttpSessionContext extends IHttpSessionContext {
	public boolean isLocalValid();
	public void destroy();
	public HttpSessionContextGroup getHttpSessionContextGroup();
	public void setHttpSessionContextGroup(HttpSessionContextGroup httpSessionContextGroup);
}
