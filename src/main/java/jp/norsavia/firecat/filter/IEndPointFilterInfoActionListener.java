/*
 * Callback contract for adding, removing or replacing an end-point filter's loading descriptor;
 * update receives old and new descriptors.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface IEndPointFilterInfoActionListener {

	public void addEndPointFilterInfo(ILoadingInfo iLoadingInfo);

	public void removeEndPointFilterInfo(ILoadingInfo iLoadingInfo);

	public void updateEndPointFilterInfo(ILoadingInfo oldInfo, ILoadingInfo newInfo);

}
