package jp.norsavia.firecat.listener;

import java.util.EventListener;

/** セッションの属性の変更を取り扱うリスナーインタフェース jakarta.servlet.http.HttpSessionAttributeListener相当 */
public interface IHttpSessionContextAttrEventListener extends EventListener {

  /**
   * セッションに属性が追加された時の呼び出し。
   * @param sce セションコンテキストイベント
   */
  public void sessionContextAttrAdded(HttpSessionContextAttrEvent sce);

  /**
   * セッションに属性が置き換えられた時の呼び出し。
   * @param sce セションコンテキストイベント
   */
  public void sessionContextAttrReplaced(HttpSessionContextAttrEvent sce);

  /**
   * セッションから属性が削除された時の呼び出し。
   * @param sce セションコンテキストイベント
   */
  public void sessionContextAttrRemoved(HttpSessionContextAttrEvent sce);
}
