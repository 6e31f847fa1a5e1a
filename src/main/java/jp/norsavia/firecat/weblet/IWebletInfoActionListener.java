/*
 * Callback for a listener that is told when a weblet's loading information is added, removed, or
 * replaced by a newer one.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface IWebletInfoActionListener {
	
	public void addWebletInfo(ILoadingInfo loadingInfo);
	public void removeWebletInfo(ILoadingInfo loadingInfo);
	public void updateWebletInfo(ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo);

}
