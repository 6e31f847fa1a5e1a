/*
 * Callback that receives a shutdown event context and may fail with a security exception.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.firecat.security.ServerSecurityException;
import jp.norsavia.util.AttrContext;

public interface IShutdownHandler
{
    void handleShutdown(AttrContext eventContext) throws ServerSecurityException;
}
