/*
 * Lazily creates and caches one object per id name from registered loading infos. Two maps share
 * the id name as key: loadingInfoContext holds the ILoadingInfo that names the class, and
 * cacheContext holds the instance made from it. getObj fills cacheContext on first request, and
 * setCachedObjInfo and the remove methods keep the two maps in step. clearAllCachedObjs drops
 * instances but keeps the infos, so they are rebuilt on the next request.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigRtException;

public class LoadingCache
	{
	protected ClassLoader cacheClassLoader = null;
	/**
	 * ILoadingInfo per id name; an entry here is what hasObj reports, whether or not an instance
	 * has been made yet.
	 */
	protected AttrContext loadingInfoContext = null;

	// Instantiated objs by idt_name
	protected AttrContext cacheContext = null;

	// User can have a hook here...
	protected Object wrappingContext = null;

	public LoadingCache()
		{
		this.loadingInfoContext = new AttrContext();
		this.cacheContext = new AttrContext();
		}

	/* Getters and Setters */
	public Object getWrappingContext()
		{
		synchronized( this )
			{
			return this.wrappingContext;
			}
		}

	public void setWrappingContext( Object wrappingContext )
		{
		synchronized( this )
			{
			this.wrappingContext = wrappingContext;
			}
		}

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
			this.cacheContext.removeAllAttrs();
			}
		}

	public boolean hasObj( String idt_name )
		{
		// Answers from the loading infos, not the instance cache, so true means getObj has a class
		// name to try.
		return this.loadingInfoContext.hasAttr( idt_name );
		}

	public Object getObj( String idt_name )
		{
		synchronized( this )
			{
			Object ret_obj = this.cacheContext.getAttr( idt_name );

			// Cache miss: create the object from the registered info; with no info registered
			// under the id name the result stays null.
			if( ret_obj == null )
				{
				Object temp_obj = this.loadingInfoContext.getAttr( idt_name );
				if( temp_obj != null )
					{
					ILoadingInfo iLoadingInfo = (ILoadingInfo)temp_obj;

					// Lazy create the obj
					ret_obj = this.instantiateObject( iLoadingInfo.getLoadClassName() );

					// Put into cache
					this.cacheContext.setAttr( idt_name , ret_obj );
					}
				}

			return ret_obj;
			}
		}

	public Object[] getAllCachedObjInfos()
		{
		return this.loadingInfoContext.getAttrValues();
		}

	public Object[] getAllCachedObjInfosAsArr( Object[] type_arr )
		{
		return this.loadingInfoContext.getAttrValuesAsArr( type_arr );
		}

	public boolean hasCachedObjInfo( ILoadingInfo iLoadingInfo )
		{
		return this.loadingInfoContext.hasAttrWithValue( iLoadingInfo );
		}

	public void setCachedObjInfo( ILoadingInfo iLoadingInfo )
		{
		synchronized( this )
			{
			Object old_info = this.loadingInfoContext.getAttr( iLoadingInfo.getIdt_Name() );
			// Replacing an info whose class name differs drops the old instance, so getObj builds
			// one of the new class; String.valueOf turns a null name into the text "null", so the
			// comparison cannot throw. Example: old a.B and new a.C drops the instance, while a.B
			// again keeps it.
			if( old_info != null && !String.valueOf( iLoadingInfo.getLoadClassName() ).equals( String.valueOf( ((ILoadingInfo)old_info).getLoadClassName() ) ) )
				{
				this.cacheContext.removeAttr( iLoadingInfo.getIdt_Name() );
				}
			this.loadingInfoContext.setAttr( iLoadingInfo.getIdt_Name(), iLoadingInfo );
			}
		}

	public void removeCachedObjInfo( String idt_name  )
		{
		synchronized( this )
			{
			// Both maps lose the id name together, so a stale instance cannot outlive its info.
			this.loadingInfoContext.removeAttr( idt_name );
			this.cacheContext.removeAttr( idt_name );
			}
		}

	public void removeCachedObjInfo( ILoadingInfo iLoadingInfo )
		{
		synchronized( this )
			{
			String idt_name = iLoadingInfo.getIdt_Name();
			this.loadingInfoContext.removeAttr( idt_name );
			this.cacheContext.removeAttr( idt_name );
			}
		}

	public void removeAllCachedObjInfos()
		{
		synchronized( this )
			{
			this.loadingInfoContext.removeAllAttrs();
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

			// Null here means the class could not be loaded, initialized or constructed; the
			// caught errors do not propagate to getObj's caller.
			return ret_obj;
			}
		}

	}
