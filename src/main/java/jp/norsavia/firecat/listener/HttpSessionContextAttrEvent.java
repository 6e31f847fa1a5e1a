/*
 * Carries one session attribute change as an event: the session context goes to the parent event,
 * while the attribute name and value are stored as given and returned by the two getters.
 */
package jp.norsavia.firecat.listener;

import jp.norsavia.weppli.IHttpSessionContext;

/** オブジェクトイベント */
public class HttpSessionContextAttrEvent extends HttpSessionContextEvent {

  private String attr_name = null;
  private Object attr_value = null;

  /**
   * コンストラクタ
   * @param session_context セッションコンテキスト
   */
  public HttpSessionContextAttrEvent(IHttpSessionContext session_context, String attr_name, Object attr_value) {
    // EventObject rejects a null source, so a null session context throws IllegalArgumentException
    // here.
    super(session_context);
    this.attr_name = attr_name;
    this.attr_value = attr_value;
  }

  /**
   * 属性が追加または削除された名前を問い合わす。
   * @return 属性名
   */
  public String getAttrName() {
    return attr_name;
  }

  /**
   * 属性のバリューを問い合わす。
   * @return 属性値
   */
  public Object getAttrValue() {
    return attr_value;
  }
}
