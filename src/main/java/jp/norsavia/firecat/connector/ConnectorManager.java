/*
 * Keeps a one-time initialization flag. init sets it once while holding the instance lock and does
 * not read the context it is given.
 */
package jp.norsavia.firecat.connector;

import jp.norsavia.util.AttrContext;

public class ConnectorManager
{
    private boolean fg_class_inited = false;;

    public void init(AttrContext initAttrContext)
    {
        synchronized(this)
        {
            if(fg_class_inited == false)
            {
                fg_class_inited = true;
            }
        }
    }
}
