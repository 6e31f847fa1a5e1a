/*
 * Lazily creates and caches objects by name, but keeps each instance on its ICachingInfo rather
 * than in a second map. One AttrContext maps the cached object name to its ICachingInfo. getObj
 * returns the object stored there or, when none is stored, instantiates the info's class name and
 * stores the result back on the info. clearAllCachedObjs empties those slots while leaving the
 * infos registered, so later requests rebuild the objects.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigRtException;

public class LoadingWithCachingContextCache
	{
	protected ClassLoader cacheClassLoader = null;

	// ICachingInfo by cached obj name
	protected AttrContext cacheContext = null;

	public LoadingWithCachingContextCache()
		{
		this.cacheContext = new AttrContext();
		}

	/* Getters and Setters */
	public ClassLoader getClassLoader()
		{
		synchronized( this )
			{
			return this.cacheClassLoader;
			}
		}

	public void setClassLoader( ClassLoader classLoader )
		{
		synchronized( this )
			{
			this.cacheClassLoader = classLoader;
			}
		}

	/* Container Caches Obj Methods */
	public void clearAllCachedObjs()
		{
		synchronized( this )
			{
			// Works on a key snapshot taken up front; since entries hold infos, clearing means
			// nulling each info's slot, not removing the key.
			String[] keys = this.cacheContext.getAttrKeys();

			int length = keys.length;
			for( int i = 0 ; i < length ; ++i )
				{
				ICachingInfo iCachingInfo = (ICachingInfo)this.cacheContext.getAttr( keys[i] );
				iCachingInfo.setCachedObj( null );
				}
			}
		}

	public boolean hasObj( String name )
		{
		return this.cacheContext.hasAttr( name );
		}

	public Object getObj( String name )
		{
		synchronized( this )
			{
			Object ret_obj = null;

			Object temp_obj = this.cacheContext.getAttr( name );

			// An unregistered name returns null without creating anything.
			if( temp_obj != null )
				{
				ICachingInfo iCachingInfo = (ICachingInfo)temp_obj;

				// already cached obj, if any
				ret_obj = iCachingInfo.getCachedObj();

				// A slot that is empty, either never filled or cleared, triggers creation; while
				// getCachedObj keeps returning null, every call tries creation again.
				if( ret_obj == null )
					{
					// Lazy create the obj
					ret_obj = this.instantiateObject( iCachingInfo.getCachedObjClassName() );

					// Put into cache
					iCachingInfo.setCachedObj( ret_obj );
					}
				}

			return ret_obj;
			}
		}

	public void setCachedObjInfo( ICachingInfo iCachingInfo )
		{
		synchronized( this )
			{
			// Registering an info that already holds an object makes getObj return that object
			// without instantiating.
			this.cacheContext.setAttr(
					iCachingInfo.getCachedObjName(),
					iCachingInfo );
			}
		}

	public void removeCachedObjInfo( String obj_name  )
		{
		synchronized( this )
			{
			this.cacheContext.removeAttr( obj_name );
			}
		}

	public void removeCachedObjInfo( ICachingInfo iCachingInfo )
		{
		synchronized( this )
			{
			this.cacheContext.removeAttr( iCachingInfo.getCachedObjName() );
			}
		}

	public void removeAllCachedObjInfos()
		{
		synchronized( this )
			{
			this.cacheContext.removeAllAttrs();
			}
		}

	/**
	 * This Method can be override, to Implement Specific Instantiation.
	 *
	 * @param class_name String
	 * @return Object
	 */
	protected Object instantiateObject( String class_name )
		{
		synchronized( this )
			{
			Object ret_obj = null;

			try
				{
				// The class is initialized on load; with a null cacheClassLoader, Class.forName
				// resolves through the bootstrap loader.
				Class clazz = Class.forName( class_name, true, this.cacheClassLoader );
				ret_obj = clazz.newInstance();

				if( ret_obj == null )
					{
					throw new ConfigRtException( "Class not found: " + class_name );
					}
				}
			catch( ExceptionInInitializerError eiie )
				{
				//Eat him
				ret_obj = null;
				}
			catch( NoClassDefFoundError ncdfe )
				{
				//Eat him
				ret_obj = null;
				}
			catch( InstantiationException ie )
				{
				//Eat him
				ret_obj = null;
				}
			catch( IllegalAccessException iae )
				{
				//Eat him
				ret_obj = null;
				}
			catch( ClassNotFoundException cnfe )
				{
				//Eat him
				ret_obj = null;
				}

			// Null means the class could not be loaded, initialized or constructed; the caught
			// errors do not propagate to getObj's caller.
			return ret_obj;
			}
		}

	}
