/*
 * Abstract base for NSP pages built on AWeblet, holding an attribute context, an initialization
 * flag, the Weppli context and the page tag manager. The tag manager is null until
 * setPageTagManager supplies it.
 */
package jp.norsavia.weppli.nsp;

import jp.norsavia.util.AttrContext;
import jp.norsavia.weppli.AWeblet;
import jp.norsavia.weppli.IWeppliContext;
import jp.norsavia.weppli.nsp.INspPage;

public abstract class ANspPage extends AWeblet implements INspPage {

  /**
   * ページ属性コンテキスト。
   */
  private jp.norsavia.util.AttrContext initAttrContext = null;

  /**
   * 初期化が済んでいるかどうかを示すフラグ。
   */
  private boolean fg_class_inited = false;

  /**
   * Weppliランタイムにアクセスするためのコンテキスト。
   */
  private IWeppliContext weppiContext = null;

  /**
   * The generated page script takes its tags from this manager.
   */
  protected IPageTagManager pageTagManager = null;

  /**
   * コンストラクタ。
   */
  public ANspPage() {
    super();
  }

  public void setPageTagManager( IPageTagManager p_pageTagManager ) {
    // Stored as given with no null check, so it must be set before any page code asks it for tags.
    pageTagManager = p_pageTagManager;
  }

  /**
   * クラスを初期化します。
   */
  public void init( AttrContext p_initAttrContext ) {

      synchronized( this ) {
      }
  }

}
