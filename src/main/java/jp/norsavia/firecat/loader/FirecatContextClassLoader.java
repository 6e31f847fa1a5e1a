package jp.norsavia.firecat.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Enumeration;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjVector;

/**
 * Class loader that searches its own repositories first, then the parent loader, then child
 * repositories, and caches each defined class with its resource entry so a modified entry can
 * trigger a reload.
 */
public class FirecatContextClassLoader extends URLClassLoader implements ILoaderEventListener {
	
	URI [] self_repository_uri_arr = null;
	URI [] child_repository_uri_arr = null;
	ObjVector selfRepositorys = null;
	ObjVector childRepositorys = null;
	ClassLoader parentClassLoader = null;
	ObjVector loaderEventListeners = null;
	AttrContext cachedClassEntryContext = null;
	boolean fg_reload_all_on_modify = false;
	
    private ILoaderEventListener[] loaderEventListenerTypeArr = new ILoaderEventListener[0];
	
	public FirecatContextClassLoader(
			IRepository [] selfRepository_arr,
			IRepository [] childRepository_arr,
			ClassLoader parentClassLoader,
			boolean fg_reload_all_on_modify //when changed otherwise classes, reload par all classes?
			){
		// No URLs go to the superclass; every lookup goes through the repository lists held here.
		super(new URL[0], parentClassLoader);
		loaderEventListeners = new ObjVector();
		cachedClassEntryContext = new AttrContext();
		// A child loader registers itself with a parent of this type so a reload of the parent
		// cascades down through processReload.
		if(parentClassLoader instanceof FirecatContextClassLoader)
			((FirecatContextClassLoader)parentClassLoader).addLoaderEventListener(this);
		
		this.parentClassLoader = parentClassLoader;
		// A null or empty array leaves an empty list, so the search loops simply find nothing.
		if(selfRepository_arr == null || selfRepository_arr.length == 0){
			this.selfRepositorys = new ObjVector();
		} else {
			int self_repository_count = selfRepository_arr.length;
			this.selfRepositorys = new ObjVector(self_repository_count);
			for(int i=0; i<self_repository_count; i++){
				selfRepositorys.addObj(selfRepository_arr[i]);
			}
		}
		if(childRepository_arr == null || childRepository_arr.length == 0){
			this.childRepositorys = new ObjVector();
		} else {
			int child_repository_count = childRepository_arr.length;
			this.childRepositorys = new ObjVector(child_repository_count);
			for(int i=0; i<child_repository_count; i++){
				childRepositorys.addObj(childRepository_arr[i]);
			}
		}
		this.fg_reload_all_on_modify = fg_reload_all_on_modify;
	}
	
	@Override
	public Enumeration findResources(String name) {
		return null;
	}
	@Override
	public URL [] getURLs() {
		return null;
	}


	public void addSelfRepository(IRepository iRepository){
		synchronized(this){
			selfRepositorys.addObj(iRepository);
		}
	}
	public void addChildRepository(IRepository iRepository){
		synchronized(this){
			childRepositorys.addObj(iRepository);
		}
	}
	
	
	public void addLoaderEventListener(ILoaderEventListener loaderEventListener){
		synchronized(this){
			loaderEventListeners.addObj(loaderEventListener);
		}
	}
	
	/**
	 * Parent-first delegation is bypassed: findClass decides the order, and a class the system has
	 * already loaded is not consulted first.
	 */
	@Override
	protected Class loadClass(String class_name, boolean fg_resolve)
	throws ClassNotFoundException {
		synchronized(this){
			Class ret_class = null;
			//find classes, not call 'ClassLoader.loadClass'.
			ret_class = findClass(class_name);
			//return loaded class
			if(ret_class != null && fg_resolve) resolveClass(ret_class);
			return ret_class;
		}
	}

	@Override
	protected Class findClass(String class_name)
	throws ClassNotFoundException {
		synchronized(this){
			Class ret_class = null;
			//find loaded classes from 'CachedClassEntryContext'
			Object cached_arr_obj = cachedClassEntryContext.getAttr(class_name);
			// Cache values are two-element arrays: the resource entry at index 0 (may be null) and
			// the defined class at index 1.
			if(cached_arr_obj != null){//case once loaded class
				Object [] cached_arr = (Object[])cached_arr_obj;
				IResourceEntry iResourceEntry = (IResourceEntry)cached_arr[0];
				// With a null entry there is nothing to check for modification, so the
				// repositories are searched again.
				if(iResourceEntry != null) {
					//has IResourceEntry
					if(iResourceEntry.isModified() == false){
						//case not modified from last loaded.
						ret_class = ((Class)cached_arr[1]);
						return ret_class;
					} else {
						//case modified from last loaded.
						if(fg_reload_all_on_modify){
							// doReload clears the whole cache and notifies listeners, so every
							// class is looked up again afterwards, not only this one.
							doReload();//reload all entry resources.
						} else {
							//remove self from context. not reload all classes.
							cachedClassEntryContext.removeAttr(class_name);
						}
					}
				}
			}
			//1. loading class from self repository
			if((ret_class = findClassFromSelfRepository(class_name)) != null) return ret_class;
			//2. loading class from parentClassLoader
			try{
				// The parent is called directly, so a null parent loader throws
				// NullPointerException here.
				ret_class = parentClassLoader.loadClass(class_name);
			} catch(ClassNotFoundException cnfe){
				ret_class = null;
			}
			if(ret_class != null) return ret_class;
			//3. loading class from child repository
			if((ret_class = findClassFromChildRepository(class_name)) == null) throw new ClassNotFoundException();
			return ret_class;
		}
	}//findClass

	protected Class findClassFromParentClassLoader(String class_name)
	throws ClassNotFoundException {
		synchronized(this){
			Class ret_class = null;
			String path_name = class_name.replace('.','/')+".class";
			URL resourceUrl = parentClassLoader.getResource(path_name);
			if(resourceUrl != null){ //loading class bytes from the parent class loader's resource
				try {
					byte[] class_byte_buff = (byte[])null;
					URLConnection urlConnection = resourceUrl.openConnection();
					int resource_size = urlConnection.getContentLength();
					// A length of -1 (unknown) is still passed on and fails when the array is
					// allocated; with a length of 0 the buffer stays null and defining the class
					// fails on its length.
					if(resource_size != 0){
						class_byte_buff = readBytesFromInputStream(urlConnection.getInputStream(),resource_size);
					}
					ret_class = defindClassFromBytes(class_name, class_byte_buff);
				} catch(IOException ioe){
					throw new RuntimeException(ioe);
				}
			}
			return ret_class;
		}
	}

	protected Class findClassFromSelfRepository(String class_name)
	throws ClassNotFoundException {
		synchronized(this){
			Class ret_class = null;
			byte [] class_byte_buff = null;
			int repository_count = selfRepositorys.size();
			String path_name = class_name.replace('.','/')+".class";
			// Repositories are tried in insertion order; the first that both has the bytes and
			// defines them successfully wins.
			for(int i=0; i<repository_count; i++){
				class_byte_buff = ((IRepository)selfRepositorys.getObjAt(i)).getResourceAsBytes(path_name);
				if(class_byte_buff != null){
					 ret_class = defindClassFromBytes(class_name, class_byte_buff);
					 if(ret_class != null){
						//update repository and class context entry.
						Object [] cached_arr = new Object[2];
						// The entry is fetched again from the same repository after defining, so
						// the cache pairs the class with the entry from which it came.
						cached_arr[0] = ((IRepository)selfRepositorys.getObjAt(i)).getResourceEntry(path_name);
						cached_arr[1] = ret_class;
						cachedClassEntryContext.setAttr(class_name, cached_arr);
						return ret_class;
					}
				}
			}
			return ret_class;
		}//synchronized(this){
	}//findClassFromSelfRepository
	
	protected Class findClassFromChildRepository(String class_name)
	throws ClassNotFoundException {
		synchronized(this){
			Class ret_class = null;
			byte [] class_byte_buff = null;
			int repository_count = childRepositorys.size();
			String path_name = class_name.replace('.','/')+".class";
			// Same first-match order as the self search, but this search runs only after the
			// parent loader has failed.
			for(int i=0; i<repository_count; i++){
				class_byte_buff = ((IRepository)childRepositorys.getObjAt(i)).getResourceAsBytes(path_name);
				if(class_byte_buff != null){
					 ret_class = defindClassFromBytes(class_name, class_byte_buff);
					 if(ret_class != null){
						//update repository and class context entry.
						Object [] cached_arr = new Object[2];
						cached_arr[0] = ((IRepository)childRepositorys.getObjAt(i)).getResourceEntry(path_name);
						cached_arr[1] = ret_class;
						cachedClassEntryContext.setAttr(class_name, cached_arr);
						return ret_class;
					}
				}
			}
			return ret_class;
		}//synchronized(this){
	}//findClassFromChildRepository


	/**
	 * Redirected to findResource so resources follow the same order as classes: self, parent, then
	 * child.
	 */
	@Override
	public URL getResource(String path_name){
		return findResource(path_name);
	}

	@Override
	public URL findResource(String path_name){
		synchronized(this){
			URL ret_url = null;
			if((ret_url = findResourceFromSelfRepository(path_name)) != null) return ret_url;
			if((ret_url = parentClassLoader.getResource(path_name)) != null) return ret_url;
			if((ret_url = findResourceFromChildRepository(path_name)) != null) return ret_url;
			return null;
		}
	}

	protected URL findResourceFromSelfRepository(String path_name){
		synchronized(this){
			URL ret_url = null;
			int repository_count = selfRepositorys.size();
			for(int i=0; i<repository_count; i++){
				if((ret_url = ((IRepository)selfRepositorys.getObjAt(i)).getResourceUrl(path_name)) != null) break;
			}
			return ret_url;
		}
	}//findResourceFromSelfRepository

	protected URL findResourceFromChildRepository(String path_name){
		synchronized(this){
			URL ret_url = null;
			int repository_count = childRepositorys.size();
			for(int i=0; i<repository_count; i++){
				if((ret_url = ((IRepository)childRepositorys.getObjAt(i)).getResourceUrl(path_name)) != null) break;
			}
			return ret_url;
		}
	}//findResourceFromChildRepository

	private Class defindClassFromBytes(String className, byte [] class_byte_buff) {
		synchronized(this){
			Class ret_class = null;
			try{
				// defineClass fails with LinkageError for a name this loader has already defined,
				// so that class is returned again; a modified class is only taken up by a new loader
				// (a restart, or a reload that builds the context's loader again).
				ret_class = findLoadedClass(className);
				if(ret_class == null) ret_class = defineClass(className,class_byte_buff,0,class_byte_buff.length);
			} catch(ClassFormatError cfe){
				ret_class = null;
			}
			return ret_class;
		}
	}
	
	/**
	 * Takes no lock of this loader (the cache and the listener list lock themselves): a parent
	 * calls it on its children while holding its own lock, and a child loading a class holds its
	 * lock while it waits for the parent's.
	 */
	public void doReload(){
			cachedClassEntryContext.removeAllAttrs();
			ILoaderEventListener [] loaderEventListener_arr = (ILoaderEventListener[])loaderEventListeners.getAllObjsAsArr(loaderEventListenerTypeArr);
			int listener_count = loaderEventListener_arr.length;
			LoaderEvent loaderEvent = new LoaderEvent(this, LoaderEvent.LOADER_RELOAD, this);
			
			for(int i=0; i<listener_count; i++){
				loaderEventListener_arr[i].processReload(loaderEvent);
			}
	}//doReload

	public boolean isModified(){
			return false;
	}//isModified
	
	/**
	 * Only a reload whose source is this loader's own parent is passed on, so unrelated loaders
	 * cannot set off the chain. Like doReload, it takes no lock of this loader.
	 */
	@Override
	public void processReload(LoaderEvent p_loaderEvent){
			if(p_loaderEvent.getEventSource() == parentClassLoader){
				if(p_loaderEvent.getEvent_id() == LoaderEvent.LOADER_RELOAD) doReload();
			}
	}//reload other child classloader

	public void destroy(){
		//nothing to do.
	}//destroy

	/**
	 * Reads exactly length bytes, looping because one read may return fewer; a stream that ends
	 * early is an IOException.
	 */
	public byte[] readBytesFromInputStream(InputStream inputStream, int length) throws IOException {
		byte[] ret_buff = new byte[length];
		int bytes_read = 0;
		while (bytes_read < length) {
			int bytes_read_curr = inputStream.read(ret_buff, bytes_read, length - bytes_read);
			if (bytes_read_curr == -1) throw new IOException("Unexpected end of stream");
			bytes_read += bytes_read_curr;
		}
		return ret_buff;
	}//readBytesFromInputStream

}//FirecatContextClassLoader
