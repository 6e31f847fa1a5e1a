/*
 * Caches weblets inside their ICachingInfo entries, so one object both configures its weblet and
 * holds the instance. Instances are built on the first getObj and dropped by clearAllCachedObjs,
 * which keeps the entries.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ICachingInfo;
import jp.norsavia.firecat.config.LoadingWithCachingContextCache;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IWeblet;
import jp.norsavia.weppli.IWebletConfig;

public class WebletLoadingWithCachingContextCache
				extends LoadingWithCachingContextCache {

	public WebletLoadingWithCachingContextCache() {
		super();
	}

	public boolean hasWeblet(String name) {
		return super.hasObj(name);
	}
	
	public IWeblet getWeblet(String name) {
		return (IWeblet)getObj(name);
	}

	@Override
	public Object getObj(String name) {
		synchronized (this) {
			Object retObj = null;
			Object tempObj = cacheContext.getAttr(name);
			if (tempObj != null) {
				ICachingInfo cachingInfo = (ICachingInfo)tempObj;
				retObj = cachingInfo.getCachedObj();
				// A null cached object triggers creation, and the result is stored back in the
				// same info.
				if (retObj == null) {
					retObj = instantiateObject(cachingInfo.getCachedObjClassName());
					((IWeblet)retObj).initConfig((IWebletConfig)cachingInfo);
					cachingInfo.setCachedObj(retObj);
				}
			} 
			return retObj;
		}
	}

	@Override
	public void setCachedObjInfo(ICachingInfo cachingInfo) {
		synchronized (this) {
			// This check keeps the IWebletConfig cast in getObj valid.
			if (!(cachingInfo instanceof IWebletConfig)) {
				throw new ConfigRtException("IWebletConfig expected instead of: " + cachingInfo);
			}
			cacheContext.setAttr(
					cachingInfo.getCachedObjName(), cachingInfo);
		}
	}
	
	@Override
	public void clearAllCachedObjs() {
		synchronized (this) {
			String[] keys = cacheContext.getAttrKeys();
			for (int i=0,l=keys.length; i<l; i++) {
				ICachingInfo cachingInfo = (ICachingInfo)cacheContext.getAttr(
						keys[i]);
				Object cachedObj = cachingInfo.getCachedObj();
				if (cachedObj != null) {
					((IWeblet)cachedObj).destroy();
					// The entry stays registered, so the next getObj builds a new instance.
					cachingInfo.setCachedObj(null);
				}
			}
		}
	}

}
