/*
 * A pagelet registry built on PrioritizedLoadingCache. It keeps loading infos in the
 * priority-sorted param context, keyed by identity name, and answers lookups with an info's NSP
 * context URI path instead of a built object. Every lookup and change locks the instance, and
 * removeAllCachedObjInfos calls removeCachedObjInfo while holding that lock, which Java's
 * reentrant monitors allow.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.PrioritizedLoadingCache;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.nsp.INspPage;

public class PageletPrioritizedLoadingNoCache extends PrioritizedLoadingCache {

	/**
	 * Empty arrays serve only as type templates for array-returning context calls.
	 */
	INspPage[] iNspPage_typeArr = new INspPage[0];
	ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];
 
  public PageletPrioritizedLoadingNoCache() {
  }
  
  public boolean hasPagelet(String name) {
  	return super.hasObj(name);
  }
  
  /**
   * The cast holds because getObj returns an NSP URI path string or null.
   */
  public String getPageletUriPath(String name) {
    return (String) this.getObj(name);
  } 
  
  /**
  @return return value may be null
  <b>Thread safe</b>
  */
  public Object getObj(String info_name) {
    synchronized(this) {
  	  Object ret_obj = null;
      Object temp_obj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(info_name);
	  if (temp_obj != null) {
      IPageletLoadingInfo pageletLoadingInfo = (IPageletLoadingInfo) temp_obj;
      ret_obj = pageletLoadingInfo.getNspContextUriPath();
      // A registered info without a URI path is an error; null is returned only when no info
      // exists under the name.
      if (ret_obj == null) throw new ConfigRtException("Pagelet uri not found for pagelet: " + info_name);
	  }
  	  return ret_obj;
    }  
  }
  
  public void setCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str) {
  	synchronized(this) {
      // The info is filed under its identity name, with priority_str deciding its place among
      // infos of the same name.
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.setParam(iLoadingInfo.getIdt_Name(), iLoadingInfo, priority_str);
  	}
  }
  
  public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized(this) {
    	if (iLoadingInfo == null) return;
    	String info_name = iLoadingInfo.getIdt_Name();
    	if (cacheLoadingInfoPtrContext.getAttr(info_name) == iLoadingInfo) cacheContext.getAttr(info_name);
      // Only the entry matching both the name and this exact info is removed, so other infos under
      // the same name stay.
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(info_name, iLoadingInfo);
    }
  }
  
  public void removeAllCachedObjInfos() {
    synchronized(this) {
      // Copying to an array first keeps removal from disturbing the context being walked.
      ILoadingInfo[] iLoadingInfo_arr = (ILoadingInfo[]) loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(iLoadingInfo_typeArr);
      int elem_count = iLoadingInfo_arr.length;
      for (int i=0;i<elem_count;i++) {
        this.removeCachedObjInfo(iLoadingInfo_arr[i]);
      }
    }
  }
  
  //Only clears the cached objects; objects linked to them are not
  //removed in cascade.
  public void clearAllCachedObjs() {
    synchronized(this) {
      // Registered loading infos remain in the sorted param context, so getObj still answers after
      // this.
      cacheContext.removeAllAttrs();
      cacheLoadingInfoPtrContext.removeAllAttrs();
    }  
  }
}
