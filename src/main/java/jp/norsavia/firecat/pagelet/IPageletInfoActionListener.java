/*
 * Declares callbacks for a loading info being added, removed, or replaced by a new one.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface IPageletInfoActionListener {
  public void addPageletInfo(ILoadingInfo iLoadingInfo);
  public void removePageletInfo(ILoadingInfo iLoadingInfo);
  public void updatePageletInfo(ILoadingInfo old_iLoadingInfo, ILoadingInfo new_iLoadingInfo);
}
