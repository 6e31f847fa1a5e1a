/*
 * Callback contract for adding, removing or replacing an end-point filter's mapping descriptor;
 * update receives both the old and new descriptors.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingMapInfo;

public interface IEndPointFilterMapInfoActionListener {

	public void addEndPointFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void removeEndPointFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void updateEndPointFilterMapInfo(ILoadingMapInfo oldInfo, ILoadingMapInfo newInfo);

}
