/*
 * Forwards each handleRefresh call unchanged to the handler given at construction, which cannot be
 * replaced afterwards.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

/**
 * 呼び出しを指定のIRefreshHandlerへ委譲するプロキシ
 */
public class RefreshHandlerProxy implements IRefreshHandler {

	private IRefreshHandler refreshHandlerImpl = null;

	public RefreshHandlerProxy(IRefreshHandler refreshHandlerImpl) {
		this.refreshHandlerImpl = refreshHandlerImpl;
	}

	public void handleRefresh(AttrContext eventContext) throws ConfigException {
		refreshHandlerImpl.handleRefresh(eventContext);
	}
}
