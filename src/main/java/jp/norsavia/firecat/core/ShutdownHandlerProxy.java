/*
 * Forwards shutdown events to a wrapped handler that is fixed at construction. A null wrapped
 * handler makes handleShutdown throw NullPointerException.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.firecat.security.ServerSecurityException;
import jp.norsavia.util.AttrContext;

public class ShutdownHandlerProxy implements IShutdownHandler
{
    private IShutdownHandler shutdownHandlerImpl = null;

    public ShutdownHandlerProxy(IShutdownHandler shutdownHandlerImpl)
    {
        this.shutdownHandlerImpl = shutdownHandlerImpl;
    }

    public void handleShutdown(AttrContext eventContext) throws ServerSecurityException
    {
        this.shutdownHandlerImpl.handleShutdown(eventContext);
    }

}
