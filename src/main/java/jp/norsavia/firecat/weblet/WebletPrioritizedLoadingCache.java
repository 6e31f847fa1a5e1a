/*
 * Caches one weblet per info name, built from whatever ILoadingInfo the priority-sorted context
 * returns for that name. cacheLoadingInfoPtrContext records which info built each cached instance.
 * When the sorted context later returns a different info object, getObj destroys the old weblet
 * and builds a new one.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.PrioritizedLoadingCache;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IWeblet;
import jp.norsavia.weppli.IWeppliContext;

public class WebletPrioritizedLoadingCache extends
		PrioritizedLoadingCache {

	/**
	 * Empty typed arrays give the get...AsArr calls their result array type.
	 */
	IWeblet[] webletTypeArr = new IWeblet[0];
	ILoadingInfo[] loadingInfoTypeArr = new ILoadingInfo[0];

	public WebletPrioritizedLoadingCache() {
		super();
	}

	public boolean hasWeblet(String name) {
		return super.hasObj(name);
	}
	
	public IWeblet getWeblet(String name) {
		return (IWeblet)getObj(name);
	}

	@Override
	public Object getObj(String infoName) {
		synchronized (this) {
			Object retObj = cacheContext.getAttr(infoName);
			// The reference comparison detects that a different info now wins for this name, even
			// when the cached weblet exists.
			if (retObj == null ||
					cacheLoadingInfoPtrContext.getAttr(infoName) !=
						loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(infoName)) {
				if (retObj != null) {
					((IWeblet)retObj).destroy();
					cacheContext.removeAttr(infoName);
					cacheLoadingInfoPtrContext.removeAttr(infoName);
				}
				Object tempObj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(infoName);
				if (tempObj != null) {
					ILoadingInfo loadingInfo = (ILoadingInfo)tempObj;
					retObj = instantiateObject(loadingInfo.getLoadClassName());
					
					if (retObj == null) {
						// A null instance for the class name becomes a ConfigRtException.
						throw new ConfigRtException(
								"Weblet class not found: " + loadingInfo.getLoadClassName());
					}
					
					((IWeblet)retObj).initConfig(
							new LoadingInfoWebletConfigAdapter(
									loadingInfo, (IWeppliContext)wrappingContext));
					
					// Both maps are updated together so the staleness check in getObj stays
					// accurate.
					cacheContext.setAttr(infoName, retObj);
					cacheLoadingInfoPtrContext.setAttr(infoName, tempObj);
				} 
			} 
			return retObj;
		}
	}

	public void setCachedObjInfo(ILoadingInfo loadingInfo, String priorityStr) {
		synchronized (this) {
			loadingInfoPriorityAndRegExPrecisionSortedParamContext.setParam(
					loadingInfo.getIdt_Name(), loadingInfo, priorityStr);
		}
	}

	@Override
	public void removeCachedObjInfo(ILoadingInfo loadingInfo) {
		synchronized (this) {
			if (loadingInfo == null) {
				return;
			}
			String infoName = loadingInfo.getIdt_Name();
			// The instance is destroyed only if it was built from this exact info; otherwise only
			// the registration is removed.
			if (cacheLoadingInfoPtrContext.getAttr(infoName) == loadingInfo) {
				Object cachedObj = cacheContext.getAttr(infoName);
				if (cachedObj != null) {
					((IWeblet)cachedObj).destroy();
					cacheContext.removeAttr(infoName);
					cacheLoadingInfoPtrContext.removeAttr(infoName);
				}
			}
			loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(
					infoName, loadingInfo);
		}
	}

	@Override
	public void removeAllCachedObjInfos() {
		synchronized (this) {
			// The infos are copied first because each removal changes the sorted context.
			ILoadingInfo[] loadingInfoArr =
					(ILoadingInfo[])loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(loadingInfoTypeArr);
			for (int i=0,l=loadingInfoArr.length; i<l; i++) {
				removeCachedObjInfo(loadingInfoArr[i]);
			}
		}
	}

	@Override
	public void clearAllCachedObjs() {
		synchronized (this) {
			IWeblet[] webletArr = (IWeblet[])cacheContext.getAttrValuesAsArr(webletTypeArr);
			for (int i=0,l=webletArr.length; i<l; i++) {
				webletArr[i].destroy();
			}
			// The registered infos stay, so the next getObj rebuilds from them.
			cacheContext.removeAllAttrs();
			cacheLoadingInfoPtrContext.removeAllAttrs();
		}
	}

}
