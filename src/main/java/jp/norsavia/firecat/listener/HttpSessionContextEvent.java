/*
 * Base event for session notifications; the session context is kept as the EventObject source and
 * also as a typed field, so getSessionContext needs no cast.
 */
package jp.norsavia.firecat.listener;

import java.util.EventObject;

import jp.norsavia.weppli.IHttpSessionContext;

/** セションイベントの親クラス */
public class HttpSessionContextEvent extends EventObject {

  private IHttpSessionContext httpSessionContext = null;

  /**
   * コンストラクタ
   * @param sessionContext セッションコンテキスト
   */
  public HttpSessionContextEvent(IHttpSessionContext sessionContext) {
    // EventObject throws IllegalArgumentException on a null source, so a session context is
    // required.
    super(sessionContext);
    this.httpSessionContext = sessionContext;
  }

  /**
   * セッションコンテキストを取り出す。
   * @return セッションコンテキスト
   */
  public IHttpSessionContext getSessionContext() {
    return httpSessionContext;
  }
}
