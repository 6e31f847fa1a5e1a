/*
 * Creates an internal request dispatcher for a given weppli context and target WebUri.
 */
package jp.norsavia.firecat.dispatcher;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.weppli.IWeppliContext;

public interface IInternalRequestDispatcherFactory {
	public IInternalRequestDispatcher createInternalRequestDispatcher(IWeppliContext weppliContext, WebUri webUri);
}
