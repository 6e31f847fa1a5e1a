/*
 * Declares callbacks for a loading map info being added, removed, or replaced, with the update
 * getting both the old and new values.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.config.ILoadingMapInfo;

public interface IPageletMapInfoActionListener {
  public void addPageletMapInfo(ILoadingMapInfo iLoadingMapInfo);  
  public void removePageletMapInfo(ILoadingMapInfo iLoadingMapInfo);
  public void updatePageletMapInfo(ILoadingMapInfo old_iLoadingMapInfo, ILoadingMapInfo new_iLoadingMapInfo);
}
