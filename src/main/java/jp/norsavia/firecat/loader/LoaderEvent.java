package jp.norsavia.firecat.loader;

import java.util.EventObject;

/**
 * Event that can carry one lock key object; only the holder of that key can change the event id.
 */
public class LoaderEvent extends EventObject {
	
	private Object eventSource;
	private int event_id = 0;
	public static final int LOADER_RELOAD = 11;
	
	private Object modify_lock_key_obj = null; //key required to modify event_id.
	
	/**
	 * The loader passes itself as both source and key, so listeners cannot rewrite the id.
	 */
	public LoaderEvent(Object eventSource, int event_id, Object modify_lock_key_obj) {
		super(eventSource);
		this.eventSource = eventSource;
		this.event_id = event_id;
		this.modify_lock_key_obj = modify_lock_key_obj;
	}//LoaderEvent(Object eventSource, int event_id, Object modify_lock_key_obj)
	
	public Object getEventSource(){
		return eventSource;
	}
	public int getEvent_id() {
		return event_id;
	}
	public void setEvent_id(int event_id, Object p_modify_lock_key_obj) {
		// The key is compared by identity, not equals.
		if(p_modify_lock_key_obj == modify_lock_key_obj) this.event_id = event_id; //only can be modified when lock key same.
	}
}//LoaderEvent
