/*
 * Base event for request notifications; the request is the EventObject source, and the Weppli
 * context it belongs to travels with it, each returned by its own getter.
 */
package jp.norsavia.firecat.listener;

import java.util.EventObject;

import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IWeppliContext;

/** リクエストイベントの親クラス jakarta.servlet.ServletRequestEvent相当 */
public class RequestContextEvent extends EventObject {

  private IWeppliContext weppliContext = null;
  private IHttpWebletRequest httpWebletRequest = null;

  /**
   * コンストラクタ
   * @param weppliContext WeppliWebサーバーコンテキスト
   * @param httpWebletRequest リクエストコンテキスト
   */
  public RequestContextEvent(IWeppliContext weppliContext, IHttpWebletRequest httpWebletRequest) {
    // The request, not the Weppli context, becomes the source, so getSource yields the request and
    // a null request makes EventObject throw IllegalArgumentException.
    super(httpWebletRequest);
    this.weppliContext = weppliContext;
    this.httpWebletRequest = httpWebletRequest;
  }

  /**
   * Weppliコンテキストを取り出す。
   * @return Weppliコンテキスト
   */
  public IWeppliContext getWeppliContext() {
    return weppliContext;
  }

  /**
   * リクエストを取り出す。
   * @return リクエストコンテキスト
   */
  public IHttpWebletRequest getRequest() {
    return httpWebletRequest;
  }
}
