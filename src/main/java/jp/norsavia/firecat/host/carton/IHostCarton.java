/*
 * Exposes the HostContextCore held by a host carton so child cartons can reach it.
 */
package jp.norsavia.firecat.host.carton;

import jp.norsavia.firecat.config.IContextCarton;
import jp.norsavia.firecat.host.HostContextCore;

/**
 * IHostCartonインターフェース<br>
 * HostContextCoreへのアクセスを提供する。
 */
public interface IHostCarton
extends IContextCarton
{
	public HostContextCore getHostContextCore();
}
