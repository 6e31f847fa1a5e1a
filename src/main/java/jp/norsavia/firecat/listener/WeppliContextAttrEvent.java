package jp.norsavia.firecat.listener;

import jp.norsavia.weppli.IWeppliContext;

/** WeppliContextのオブジェクトの変更イベント。 */
public class WeppliContextAttrEvent extends WeppliContextEvent {

  private String attr_name = null;
  private Object attr_value = null;

  /**
   * コンストラクタ。
   * @param weppliContext Weppliサーバーコンテキスト
   * @param attr_name 追加・削除される属性キー
   * @param attr_value 追加・削除される属性オブジェクト
   */
  public WeppliContextAttrEvent(IWeppliContext weppliContext, String attr_name, Object attr_value) {
    // The Weppli context is the event source; a null context fails in EventObject.
    super(weppliContext);
    // Name and value are kept as given and cannot change afterwards.
    this.attr_name = attr_name;
    this.attr_value = attr_value;
  }

  /**
   * 属性が追加または削除されたキーを問い合わす。
   * @return 属性キー
   */
  public String getAttrName() {
    return attr_name;
  }

  /**
   * 属性が追加または削除された値を問い合わす。
   * @return 属性値
   */
  public Object getAttrValue() {
    return attr_value;
  }
}
