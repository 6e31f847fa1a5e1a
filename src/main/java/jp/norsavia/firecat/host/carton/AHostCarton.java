/*
 * Makes a host carton's context the HostContextCore returned by getHostContextCore.
 */
package jp.norsavia.firecat.host.carton;

import jp.norsavia.firecat.config.carton.ACartonBase;

public abstract class AHostCarton extends ACartonBase implements IHostCarton {

  public Object getContext() {
    return this.getHostContextCore();
  }

}
