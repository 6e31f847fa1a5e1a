package jp.norsavia.firecat.listener;

import java.util.EventListener;

/** WeppliContextイベントを取扱うリスナーインタフェース */
public interface IWeppliContextEventListener extends EventListener {

  /**
   * WeppliContextが初期化された時に呼び出される。
   * @param sce WeppliContextイベント
   */
  public void weppliContextCreated(WeppliContextEvent sce);

  /**
   * WeppliContextが破棄される時に呼び出される。
   * @param sce WeppliContextイベント
   */
  public void weppliContextDestroyed(WeppliContextEvent sce);
}
