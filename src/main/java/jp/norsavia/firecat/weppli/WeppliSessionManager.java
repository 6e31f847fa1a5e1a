/*
 * Keeps this weppli's HTTP session contexts, keyed by session id, on top of a host-wide
 * HostSessionManager that owns the session groups and decides whether an id is valid. init must
 * run first: it takes the host manager and the weppli context from the attribute context and
 * builds the listener lists. Each new context gets arrays of the current listeners, with slot 0
 * set to its session group. The manager also registers itself as a listener, so created and
 * destroyed events keep its map in step. Its methods lock on this, except the validity check,
 * which only delegates.
 */
package jp.norsavia.firecat.weppli;

import jp.norsavia.firecat.host.HostSessionManager;
import jp.norsavia.firecat.listener.HttpSessionContextEvent;
import jp.norsavia.firecat.listener.IHttpSessionContextAttrEventListener;
import jp.norsavia.firecat.listener.IHttpSessionContextEventListener;
import jp.norsavia.firecat.session.HttpSessionContextDummyEventListener;
import jp.norsavia.firecat.session.HttpSessionContextGroup;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjVector;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IWeppliContext;

public class WeppliSessionManager implements IHttpSessionContextEventListener
{
   private AttrContext initAttrContext = null;
   /**
    * Guards init so that later calls are ignored and the first attribute context stays in use.
    */
   private boolean fg_class_inited = false;

   private IWeppliContext weppliContextImpl = null;
   /**
    * Maps session id to this weppli's WeppliHttpSessionContextImpl. Entries are added when a
    * context is built or a created event arrives, and removed on a destroyed event.
    */
   private AttrContext all_weppliSessionContext = null;

   private ObjVector httpSessionEventListeners = null;
   private ObjVector httpSessionAttrEventListeners = null;

   private HostSessionManager hostSessionManager = null;

   /**
    * Used only as the type argument to getAllObjsAsArr when the listener vectors are turned into
    * arrays.
    */
   private IHttpSessionContextEventListener[] iHttpSessionContextEventListener_typeArr = new IHttpSessionContextEventListener[0];
   private IHttpSessionContextAttrEventListener[] iHttpSessionContextAttrEventListener_typeArr = new IHttpSessionContextAttrEventListener[0];

   /**
    * Must run before any other method, since the host manager, the map and both vectors are null
    * until then.
    */
   public void init( AttrContext attrContext )
   {
      synchronized (this)
      {
         if( !fg_class_inited )
         {
            initAttrContext = attrContext;
            hostSessionManager = ( HostSessionManager ) attrContext.getAttr( "hostSessionManager" );

            weppliContextImpl = ( IWeppliContext ) attrContext.getAttr( "iWeppliContext" );

            all_weppliSessionContext = new AttrContext();
            httpSessionEventListeners = new ObjVector();
            httpSessionAttrEventListeners = new ObjVector();

            // Slot 0 is a placeholder, replaced by the session group for each new session
            httpSessionEventListeners.addObj( new HttpSessionContextDummyEventListener() );
            // Registering the manager itself lets sessionContextCreated and
            // sessionContextDestroyed receive events from the contexts, which keeps
            // all_weppliSessionContext up to date.
            httpSessionEventListeners.addObj( this );

            fg_class_inited = true;
         }
      } // synchronized (this)

   }

   public void addHttpSessionContextAttrEventListener( IHttpSessionContextAttrEventListener iHttpSessionContextAttrEventListener )
   {
      synchronized (this)
      {
         httpSessionAttrEventListeners.addObj( iHttpSessionContextAttrEventListener );
      }
   }

   public boolean removeHttpSessionContextAttrEventListener( IHttpSessionContextAttrEventListener iHttpSessionContextAttrEventListener )
   {
      synchronized (this)
      {
         return httpSessionAttrEventListeners.removeObj( iHttpSessionContextAttrEventListener );
      }
   }

   public void addHttpSessionContextEventListener( IHttpSessionContextEventListener iHttpSessionContextEventListener )
   {
      synchronized (this)
      {
         // A context created earlier keeps the fixed-size array it was given, so it does not see a
         // listener added here.
         httpSessionEventListeners.addObj( iHttpSessionContextEventListener );
      }
   }

   public boolean removeHttpSessionContextEventListener( IHttpSessionContextEventListener iHttpSessionContextEventListener )
   {
      synchronized (this)
      {
         // Returns the result of removeObj, which reports whether the listener was in the list.
         return httpSessionEventListeners.removeObj( iHttpSessionContextEventListener );
      }
   }

   /**
    * Validity is decided only by the host manager, whether or not this weppli holds a context for
    * the id.
    */
   public boolean hasValidHttpSessionContextForSession_id( String session_id )
   {
      return hostSessionManager.hasValidHttpSessionContextForSession_id( session_id );
   }

   /**
    * Returns true whenever the host reports the id as valid. If this weppli has no context for it,
    * nothing is renewed, but the result is still true.
    */
   public boolean checkAndRenewHttpSessionContextForSession_id( String session_id )
   {
      synchronized (this)
      {
         boolean ret_bool = false;
         if( hasValidHttpSessionContextForSession_id( session_id ) )
         {
            WeppliHttpSessionContextImpl weppliHttpSessionContextImpl = ( WeppliHttpSessionContextImpl ) all_weppliSessionContext.getAttr( session_id );

            if( weppliHttpSessionContextImpl != null ) weppliHttpSessionContextImpl.renew();

            ret_bool = true;
         }

         return ret_bool;
      } // synchronized (this)
   }

   public IHttpSessionContext getValidHttpSessionContextForSession_id( String session_id )
   {
      synchronized (this)
      {
         WeppliHttpSessionContextImpl ret_iHttpSessionContext = null;

         ret_iHttpSessionContext = ( WeppliHttpSessionContextImpl ) all_weppliSessionContext.getAttr( session_id );

         // A session another weppli of this host started: this weppli joins its group, same id
         if( ( ret_iHttpSessionContext == null ) && hasValidHttpSessionContextForSession_id( session_id ) )
         {
            ret_iHttpSessionContext = getNewHttpSessionContext( hostSessionManager.getHttpSessionContextGroup( session_id ) );
         }

         // A stored context that is no longer valid gives null. Its map entry is not removed here.
         if( ( ret_iHttpSessionContext != null ) && ( !ret_iHttpSessionContext.isValid() ) )
         {
            ret_iHttpSessionContext = null;
         }

         return ret_iHttpSessionContext;
      } // synchronized (this)

   }

   public IHttpSessionContext getNewHttpSessionContext()
   {
      // The host creates a new group with a fresh session id, and this weppli builds the first
      // context for it.
      return getNewHttpSessionContext( hostSessionManager.createNewHttpSessionContextGroup() );
   }

   private WeppliHttpSessionContextImpl getNewHttpSessionContext( HttpSessionContextGroup new_httpSessionGroup )
   {
      synchronized (this)
      {
         WeppliHttpSessionContextImpl ret_stdHttpSessionContext;

         String new_session_id = new_httpSessionGroup.getSession_id();

         IHttpSessionContextEventListener[] httpSessionEventListener_arr = ( IHttpSessionContextEventListener[] ) httpSessionEventListeners.getAllObjsAsArr( iHttpSessionContextEventListener_typeArr );
         // Index 0 holds the placeholder that init added, so the group replaces it and comes
         // first. The other listeners keep registration order, with this manager second.
         httpSessionEventListener_arr[0] = new_httpSessionGroup;
         IHttpSessionContextAttrEventListener[] httpSessionAttrEventListener_arr = ( IHttpSessionContextAttrEventListener[] ) httpSessionAttrEventListeners.getAllObjsAsArr( iHttpSessionContextAttrEventListener_typeArr );

         ret_stdHttpSessionContext = new WeppliHttpSessionContextImpl( new_session_id, weppliContextImpl, new_httpSessionGroup, httpSessionEventListener_arr, httpSessionAttrEventListener_arr );

         // sessionContextCreated stores under the same id, so a created event for this context
         // leaves the map unchanged.
         all_weppliSessionContext.setAttr( new_session_id, ret_stdHttpSessionContext );

         return ret_stdHttpSessionContext;
      } // synchronized (this)

   }

   @Override
   public void sessionContextCreated( HttpSessionContextEvent evt )
   {
      synchronized (this)
      {
         // The cast expects events from WeppliHttpSessionContextImpl; any other context type
         // throws ClassCastException.
         WeppliHttpSessionContextImpl weppliHttpSessionContextImpl = ( WeppliHttpSessionContextImpl ) evt.getSessionContext();
         all_weppliSessionContext.setAttr( weppliHttpSessionContextImpl.getSessionId(), weppliHttpSessionContextImpl );
      }
   }

   @Override
   public void sessionContextDestroyed( HttpSessionContextEvent evt )
   {
      synchronized (this)
      {
         WeppliHttpSessionContextImpl weppliHttpSessionContextImpl = ( WeppliHttpSessionContextImpl ) evt.getSessionContext();
         // Removes the entry from this weppli's map only; the host's group is not touched here.
         all_weppliSessionContext.removeAttr( weppliHttpSessionContextImpl.getSessionId() );
      }
   }

}
