/*
 * Caches filters through caching-info entries that carry both the class name and the live
 * instance, each entry also serving as the filter's config. setCachedObjInfo accepts only entries
 * that implement IFilterConfig. getObj builds the filter on first use, passes the entry itself to
 * initConfig and stores the instance back in it. Removal destroys the instance and clears it from
 * the entry before the entry is dropped, while clearAllCachedObjs destroys instances but keeps
 * every entry registered.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ICachingInfo;
import jp.norsavia.firecat.config.LoadingWithCachingContextCache;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterConfig;

public class FilterLoadingWithCachingContextCache extends LoadingWithCachingContextCache {
	
    public boolean hasFilter(String name){
        return super.hasObj(name);
    }

    public IFilter getFilter(String name){ 
        return (IFilter)getObj(name); 
    }
    
    public Object getObj(String name){
        synchronized(this){
            // Stays null when no entry is registered under the name.
            Object ret_obj = null;
            Object temp_obj = cacheContext.getAttr(name);
            if( temp_obj != null ){
                ICachingInfo iCachingInfo = (ICachingInfo)temp_obj;
                ret_obj = iCachingInfo.getCachedObj();
                if( ret_obj == null ){
                    ret_obj = instantiateObject(iCachingInfo.getCachedObjClassName());
                    // Stored only after initConfig returns, so a filter whose init throws is
                    // built again on the next lookup.
                    ((IFilter)ret_obj).initConfig((IFilterConfig)iCachingInfo);
                    iCachingInfo.setCachedObj(ret_obj);
                }
            }
            return ret_obj;
        }
    }
    
    public void setCachedObjInfo(ICachingInfo iCachingInfo){
        synchronized(this){
            // Checked at registration so the cast to IFilterConfig in getObj cannot fail later.
            if(!(iCachingInfo instanceof IFilterConfig)){
                throw new ConfigRtException
                (
                    new StringBuilder("IFilterConfig expected instead of: ").append(iCachingInfo).toString()
                );
            }
            // Nothing here destroys an instance held by an earlier entry registered under the same
            // name.
            cacheContext.setAttr(iCachingInfo.getCachedObjName(), iCachingInfo);
        }
    }

	public void removeCachedObjInfo(String obj_name){
		synchronized(this){
			// The name must be registered; an unknown name gives a null entry and the next line
			// throws NullPointerException.
			ICachingInfo iCachingInfo = (ICachingInfo)cacheContext.getAttr(obj_name);
			Object cached_obj = iCachingInfo.getCachedObj();
			if(cached_obj != null){
				((IFilter)cached_obj).destroy();
                // The reference is cleared so anyone still holding the entry gets a rebuilt filter
                // instead of the destroyed one.
                iCachingInfo.setCachedObj(null);
			}
			cacheContext.removeAttr(obj_name);
		}
	}
	
	public void removeCachedObjInfo(ICachingInfo iCachingInfo){
        synchronized(this){
            removeCachedObjInfo(iCachingInfo.getCachedObjName());
        }
    }
	
	public void clearAllCachedObjs(){
		synchronized(this){
			String[] keys = cacheContext.getAttrKeys();
			int length = keys.length;
			for(int i = 0; i < length; i++){
				ICachingInfo iCachingInfo = (ICachingInfo)cacheContext.getAttr(keys[i]);
		        Object cached_obj = iCachingInfo.getCachedObj();
		        if( cached_obj != null ){
		            ((IFilter)cached_obj).destroy();
		            // Entries remain in cacheContext with a null instance, so the next getObj for
		            // each name builds a fresh filter.
		            iCachingInfo.setCachedObj(null);
		        }
            }
		}
	}
	
}
