/*
 * Provides a request dispatcher whose init, invoke, destroy, include and forward methods all
 * return at once, without reading the filter config, request or response, so dispatching through
 * it produces nothing.
 */
package jp.norsavia.firecat.http.w3c;

import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

/** Java Webletのrequestに対するディスパッチャー（処理なし） */
public class W3cWebletRequestDispatcher {

  public void init(IFilterConfig config) {
    return;
  }
  public void invoke(IHttpWebletRequest request, IHttpWebletResponse response) {
    return;
  }
  public void destroy() {
    return;
  }
  public void include(IHttpWebletRequest request, IHttpWebletResponse response) {
    return;
  }
  public void forward(IHttpWebletRequest request, IHttpWebletResponse response) {
    return;
  }
}
