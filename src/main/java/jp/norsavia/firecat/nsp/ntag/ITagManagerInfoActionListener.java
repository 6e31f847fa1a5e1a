/*
 * Callback contract for tag manager loading info that is added, removed or replaced; an update
 * gets both the stale and the new info.
 */
package jp.norsavia.firecat.nsp.ntag;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface ITagManagerInfoActionListener {
	public void addTagManagerInfo(ILoadingInfo add_loading_info);

	public void removeTagManagerInfo(ILoadingInfo stale_loading_info);

	public void updateTagManagerInfo(ILoadingInfo stale_loading_info, ILoadingInfo new_loading_info);
}
