/*
 * Groups session contexts that share one session id and holds at most one member for each object
 * returned by getContext. Members join through addSessionContext or the creation event and leave
 * through removeSessionContext or the destruction event. These methods, isValid and destroy all
 * lock the group. The group stays valid while any member reports itself locally valid, and it has
 * a one-minute grace period before its first member joins.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.firecat.listener.HttpSessionContextEvent;
import jp.norsavia.firecat.listener.IHttpSessionContextEventListener;
import jp.norsavia.util.ObjAttrContext;

//所有一个同一Cookie值的Session的管理器

public class HttpSessionContextGroup implements IHttpSessionContextEventListener {

	private String session_id="";
	private ObjAttrContext groupableHttpSessionContextObjAttrContext=null;
	/**
	 * Set by the first add and never cleared, so once every member is removed the group no longer
	 * gets the grace period.
	 */
	private boolean fg_has_first_session=false;
	long creation_time=0;
	/**
	 * Empty array used only as the type argument to getAttrValuesAsArr, whose result is cast to
	 * this array type.
	 */
	private IGroupableHttpSessionContext[] iGroupableHttpSessionContext_typeArr=new IGroupableHttpSessionContext[]{};
	
	public HttpSessionContextGroup(String session_id) {
		creation_time=getCurrentTime();
		groupableHttpSessionContextObjAttrContext=new ObjAttrContext();
		this.session_id=session_id;
	}
	
	public String getSession_id() {
		return session_id;
	}
	public void addSessionContext(IGroupableHttpSessionContext iGroupableHttpSessionContext) {
		synchronized(this) {
			// Rejects a member whose session id differs. The check calls equals on the member's
			// id, so a null id there throws NullPointerException.
			if(!iGroupableHttpSessionContext.getSessionId().equals(this.session_id)) {
				//Session_id Mismatch goes here
				throw new IllegalArgumentException("Add httpSession to httpSessionGroup failed: Session_id mismatch.");
			}
			if(!fg_has_first_session)
				fg_has_first_session=true;
			Object iWeppliContext=iGroupableHttpSessionContext.getContext();
			// A second member with the same context object is ignored, so the first one added
			// stays in the group.
			if(!groupableHttpSessionContextObjAttrContext.hasAttr(iWeppliContext)) {
				groupableHttpSessionContextObjAttrContext.setAttr(iWeppliContext, iGroupableHttpSessionContext);
			}
		}
	}
	public void removeSessionContext(IGroupableHttpSessionContext iGroupableHttpSessionContext) {
		synchronized(this) {
			// Removal is keyed by context, so it drops whichever member is stored for that
			// context, even if that member is a different object from the one passed.
			groupableHttpSessionContextObjAttrContext.removeAttr(iGroupableHttpSessionContext.getContext());
		}
	}
	public boolean isValid() {
		synchronized(this) {
			if(!this.fg_has_first_session){
				// Example: a group created 45,000 ms ago with no member is valid, since 45,000 <
				// 60,000; at 60,000 ms or later it is not.
				if((getCurrentTime()-this.creation_time) < (1/*min*/ * 60 * 1000/*ms*/))
					return true;
				else
					return false;
			} else {
				IGroupableHttpSessionContext[] groupableHttpSessionContext_arr=(IGroupableHttpSessionContext[]) groupableHttpSessionContextObjAttrContext.getAttrValuesAsArr(iGroupableHttpSessionContext_typeArr);
				int groupableHttpSessionContext_count=groupableHttpSessionContext_arr.length;
				boolean ret_bool=false;
				// Every member is checked and one locally valid member is enough; an empty group
				// returns false.
				for(int i=0;i<groupableHttpSessionContext_count;i++) {
					if(groupableHttpSessionContext_arr[i].isLocalValid())
						ret_bool=true;
				}
				return ret_bool;
			}
		}
	}
	
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public void destroy() {
		synchronized(this) {
			// Destroys each member found in a snapshot array; the members stay registered in the
			// group afterwards.
			IGroupableHttpSessionContext[] groupableHttpSessionContext_arr=(IGroupableHttpSessionContext[]) groupableHttpSessionContextObjAttrContext.getAttrValuesAsArr(iGroupableHttpSessionContext_typeArr);
			int groupableHttpSessionContext_count=groupableHttpSessionContext_arr.length;
			for(int i=0;i<groupableHttpSessionContext_count;i++) {
				groupableHttpSessionContext_arr[i].destroy();
			}
		}
	}
	@Override
	public void sessionContextCreated(HttpSessionContextEvent evt) {
		// The cast throws ClassCastException if the event carries a context that is not an
		// IGroupableHttpSessionContext.
		this.addSessionContext((IGroupableHttpSessionContext)evt.getSessionContext());
	}
	@Override
	public void sessionContextDestroyed(HttpSessionContextEvent evt) {
		this.removeSessionContext((IGroupableHttpSessionContext)evt.getSessionContext());
	}
}
