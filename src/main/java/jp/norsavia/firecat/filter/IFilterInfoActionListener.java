/*
 * Callback contract for adding, removing or replacing a filter's loading descriptor; update
 * receives old and new descriptors.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface IFilterInfoActionListener {

	public void addFilterInfo(ILoadingInfo iLoadingInfo);

	public void removeFilterInfo(ILoadingInfo iLoadingInfo);

	public void updateFilterInfo(ILoadingInfo oldInfo, ILoadingInfo newInfo);
}
