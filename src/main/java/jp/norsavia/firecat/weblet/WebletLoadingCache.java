/*
 * Lazily builds weblets from registered loading info, keyed by identity name, and destroys them
 * when they are removed. loadingInfoContext holds the configurations and cacheContext holds the
 * live instances. Every method locks this object.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.LoadingCache;
import jp.norsavia.weppli.IWeblet;
import jp.norsavia.weppli.IWebletConfig;

public class WebletLoadingCache extends LoadingCache {

	public WebletLoadingCache() {
		super();
	}
	
	public boolean hasWeblet(String name) {
		return super.hasObj(name);
	}
	
	public IWeblet getWeblet(String name) {
		return (IWeblet)getObj(name);
	}

	@Override
	public Object getObj(String idtName) {
		Object retObj;
		synchronized (this) {
			retObj = cacheContext.getAttr(idtName);
			// On a miss the weblet is built and initialised with its loading info; an unregistered
			// name returns null.
			if (retObj == null) {
				Object tempObj = loadingInfoContext.getAttr(idtName);
				if (tempObj != null) {
					ILoadingInfo loadingInfo = (ILoadingInfo)tempObj;
					retObj = instantiateObject(loadingInfo.getLoadClassName());
					
					((IWeblet)retObj).initConfig((IWebletConfig)loadingInfo);
					
					cacheContext.setAttr(idtName, retObj);
				} 
			} 
		}
		return retObj;
	}

	@Override
	public void setCachedObjInfo(ILoadingInfo loadingInfo) {
		synchronized (this) {
			// Replacing info leaves an existing instance cached, so getObj keeps returning it
			// until it is removed or cleared.
			loadingInfoContext.setAttr(loadingInfo.getIdt_Name(), loadingInfo);
		}
	}
	
	@Override
	public void removeCachedObjInfo(String idtName) {
		synchronized (this) {
			Object cachedObj = cacheContext.getAttr(idtName);
			if (cachedObj != null) {
				((IWeblet)cachedObj).destroy();
				cacheContext.removeAttr(idtName);
			}
			// The info is removed even when no instance was ever built.
			loadingInfoContext.removeAttr(idtName);
		}
	}
	
	@Override
	public void removeCachedObjInfo(ILoadingInfo loadingInfo) {
		synchronized (this) {
			removeCachedObjInfo(loadingInfo.getIdt_Name());
		}
	}
	
	@Override
	public void removeAllCachedObjInfos() {
		synchronized (this) {
			// The keys are copied first because each call removes from this map.
			String[] idtNameArr = loadingInfoContext.getAttrKeys();
			int idtNameCount = idtNameArr.length;
			for (int i=0; i<idtNameCount; i++) {
				removeCachedObjInfo(idtNameArr[i]);
			}
		}
	}
	
	@Override
	public void clearAllCachedObjs() {
		synchronized (this) {
			String[] idtNameArr = cacheContext.getAttrKeys();
			int idtNameCount = idtNameArr.length;
			for (int i=0; i<idtNameCount; i++) {
				Object cachedObj = cacheContext.getAttr(idtNameArr[i]);
				if (cachedObj != null) {
					((IWeblet)cachedObj).destroy();
				}
			}
			// Loading info is kept, so the next getObj builds a fresh instance.
			cacheContext.removeAllAttrs();
		}
	}

}
