package jp.norsavia.firecat.listener;

import java.util.EventListener;

/** セション処理を取扱うリスナーインタフェース jakarta.servlet.http.HttpSessionListener相当 */
public interface IHttpSessionContextEventListener extends EventListener {

  /**
   * セッションが作成された時に呼び出される。<BR>
   * @param sce セッションイベント
   */
  public void sessionContextCreated(HttpSessionContextEvent sce);

  /**
   * セッションが破棄される時に呼び出される。
   * @param sce セッションイベント
   */
  public void sessionContextDestroyed(HttpSessionContextEvent sce);
}
