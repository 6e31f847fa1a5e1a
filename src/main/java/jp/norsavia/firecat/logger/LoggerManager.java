/*
 * Declares a logger manager whose init method takes an attribute context and has an empty body.
 */
package jp.norsavia.firecat.logger;

import jp.norsavia.util.AttrContext;

public class LoggerManager {

	private Object privilege_key_obj = null;

	public void init(AttrContext p_initAttrContext) {
	}

}
