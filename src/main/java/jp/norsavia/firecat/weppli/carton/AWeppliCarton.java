/*
 * Hands out the carton's WeppliContextCore as its generic context, which subclasses supply.
 */
package jp.norsavia.firecat.weppli.carton;

import jp.norsavia.firecat.config.carton.ACartonBase;

abstract public class AWeppliCarton extends ACartonBase implements IWeppliCarton
{
   @Override
   public Object getContext()
   {
      return getWeppliContextCore();
   }
}
