/*
 * Base event for Weppli context notifications; the context is both the EventObject source and the
 * value getSessionContext returns.
 */
package jp.norsavia.firecat.listener;

import java.util.EventObject;

import jp.norsavia.weppli.IWeppliContext;

/** WeppliContextのイベントの親クラス jakarta.servlet.ServletContextEvent類比 */
public class WeppliContextEvent extends EventObject {

  private IWeppliContext weppliContext = null;

  /**
   * コンストラクタ
   * ServletでなくJavaWebletとしてのWeppliContextを参照
   * @param weppliContext Webpliコンテキスト
   */
  public WeppliContextEvent(IWeppliContext weppliContext) {
    // EventObject throws IllegalArgumentException on a null source, so a context is required.
    super(weppliContext);
    this.weppliContext = weppliContext;
  }

  /**
   * Weppliサーバーコンテキストを取り出す。
   * @return Webpliサーバーコンテキスト
   */
  public IWeppliContext getSessionContext() {
    return weppliContext;
  }
}
