package jp.norsavia.firecat.listener;

import java.util.EventListener;

/** セッションの処理を取扱うリスナーインタフェース jakarta.servlet.http.HttpSessionActivationListener相当 */
public interface IHttpSessionContextActivationEventListener extends EventListener {

  /**
   * あるセッションに関連づけられたオブジェクトが、
   * アプリケーションサーバー上のJVM間を移行しようとすることを通知する。
   * セッションに関連付けられたすべての {@code IHttpSessionContextActivationEventListener} インタフェースにこのメソッドを発行する。
   * @param sce セッションイベント
   */
  public void sessionContextWillPassivate(HttpSessionContextEvent sce);

  /**
   * あるセッションが関連づけられたオブジェクトが、
   * アプリケーションサーバー上のJVM間を移行したことを通知する。
   * セッションに関連付けられたすべての {@code IHttpSessionContextActivationEventListener} インタフェースにこのメソッドを発行する。
   * @param sce セッションイベント
   */
  public void sessionContextDidReactivate(HttpSessionContextEvent sce);
}
