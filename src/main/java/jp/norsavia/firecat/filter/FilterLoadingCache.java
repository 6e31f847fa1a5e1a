/*
 * Lazily builds and caches filter instances by name from loading descriptors registered
 * beforehand. setCachedObjInfo puts a descriptor in loadingInfoContext. The first getObj for that
 * name instantiates the class, calls initConfig with an adapter over the descriptor and the
 * wrapping context, and stores the instance in cacheContext. The removal methods destroy a cached
 * filter before dropping it. getObj and the mutators synchronize on this cache.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.LoadingCache;
import jp.norsavia.weppli.IFilter;

public class FilterLoadingCache extends LoadingCache {

    public boolean hasFilter(String name){
        return super.hasObj(name);
    }

    public IFilter getFilter(String name){ 
        return (IFilter)getObj(name); 
    }

    public Object getObj(String idt_name){
        synchronized(this){
            // A hit returns at once; the descriptor is consulted only on a miss, and an unknown
            // name yields null.
            Object ret_obj = cacheContext.getAttr(idt_name);
    
            if (ret_obj == null){
                Object temp_obj = loadingInfoContext.getAttr(idt_name);
                if( temp_obj != null ){
                    ILoadingInfo iLoadingInfo = (ILoadingInfo)temp_obj;
                    // The result is cast to IFilter immediately, so a class that is not a filter
                    // fails with ClassCastException before anything is cached.
                    ret_obj = instantiateObject(iLoadingInfo.getLoadClassName());
                    ((IFilter)ret_obj).initConfig(
                            new LoadingInfoFilterConfigAdapter(
                                      iLoadingInfo
                                    , wrappingContext
                            )
                    );
                    // Stored only after initConfig returns, so a filter whose init throws is built
                    // again on the next lookup.
                    cacheContext.setAttr(idt_name, ret_obj);
                }
            }
            return ret_obj;
        }
    }
    

    public void setCachedObjInfo(ILoadingInfo iLoadingInfo){
        synchronized(this){
            // Any instance already cached under this name is left untouched, so getObj keeps
            // returning it rather than loading from the new descriptor.
            loadingInfoContext.setAttr(iLoadingInfo.getIdt_Name(), iLoadingInfo);
        }
    }

    public void removeCachedObjInfo(String idt_name){
        synchronized(this){
            Object cached_obj = cacheContext.getAttr(idt_name);
            if(cached_obj != null){
                ((IFilter)cached_obj).destroy();
                cacheContext.removeAttr(idt_name);
            }
            loadingInfoContext.removeAttr(idt_name);
        }
    }

    public void removeCachedObjInfo(ILoadingInfo iLoadingInfo){
        synchronized(this){
            removeCachedObjInfo(iLoadingInfo.getIdt_Name());
        }
    }

    public void removeAllCachedObjInfos(){
        synchronized(this){
            // The key array is taken before the loop, which removes entries from this same context
            // as it goes.
            String[] idt_name_arr = loadingInfoContext.getAttrKeys();
            int idt_name_count = idt_name_arr.length;
            for(int i = 0; i < idt_name_count; i++){
                removeCachedObjInfo(idt_name_arr[i]);
            }
        }
    }

    public void clearAllCachedObjs(){
        synchronized(this){
            String[] idt_name_arr = cacheContext.getAttrKeys();
            int idt_name_count = idt_name_arr.length;
            for(int i = 0; i < idt_name_count; i++){
                Object cached_obj = cacheContext.getAttr(idt_name_arr[i]);
                if( cached_obj != null ){
                    ((IFilter)cached_obj).destroy();
                }
            }
            // Unlike removeAllCachedObjInfos, descriptors stay registered, so the next getObj for
            // a name rebuilds its filter.
            cacheContext.removeAllAttrs();
        }
    }
    

}
