/*
 * Callback that receives a parsed request and may answer on the given response stream.
 */
package jp.norsavia.firecat.njp.server;

import java.io.OutputStream;

import jp.norsavia.firecat.njp.Njp13Request;

public interface INjp13RequestHandler {
	public void handleRequest(Njp13Request njp13Request, OutputStream serverResponseOutputStream);
}
