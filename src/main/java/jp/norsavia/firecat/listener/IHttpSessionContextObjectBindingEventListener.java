package jp.norsavia.firecat.listener;

import java.util.EventListener;

/**
* セッション属性のオブジェクトの変化を取り扱うリスナー。
* セッションにオブジェクトが追加されたり
* 削除された時に通知を受ける。<BR>
*/
public interface IHttpSessionContextObjectBindingEventListener extends EventListener {

  /**
   * このリスナーが有効なセッションのオブジェクトとして
   * 追加された時に呼び出される。
   * @param event できごと。オブジェクトを取り出すには、event.getAttrValue()を行う。
   */
  public void sessionContextValueBound(HttpSessionContextAttrEvent event);

  /**
   * このリスナーが有効なセッションのオブジェクトとして
   * 削除された時に呼び出される。
   * @param event できごと。オブジェクトを取り出すには、event.getAttrValue()を行う。
   */
  public void sessionContextValueUnbound(HttpSessionContextAttrEvent event);
}
