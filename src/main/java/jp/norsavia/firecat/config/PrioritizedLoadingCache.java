/*
 * Keeps loading infos, each naming a class, in a context sorted by priority and keyed by the
 * info's idt name, and builds instances of those classes on demand. getObj creates an instance the
 * first time a name is requested and caches it together with the info it was built from. When the
 * info now found for that name is a different object, the instance is rebuilt. Classes are loaded
 * through the configured class loader. Most methods lock on this instance, but hasObj,
 * hasCachedObjInfo, the info array getters and emit do not.
 */
package jp.norsavia.firecat.config;

import java.io.OutputStream;
import java.io.PrintStream;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.PriorityAndRegExPrecisionSortedParamContext;
import jp.norsavia.util.config.ConfigRtException;

/**
 * 優先度付きのロード情報をもとにオブジェクトを生成し、キャッシュする
 */
public class PrioritizedLoadingCache {
	protected ClassLoader cacheClassLoader = null;
	protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;
	/**
	 * Maps an info name to the instance built for it.
	 */
	protected AttrContext cacheContext = null;
	/**
	 * Maps an info name to the exact info object its cached instance came from; getObj compares by
	 * identity to detect a replaced info.
	 */
	protected AttrContext cacheLoadingInfoPtrContext = null;
	protected Object wrappingContext = null;

	public PrioritizedLoadingCache() {
		loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext(false,true);
		cacheContext = new AttrContext();
		cacheLoadingInfoPtrContext = new AttrContext();
	}

	public Object getWrappingContext() {
		synchronized (this) {
			return wrappingContext;
		}
	}


	public void setWrappingContext(Object wrappingContext) {
		synchronized (this) {
			this.wrappingContext = wrappingContext;
		}
	}

	public ClassLoader getClassLoader() {
		synchronized (this) {
			return cacheClassLoader;
		}
	}

	public void setClassLoader(ClassLoader classLoader) {
		synchronized (this) {
			this.cacheClassLoader = classLoader;
		}
	}

	/**
	 * Drops only the instances and keeps the infos and info pointers, so the next getObj for a
	 * name finds no instance and builds a new one.
	 */
	public void clearAllCachedObjs() {
		synchronized (this) {
			this.cacheContext.removeAllAttrs();
		}
	}

	public boolean hasObj(String info_name) {
		return loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParam(info_name);
	}

	public Object getObj(String info_name) {
		synchronized (this) {
			Object ret_obj = cacheContext.getAttr(info_name);
			if (ret_obj == null || cacheLoadingInfoPtrContext.getAttr(info_name) != loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(info_name)) {//キャッシュがない場合 またはオブジェクトがすでに入れ替わっている場合
				Object temp_obj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(info_name);
				if (temp_obj != null) {
					ILoadingInfo iLoadingInfo = (ILoadingInfo) temp_obj;
					// A failed build yields null, so the next call for this name tries again.
					ret_obj = instantiateObject(iLoadingInfo.getLoadClassName());

					cacheContext.setAttr(info_name, ret_obj);
					cacheLoadingInfoPtrContext.setAttr(info_name, temp_obj);
				}
			}
			return ret_obj;
		}
	}

	public Object[] getAllCachedObjInfos() {
		return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValues();
	}

	public Object[] getAllCachedObjInfosAsArr(Object[] type_arr) {
		return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(type_arr);
	}

	public boolean hasCachedObjInfo(ILoadingInfo iLoadingInfo) {
		return loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParamWithValue(iLoadingInfo);
	}

	public void addCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str) {
		synchronized (this) {
			loadingInfoPriorityAndRegExPrecisionSortedParamContext.addParam(iLoadingInfo.getIdt_Name() ,iLoadingInfo, priority_str);
		}
	}

	public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
		synchronized (this) {
			if (iLoadingInfo == null) {
				return;
			}
			String info_name = iLoadingInfo.getIdt_Name();
			// The cached instance is dropped only when it was built from this very info, so
			// removing another info registered under the same name keeps the live instance.
			if (cacheLoadingInfoPtrContext.getAttr(info_name) == iLoadingInfo) {
				cacheContext.removeAttr(info_name);
				cacheLoadingInfoPtrContext.removeAttr(info_name);
			}
			loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(info_name,iLoadingInfo);
		}
	}

	public void removeAllCachedObjInfos() {
		synchronized (this) {
			loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeAllParams();
			cacheContext.removeAllAttrs();
			cacheLoadingInfoPtrContext.removeAllAttrs();
		}
	}

	/**
	 * Loads and initializes the named class through cacheClassLoader and calls its no-argument
	 * constructor; the caught linkage, access, instantiation and lookup failures all return null
	 * instead of throwing.
	 */
	protected Object instantiateObject(String class_name) {
		synchronized (this) {
			Object ret_obj = null;
			try {
				Class clazz = Class.forName(class_name, true, cacheClassLoader);
				ret_obj = clazz.newInstance();
				if (ret_obj==null) {
					throw new ConfigRtException("Class not found: " + class_name);
				}
			} catch (ExceptionInInitializerError eiie) {
				ret_obj = null;
			} catch (NoClassDefFoundError ncdfe) {
				ret_obj = null;
			} catch (InstantiationException ie) {
				ret_obj = null;
			} catch (IllegalAccessException iae) {
				ret_obj = null;
			} catch (ClassNotFoundException cnfe) {
				ret_obj = null;
			}

			return ret_obj;
		}
	}
	
	public void emit(OutputStream out) {
		loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit(out);
	}
	
	public void emit(PrintStream out) {
		loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit(out);
	}
	
	
	}
