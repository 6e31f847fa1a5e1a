/*
 * Single callback that receives the current attribute context and may fail with ConfigException.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public interface IRefreshHandler
	{
	public void handleRefresh( AttrContext curAttrContext ) throws ConfigException;
	}
