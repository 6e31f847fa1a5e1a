/*
 * Callback for a listener that is told when weblet mapping loading information is added, removed,
 * or replaced, with both the old and new values given on update.
 */
package jp.norsavia.firecat.weblet;

import jp.norsavia.firecat.config.ILoadingMapInfo;

public interface IWebletMapInfoActionListener {
	
	public void addWebletMapInfo(ILoadingMapInfo loadingMapInfo);
	public void removeWebletMapInfo(ILoadingMapInfo loadingMapInfo);
	public void updateWebletMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);

}
