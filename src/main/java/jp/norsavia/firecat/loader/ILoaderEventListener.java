/*
 * Callback through which one loader passes a reload on to another.
 */
package jp.norsavia.firecat.loader;

import java.util.EventListener;

public interface ILoaderEventListener extends EventListener{
	
	//for reload chain
	public void processReload(LoaderEvent p_loaderEvent);
	
}//ILoaderEventListener
