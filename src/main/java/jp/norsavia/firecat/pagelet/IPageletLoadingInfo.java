/*
 * Extends the loading info contract with the pagelet's NSP context URI path.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.config.ILoadingInfo;

public interface IPageletLoadingInfo extends ILoadingInfo{
  public String getNspContextUriPath();
}
