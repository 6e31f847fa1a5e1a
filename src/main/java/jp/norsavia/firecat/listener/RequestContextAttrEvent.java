package jp.norsavia.firecat.listener;

import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IWeppliContext;

/** オブジェクトイベント */
public class RequestContextAttrEvent extends RequestContextEvent {

  private String attr_name = null;
  private Object attr_value = null;

  /**
   * コンストラクタ。
   * @param wepplicontext Weppliコンテキスト
   * @param request リクエストコンテキスト
   * @param attr_name 属性名
   * @param attr_value 属性オブジェクト
   */
  public RequestContextAttrEvent(IWeppliContext wepplicontext, IHttpWebletRequest request, String attr_name, Object attr_value) {
    // The request, not the context, becomes the EventObject source, so a null request fails in the
    // parent constructor.
    super(wepplicontext, request);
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
