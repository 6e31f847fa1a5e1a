/*
 * Context carton contract that adds access to a weppli's WeppliContextCore.
 */
package jp.norsavia.firecat.weppli.carton;

import jp.norsavia.firecat.config.IContextCarton;
import jp.norsavia.firecat.weppli.WeppliContextCore;

public interface IWeppliCarton extends IContextCarton
{
   public WeppliContextCore getWeppliContextCore();
}
