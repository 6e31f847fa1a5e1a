/*
 * Holds one HTTP session's attributes, timestamps and validity, and sends lifecycle, attribute,
 * binding and activation events to listeners. The constructor marks the session valid and new and
 * sends the created event. setAttr and removeAttr notify the stored value itself and the attribute
 * listeners, and keep a list of stored values that listen for passivation. isLocalValid combines a
 * local flag with an idle timeout measured from the access time that renew updates, while isValid
 * defers to the session group. lock and unlock give outside code a per-thread lock on this
 * object's monitor that can be held across calls.
 */
package jp.norsavia.firecat.weppli;

import java.io.Serializable;

import jp.norsavia.firecat.listener.HttpSessionContextAttrEvent;
import jp.norsavia.firecat.listener.HttpSessionContextEvent;
import jp.norsavia.firecat.listener.IHttpSessionContextActivationEventListener;
import jp.norsavia.firecat.listener.IHttpSessionContextAttrEventListener;
import jp.norsavia.firecat.listener.IHttpSessionContextEventListener;
import jp.norsavia.firecat.listener.IHttpSessionContextObjectBindingEventListener;
import jp.norsavia.firecat.session.HttpSessionContextGroup;
import jp.norsavia.firecat.session.IGroupableHttpSessionContext;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjVector;
import jp.norsavia.weppli.IWeppliContext;

public class WeppliHttpSessionContextImpl implements IGroupableHttpSessionContext, Serializable {

	/**
	 * Within this class, values change only through setAttr and removeAttr, which keep the events
	 * in step with the store.
	 */
	AttrContext attrContext=null;
	String session_id = "";
	long creation_time = 0;
	/**
	 * Milliseconds from getCurrentTime, like creation_time; isLocalValid measures idle time from
	 * it.
	 */
	long last_access_time = 0;
	/**
	 * Timeout in seconds, default 1800 (30 minutes); -1 means no timeout in isLocalValid.
	 */
	long max_inactive_interval_s = 30*60; // 秒
	/**
	 * Cleared by invalidate and never set back to true in this class; setMaxInactiveInterval
	 * refuses changes once it is false.
	 */
	boolean fg_session_valid = false;
	/**
	 * True from construction until the first renew on a session the group reports valid.
	 */
	boolean fg_is_new_session = false;
	
	IWeppliContext				weppliContextImpl=null;
	HttpSessionContextGroup		httpSessionGroup=null;
	/**
	 * The created event goes to these in array order and the destroyed event in reverse.
	 * setHttpSessionContextGroup writes the group into slot 0, so the array needs at least one
	 * element.
	 */
	IHttpSessionContextEventListener[]			httpSessionEventListener_arr=null;
	IHttpSessionContextAttrEventListener[]		httpSessionAttrEventListener_arr=null;
	/**
	 * Stored values that implement the activation listener interface, added and removed along with
	 * their attributes; passivate and reactivate notify them.
	 */
	ObjVector									httpSessionActivationEventListeners=null;
	/**
	 * Passed to getAllObjsAsArr by passivate and reactivate, whose result is cast to this array
	 * type.
	 */
	private IHttpSessionContextActivationEventListener[]	iHttpSessionContextActivationEventListener_typeArr=new IHttpSessionContextActivationEventListener[0];
/**
 * Both listener arrays are kept by reference and must be non-null, since their lengths are read
 * here and in later calls.
 */
public WeppliHttpSessionContextImpl( String session_id, IWeppliContext weppliContextImpl, HttpSessionContextGroup httpSessionGroup,
										IHttpSessionContextEventListener[]			httpSessionEventListener_arr,
										IHttpSessionContextAttrEventListener[]		httpSessionAttrEventListener_arr
){
		// Creation and last access share one timestamp, so a new session starts with zero idle
		// time.
		creation_time = getCurrentTime();
	
		last_access_time = creation_time;
		this.session_id=session_id;
		fg_session_valid = true;
		fg_is_new_session = true;
		attrContext=new AttrContext();
		httpSessionActivationEventListeners=new ObjVector();
		this.weppliContextImpl=weppliContextImpl;
		this.httpSessionGroup=httpSessionGroup;

		this.httpSessionEventListener_arr=httpSessionEventListener_arr;
		// The attribute listeners are stored before the created event is sent, so a listener that
		// sets an attribute during creation finds them in place.
		this.httpSessionAttrEventListener_arr=httpSessionAttrEventListener_arr;
		{
			// セッションが作成されたイベントを通達
			int httpSessionEventListener_count=httpSessionEventListener_arr.length;
			if( httpSessionEventListener_count > 0 ){
				// One event object is shared by all listeners.
				HttpSessionContextEvent httpSessionEvent=new HttpSessionContextEvent( this );
				for( int i=0; i<httpSessionEventListener_count; i++ ){
					httpSessionEventListener_arr[i].sessionContextCreated( httpSessionEvent );
				}
			}
		}
		
	}
	public HttpSessionContextGroup getHttpSessionContextGroup(){
		return httpSessionGroup;
	}
	/**
	 * Besides storing the group, this registers the session with it and puts the group in slot 0
	 * of the lifecycle listener array, replacing whatever was there.
	 */
	public void setHttpSessionContextGroup( HttpSessionContextGroup httpSessionGroup ){
		this.httpSessionGroup=httpSessionGroup;
		httpSessionGroup.addSessionContext( this );
		// グループに含まれる場合は、セッションを通達する
		httpSessionEventListener_arr[0]=httpSessionGroup;
	}

	// HttpSession はセッション範囲内で利用可能な属性値を集めたもの
	public Object getAttr( String name ){
		return attrContext.getAttr( name );
	}
	// 属性名を、javaの配列形式で取得する
	public String[]	getAttrNames(){
		return attrContext.getAttrKeys();
	}
	// 属性値の削除
	public void removeAttr( String name ){
		synchronized (this){
			// When getAttr returns null, nothing is removed and no event is sent.
			Object removed_obj=attrContext.getAttr( name );

			if( removed_obj != null ){
				HttpSessionContextAttrEvent httpSessionContextAttrEvent=null;
				// IHttpSessionContextObjectBindingEventListener の実装クラスの場合は、
				// バインディングが解放されるイベントを通達する
				if( removed_obj instanceof IHttpSessionContextObjectBindingEventListener){
					httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, removed_obj );
					((IHttpSessionContextObjectBindingEventListener)removed_obj).sessionContextValueUnbound( httpSessionContextAttrEvent );
				}
				// IHttpSessionContextActivationEventListener の実装クラスの場合は、
				// アクティベーションイベントの通達対象から外す
				if( removed_obj instanceof IHttpSessionContextActivationEventListener ){
					httpSessionActivationEventListeners.removeObj( removed_obj );
				}
				// The value is told of unbinding before it leaves the store; attribute listeners
				// are told afterwards, in reverse array order.
				attrContext.removeAttr( name );

				int httpSessionAttrEventListener_count=httpSessionAttrEventListener_arr.length;
				if( httpSessionAttrEventListener_count > 0 ){
					// An unbinding event already made is reused for the listeners.
					if( httpSessionContextAttrEvent == null ){
						httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, removed_obj );
					}
					for( int i=httpSessionAttrEventListener_count-1; i>=0; i-- ){
						httpSessionAttrEventListener_arr[i].sessionContextAttrRemoved( httpSessionContextAttrEvent );
					}
				}
			}
		}
	}

	public void removeAllAttrs(){
		synchronized (this){
			// Each name goes through removeAttr, so every value removed here gets the same
			// notifications as a single removal.
			String[] attr_name_arr=getAttrNames();
			int attr_count=attr_name_arr.length;
			for( int i=0; i<attr_count; i++ ){
				removeAttr( attr_name_arr[i] );
			}
		}
	}

	// 属性値の設定
	public void setAttr(String name, Object value){
		// 排他をとる
		synchronized( this ){
			// The old value is unbound and dropped from the activation list, then the new value is
			// bound and added, and only then is it stored and the listeners told.
			int httpSessionAttrEventListener_count=httpSessionAttrEventListener_arr.length;

			HttpSessionContextAttrEvent httpSessionContextAttrEvent=null;
			if( attrContext.hasAttr( name ) ){
				// 以前に属性が設定されていた場合は、unbinding を通達する
				Object replaced_obj=attrContext.getAttr( name );
				if( replaced_obj instanceof IHttpSessionContextObjectBindingEventListener){
					HttpSessionContextAttrEvent replaced_httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, replaced_obj );
					((IHttpSessionContextObjectBindingEventListener)replaced_obj).sessionContextValueUnbound( replaced_httpSessionContextAttrEvent );
				}
				if( replaced_obj instanceof IHttpSessionContextActivationEventListener ){
					httpSessionActivationEventListeners.removeObj( replaced_obj );
					httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, replaced_obj );
				}
			}

			if( value instanceof IHttpSessionContextObjectBindingEventListener){
				httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, value );
				((IHttpSessionContextObjectBindingEventListener)value).sessionContextValueBound( httpSessionContextAttrEvent );
			}

			if( value instanceof IHttpSessionContextActivationEventListener ){
				httpSessionActivationEventListeners.addObj( value );
			}

			// Read before the store changes: true when the name was already present, choosing
			// replaced over added below.
			boolean fg_replaced=attrContext.hasAttr( name );
			attrContext.setAttr( name, value );

			if( httpSessionAttrEventListener_count > 0 ){
				// The event reused here can carry the old value: replacing an activation-listening
				// value A with a plain value B sends an event holding A, while if B is a binding
				// listener the event holds B.
				if( httpSessionContextAttrEvent == null ){
					httpSessionContextAttrEvent=new HttpSessionContextAttrEvent( this, name, value );
				}
				// Listeners run in array order here, whereas removal runs in reverse.
				for( int i=0; i<httpSessionAttrEventListener_count; i++ ){
					if( fg_replaced ){
						httpSessionAttrEventListener_arr[i].sessionContextAttrReplaced( httpSessionContextAttrEvent );
					}else{
						httpSessionAttrEventListener_arr[i].sessionContextAttrAdded( httpSessionContextAttrEvent );
					}
				}
			}
		}
	}
	// 作成時刻を取得
	public long getCreationTime(){
		return creation_time;
	}
	public String getSessionId(){
		return session_id;
	}
	
	public long getLastAccessedTime(){
		return last_access_time;
	}
	public long getMaxInactiveInterval(){
		return max_inactive_interval_s;
	}

	// 関連付けられた IWeppliContext を返す
	public Object getContext(){
		return weppliContextImpl;
	}

	// セッションの無効化
	public void invalidate(){
		// 排他をとる
		synchronized( this ){
			// The flag is cleared first and the destroyed event goes out before the attributes are
			// removed, so listeners see the session marked off but can still read its values.
			fg_session_valid = false;

			int httpSessionEventListener_count=httpSessionEventListener_arr.length;
			if( httpSessionEventListener_count > 0 ){
				HttpSessionContextEvent httpSessionEvent=new HttpSessionContextEvent( this );
				for( int i=httpSessionEventListener_count-1; i>=0; i-- ){
					httpSessionEventListener_arr[i].sessionContextDestroyed( httpSessionEvent );
				}
			}

			// removeAllAttrs takes this monitor again, which Java allows for the thread already
			// holding it.
			removeAllAttrs();
		}
	}
	// 新規である状態か
	// セッション作成直後
	public boolean isNew(){
		return fg_is_new_session;
	}

	/**
	 * For example, 600 makes isLocalValid false after 10 minutes idle, and 0 makes it false at
	 * once, since the idle gap is normally not below zero.
	 */
	public void  setMaxInactiveInterval( long interval ){
		// 排他をとる
		synchronized( this ){
			// A new interval below -1 is rejected.
			if ( interval < -1 )
			{
				throw new IllegalArgumentException();
			}
			if( fg_session_valid == false ) {
				throw new IllegalStateException();
			}

			max_inactive_interval_s=interval;
		}
	}

	public boolean isValid(){
		// 排他をとる
		synchronized( this ){
			// The group decides validity here, not the local flag or timeout; httpSessionGroup
			// must be non-null.
			return httpSessionGroup.isValid();
		}
	}
	public boolean isLocalValid(){
		// 排他をとる
		synchronized( this ){
			boolean ret_bool=false;
			// The seconds are multiplied in long arithmetic: with 1800 the limit is 1,800,000 ms,
			// so a session idle for 1,799,999 ms is valid and one idle for exactly 1,800,000 ms is
			// not.
			if( fg_session_valid == true
				&& (
					max_inactive_interval_s==-1
					|| (getCurrentTime()-last_access_time) < max_inactive_interval_s * 1000
					)
			){
				ret_bool=true;
			}
			return ret_bool;
		}
	}

	public void renew(){
		// 排他をとる
		synchronized( this ){
			// A session the group reports invalid keeps its old access time and its new status.
			if( isValid() ) {
				last_access_time = getCurrentTime();
				// アクセスがあった場合は新規として扱わない
				fg_is_new_session = false;
			}
		}
	}
	
	/**
	 * Every timestamp and idle check in this class uses this clock; being public and non-final, a
	 * subclass can replace it.
	 */
	public long getCurrentTime(){
		return System.currentTimeMillis();
	}
	
	public void destroy(){
		// 排他をとる
		synchronized( this ){
			// The effect is the same as invalidate, which takes the same monitor again.
			invalidate();
		}
	}
	
	public void passivate(){
		// Listeners are told in reverse array order; neither passivate nor reactivate takes this
		// object's monitor.
		IHttpSessionContextActivationEventListener[] httpSessionActivationEventListener_arr=(IHttpSessionContextActivationEventListener[])this.httpSessionActivationEventListeners.getAllObjsAsArr( iHttpSessionContextActivationEventListener_typeArr );
		int httpSessionActivationEventListener_count=httpSessionActivationEventListener_arr.length;
		if( httpSessionActivationEventListener_count > 0 ){
			HttpSessionContextEvent httpSessionEvent=new HttpSessionContextEvent( this );
			for( int i=httpSessionActivationEventListener_count-1; i>=0; i-- ){
				httpSessionActivationEventListener_arr[i].sessionContextWillPassivate( httpSessionEvent );
			}
		}
	}
	/**
	 * Unlike passivate, listeners are told in forward array order.
	 */
	public void reactivate(){
		IHttpSessionContextActivationEventListener[] httpSessionActivationEventListener_arr=(IHttpSessionContextActivationEventListener[])this.httpSessionActivationEventListeners.getAllObjsAsArr( iHttpSessionContextActivationEventListener_typeArr );
		int httpSessionActivationEventListener_count=httpSessionActivationEventListener_arr.length;
		if( httpSessionActivationEventListener_count > 0 ){
			HttpSessionContextEvent httpSessionEvent=new HttpSessionContextEvent( this );
			for( int i=0; i<httpSessionActivationEventListener_count; i++ ){
				httpSessionActivationEventListener_arr[i].sessionContextDidReactivate( httpSessionEvent );
			}
		}
	}
	// Weblet 外部からの設定で任意の排他をとるために使う
	// 異なるスレッドで動作する Thread から呼び出される可能性を考慮して Object lock を使用

	private Thread lockingThread=null;
	/**
	 * The caller waits until no other thread owns the lock, then becomes the owner. Ownership is
	 * not counted, so one unlock releases the lock however many times its owner called lock. An
	 * interrupt while waiting becomes a RuntimeException without taking the lock.
	 */
	public void lock(){
		boolean fg_locked=false;
		Thread currThread=Thread.currentThread();
		// Thread ごとにロックできるかどうかを判定
		// lockingThread と currThread が同じ場合は、すでに拡張ロックをかけている状態なので
		// 再び lock() されるのは許される
		synchronized( this ){
			while( fg_locked == false ){
				if( lockingThread == null ){
					lockingThread=currThread;
					fg_locked=true;
				}else if( lockingThread == currThread ){
					fg_locked=true;
				}else{
					try{
						wait();
					}catch( InterruptedException ie ){
						throw new RuntimeException( ie );
					}
				}
			}
		}
	}
	// lockしているスレッドによってロックを解除する
	// ロックをかけているスレッド以外からの呼び出しでは何もしない
	public void unlock(){
		Thread currThread=Thread.currentThread();
		if( lockingThread == currThread ){
			synchronized( this ){
				lockingThread=null;
				// notifyAll wakes every thread waiting in lock; each rechecks lockingThread in its
				// loop, and the first to get the monitor becomes the owner.
				notifyAll();
			}
		}
	}

}
