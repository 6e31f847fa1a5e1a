/*
 * Holds one session's attributes split by namespace, together with its id, timing values and
 * validity. A new session starts valid and new, with its creation time as its last access. renew
 * moves the last access forward and clears the new flag, while invalidate ends the session for
 * good. Validity depends on the invalidate flag and on how long the session has been idle compared
 * with the inactivity limit, which is given in seconds.
 */
package jp.norsavia.firecat.session;

import java.io.Serializable;

import jp.norsavia.util.NamespacedAttrContext;
import jp.norsavia.weppli.IWeppliContext;

public class NamespacedHttpSessionContext implements Serializable {

	NamespacedAttrContext namespacedAttrContext=null;
	String session_id="";
	long creation_time=0;
	long last_access_time=0;
	/**
	 * Inactivity limit in seconds; -1 means the session never times out from being idle.
	 */
	int max_inactive_interval_s=30 * 60;//seconds,default to 30*60 seconds,30min
	boolean fg_session_valid=false;
	boolean fg_is_new_session=false;
	public NamespacedHttpSessionContext(String session_id) {
		creation_time=getCurrentTime();
		last_access_time=creation_time;
		this.session_id=session_id;
		this.fg_session_valid=true;
		this.fg_is_new_session=true;
		this.namespacedAttrContext=new NamespacedAttrContext();
	}
	public Object getAttribute(String namespace,String name) {
		return this.namespacedAttrContext.getAttr(namespace, name);
	}
	public String[] getAttributeNames(String namespace) {
		return this.namespacedAttrContext.getAttrKeys(namespace);
	}
	public long getCreationTime() {
		return creation_time;
	}
	public String getSession_id() {
		return session_id;
	}
	public long getLastAccessedTime() {
		return this.last_access_time;
	}
	public int getMaxInactiveInterval() {
		return this.max_inactive_interval_s;
	}
	public IWeppliContext getWeppliContext() {
		return null;
	}
	public void invalidate() {
		this.fg_session_valid=false;
	}
	public boolean isNew() {
		return this.fg_is_new_session;
	}
	public void logout() {
	}
	public void removeAttribute(String namespace, String name) {
		this.namespacedAttrContext.removeAttr(namespace, name);
	}
	public void setAttribute(String namespace, String name, Object value) {
		this.namespacedAttrContext.setAttr(namespace, name, value);
	}
	public void setMaxInactiveInterval(int interval) {
		synchronized(this) {
			// Accepts -1 and any non-negative value, but a session that has already been
			// invalidated rejects any change.
			if(interval<-1) {
				throw new IllegalArgumentException();
			}
			if(! this.fg_session_valid) {
				throw new IllegalStateException();
			}
			this.max_inactive_interval_s=interval;
		}
	}
	public boolean isValid() {
		synchronized(this) {
			boolean ret_bool=false;
			// Example: with the default 1,800 s the limit is 1,800,000 ms, so a session last
			// accessed 600,000 ms ago is valid; once it has been idle 1,800,000 ms it is not.
			if (this.fg_session_valid && 
					(this.max_inactive_interval_s==-1 ||
					(getCurrentTime()-this.last_access_time) < (this.max_inactive_interval_s * 1000/*ms*/))
					) {
				ret_bool=true;
			}
			return ret_bool;
		}
	}
	public void renew() {
		synchronized(this) {
			// An expired or invalidated session is not revived: its last access time and new flag
			// stay as they were.
			if (this.isValid()) {
				this.last_access_time=getCurrentTime();
				this.fg_is_new_session=false;
			}
		}
	}
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
