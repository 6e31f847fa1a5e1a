/*
 * Callback contract for adding, removing or replacing a filter's mapping descriptor; update
 * receives both old and new descriptors.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingMapInfo;

public interface IFilterMapInfoActionListener {

	public void addFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void removeFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void updateFilterMapInfo(ILoadingMapInfo oldInfo, ILoadingMapInfo newInfo);

}
