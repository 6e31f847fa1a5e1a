/*
 * Tracks one HostSessionManager per host name and purges their expired sessions once a minute.
 * init runs only once: it looks up the motor manager using the context's "privilege_key_obj"
 * attribute and registers this object as a per-minute listener on that manager's time manager.
 * Each timed event then calls purgeExpiredSessions on every registered host manager. Adding,
 * removing and purging need init first, because the host map is created there.
 */
package jp.norsavia.firecat.session;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.host.HostSessionManager;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjAttrContext;
import jp.norsavia.util.time.ITimedEventListener;
import jp.norsavia.util.time.TimedEvent;

public class SessionManager implements ITimedEventListener {

	private ObjAttrContext privilegeKeyContext=null;
	private AttrContext all_hostSessionManagerContext=null;
	public static String SESSION_ID_NAME="NSESSIONID";
	public MotorManager motorManager=null;
	public MotorTimeManager motorTimeManager=null;
	private boolean fg_class_inited=false;
	public SessionManager() {
	}

	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				all_hostSessionManagerContext=new AttrContext();
				this.motorManager=Motor.getMotorManager(attrContext.getAttr("privilege_key_obj"));
				this.motorTimeManager=motorManager.getMotorTimeManager();
				this.motorTimeManager.addPerMinuteTimedEventListener(this);
				fg_class_inited=true;
			}
		}
	}
	
	public String getSession_id_name() {
		return SESSION_ID_NAME;
	}

	public void addHostSessionManager(HostSessionManager hostSessionManager) {
		synchronized(this) {
			// Keyed by host name, so removal drops whichever manager is stored under the name of
			// the manager passed in.
			all_hostSessionManagerContext.setAttr(hostSessionManager.getHostname(), hostSessionManager);
		}
	}
	public void removeHostSessionManager(HostSessionManager hostSessionManager) {
		synchronized(this) {
			all_hostSessionManagerContext.removeAttr(hostSessionManager.getHostname());
		}
	}
	public void purgeExpiredSessions() {
		synchronized(this) {
			// Works on a snapshot array of the registered managers, and holding the lock keeps add
			// and remove from running during the purge.
			HostSessionManager[] hostSessionManager_arr=(HostSessionManager[])all_hostSessionManagerContext.getAttrValuesAsArr(this.hostSessionManager_typeArr);
			int hostSessionManager_count=hostSessionManager_arr.length;
			for(int i=0;i<hostSessionManager_count;i++) {
				hostSessionManager_arr[i].purgeExpiredSesions();
			}
		}
	}
	
	private HostSessionManager[] hostSessionManager_typeArr=new HostSessionManager[]{};
	@Override
	public void processTimedEvent(TimedEvent timedEvent) {
		synchronized(this) {
			purgeExpiredSessions();
		}
	}
}
