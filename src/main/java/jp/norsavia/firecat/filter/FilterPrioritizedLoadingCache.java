/*
 * Caches filters when several loading descriptors may be registered under one name with
 * priorities, and the one the sorted param context currently ranks first wins. getObj compares the
 * descriptor an instance was built from, recorded in cacheLoadingInfoPtrContext, with the current
 * winner; on a mismatch it destroys the old instance and builds a new one from the winner. Removal
 * and clearing destroy instances before dropping them.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.PrioritizedLoadingCache;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilter;

public class FilterPrioritizedLoadingCache extends PrioritizedLoadingCache {

    /**
     * Zero-length arrays used only to fix the component type of the arrays returned by
     * getAttrValuesAsArr and getParamValuesAsArr.
     */
    IFilter[] iFilter_typeArr = new IFilter[0];
    ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];

    public boolean hasFilter(String name){
        return super.hasObj(name);
    }

    public IFilter getFilter(String name){ 
        return (IFilter)getObj(name); 
    }
    
    /*
     * If the cached object was loaded from the currently registered
     * ILoadingInfo, return the cached object.
     * Otherwise unload the cached one, load the registered object and
     * return the new registered object.
     * 
     * If there isn't a registered filter, return null.
     */
    public Object getObj(String info_name){
        synchronized(this){
            Object ret_obj = cacheContext.getAttr(info_name);
            if( ret_obj != null ){
                // Compared by reference, so an equal but distinct descriptor registered later
                // still counts as a change and forces a rebuild.
                if(
                    cacheLoadingInfoPtrContext.getAttr(info_name) 
                    == 
                    loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(info_name)
                ){
                    return ret_obj;
                }
                ((IFilter)ret_obj).destroy(); 
                cacheContext.removeAttr(info_name);
                cacheLoadingInfoPtrContext.removeAttr(info_name);
            }
            
            Object temp_obj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(info_name);
            if( temp_obj != null ){
                ILoadingInfo iLoadingInfo = (ILoadingInfo)temp_obj;
                ret_obj = instantiateObject(iLoadingInfo.getLoadClassName());
                // A null from instantiateObject becomes a config error naming the class instead of
                // failing later at the cast.
                if(ret_obj == null){
                    throw new ConfigRtException(
                        new StringBuilder("Filter class not found: ")
                            .append(iLoadingInfo.getLoadClassName()).toString()
                    );
                }
                ((IFilter)ret_obj).initConfig(
                        new LoadingInfoFilterConfigAdapter(
                                  iLoadingInfo
                                , wrappingContext
                        )
                );
                cacheContext.setAttr(info_name, ret_obj);
                // Recording the descriptor lets the next lookup detect a change: if descriptor A
                // is cached and B is later registered under the same name and sorts ahead of A,
                // the next getObj destroys A's filter and builds B's.
                cacheLoadingInfoPtrContext.setAttr(info_name, iLoadingInfo);
            }
            return ret_obj;
        }
    }
    
    public void setCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str){
        synchronized(this){
            // Only registers the descriptor; a cached instance from another descriptor is replaced
            // lazily by the next getObj if this one now ranks first.
            loadingInfoPriorityAndRegExPrecisionSortedParamContext.setParam(
                     iLoadingInfo.getIdt_Name()
                    , iLoadingInfo
                    , priority_str
            );
        }
    }

    public void removeCachedObjInfo(ILoadingInfo iLoadingInfo){
        synchronized(this){
            if(iLoadingInfo == null){
                return;
            }
            String info_name = iLoadingInfo.getIdt_Name();
            // The cached instance is destroyed only when it was built from this exact descriptor,
            // so removing a lower-ranked descriptor leaves the running filter alone.
            if( cacheLoadingInfoPtrContext.getAttr(info_name) == iLoadingInfo ){
                Object cached_obj = cacheContext.getAttr(info_name);
                if(cached_obj != null){
                    ((IFilter)cached_obj).destroy();
                    cacheContext.removeAttr(info_name);
                    cacheLoadingInfoPtrContext.removeAttr(info_name);
                }
            }
            // Removed by both name and identity, so other descriptors under the name stay
            // registered and the next getObj may load the next-ranked one.
            loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(
                info_name, iLoadingInfo
            );
        }
    }

    public void removeAllCachedObjInfos(){
        synchronized(this){
            // A snapshot is taken first because each removal edits this same context.
            ILoadingInfo[] iLoadingInfo_arr = 
                (ILoadingInfo[])loadingInfoPriorityAndRegExPrecisionSortedParamContext
                    .getParamValuesAsArr(iLoadingInfo_typeArr);
            int elem_count = iLoadingInfo_arr.length;
            for(int i = 0; i < elem_count; i++){
                removeCachedObjInfo(
                    iLoadingInfo_arr[i]
                );
            }
        }
    }
    

    public void clearAllCachedObjs(){
        synchronized(this){
            IFilter[] iFilter_arr = 
                (IFilter[])cacheContext.getAttrValuesAsArr(iFilter_typeArr);
            int elem_count = iFilter_arr.length;
            for(int i = 0; i < elem_count; i++){
                iFilter_arr[i].destroy();
            }
            // Descriptors remain registered, so each name is rebuilt from its current winner on
            // next use.
            cacheContext.removeAllAttrs();
            cacheLoadingInfoPtrContext.removeAllAttrs();
        }
    }
    
}
