/*
 * Weblet configuration for an NSP page, holding the Weppli context and page name given to its
 * constructor; it has no init attributes, so both init-attribute getters return null for every
 * call.
 */
package jp.norsavia.firecat.nsp;

import jp.norsavia.weppli.IWebletConfig;
import jp.norsavia.weppli.IWeppliContext;

public class NspConfig implements IWebletConfig
{
    String nsp_name = null;
    IWeppliContext iWeppliContext = null;

    /**
     * @param iWeppliContext IWeppliContext
     * @param nsp_name String
     */
    public NspConfig( IWeppliContext iWeppliContext , String nsp_name )
    {
        this.iWeppliContext = iWeppliContext;
        this.nsp_name = nsp_name;
    }

    public String getInitAttr( String name )
    {
        return null;
    }

    public String[] getInitAttrNames()
    {
        return null;
    }

    public String getWebletName()
    {
        return nsp_name;
    }

    public IWeppliContext getWeppliContext()
    {
        return iWeppliContext;
    }
}
