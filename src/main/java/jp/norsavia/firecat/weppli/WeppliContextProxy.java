/*
 * Each method shown forwards its call unchanged to the one IWeppliContext given to the constructor
 * and returns that context's result. The proxy keeps no state of its own besides that reference,
 * so attributes, resources, dispatchers, locks and logging all act on the wrapped context.
 */
package jp.norsavia.firecat.weppli;

import java.io.InputStream;
import java.net.URL;

import jp.norsavia.weppli.IHostContext;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.IWeppliContext;

public class WeppliContextProxy implements IWeppliContext{
	/**
	 * The target of every forwarded call, set once by the constructor; if it is null, each method
	 * throws NullPointerException.
	 */
	private IWeppliContext wrappedWeppliContext=null;
	public WeppliContextProxy(IWeppliContext wrappedWeppliContext){
		this.wrappedWeppliContext=wrappedWeppliContext;
	}

	public Object getAttr(String name){
		return wrappedWeppliContext.getAttr(name);
	}
	public String[] getAttrNames(){
		return wrappedWeppliContext.getAttrNames();
	}
	// 初期化パラメータを取得する
	public String getInitAttr(String name){
		return wrappedWeppliContext.getInitAttr(name);
	}
	public String[]	getInitAttrNames(){
		return wrappedWeppliContext.getInitAttrNames();
	}
	public String getMimeType(String filename){
		return wrappedWeppliContext.getMimeType(filename);
	}
	public IRequestDispatcher getRequestDispatcher(String uri_path){
		return wrappedWeppliContext.getRequestDispatcher(uri_path);
	}
	public InputStream getResourceAsStream(String virtualPath){
		return wrappedWeppliContext.getResourceAsStream(virtualPath);
	}
	public String[] getResourcePaths(String pathPrefix){
		return wrappedWeppliContext.getResourcePaths(pathPrefix);
	}
	public URL getResourceUrl(String virtualPath){
		return wrappedWeppliContext.getResourceUrl(virtualPath);
	}
	public IWeppliContext getWeppliContext(String uri_path){
		return wrappedWeppliContext.getWeppliContext(uri_path);
	}
	public String getWeppliName(){
		return wrappedWeppliContext.getWeppliName();
	}
	public void removeAttr(String name){
		wrappedWeppliContext.removeAttr(name);
	}
	public void setAttr(String name, Object o){
		wrappedWeppliContext.setAttr(name, o);
	}

	// HostContext を取得する
	public IHostContext getHostContext(){
		return wrappedWeppliContext.getHostContext();
	}
	// getHostContext()でHostContextを取得できるかどうかを返す
	public boolean isHostContextAccessAllowed(){
		return wrappedWeppliContext.isHostContextAccessAllowed();
	}
	/**
	 * lock and unlock go straight to the wrapped context, so a lock taken through this proxy and
	 * one taken directly on the wrapped context are the same lock.
	 */
	public void lock(){
		wrappedWeppliContext.lock();
	}
	public void unlock(){
		wrappedWeppliContext.unlock();
	}
	/**
	 * The object is made by the wrapped context, so this proxy has no say in how the name is
	 * resolved.
	 */
	public Object createObject( String obj_name ) {
		return wrappedWeppliContext.createObject(obj_name);
	}
	public void log(String message) {
		wrappedWeppliContext.log(message);
	}
	public void log(String message, Throwable t) {
		wrappedWeppliContext.log(message, t);
	}

}
