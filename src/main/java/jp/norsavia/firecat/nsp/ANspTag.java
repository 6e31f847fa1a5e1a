/*
 * Base class for NSP tags that keeps each tag's string attributes and the request, response, page
 * and Weppli contexts it runs against. The attribute store is created in the constructor and
 * emptied by initTagAttrs so an instance can be reused. setTagContext must run before the cached
 * request, response and context fields are read, because they stay null until then. The lifecycle
 * handlers do nothing but return 1, except handleAfterBodyEval, which by default appends this
 * tag's body buffer text to the parent tag's body buffer.
 */
package jp.norsavia.firecat.nsp;

import jp.norsavia.util.StrAttrContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;
import jp.norsavia.weppli.nsp.IPageContext;
import jp.norsavia.weppli.nsp.ntag.ATag;
import jp.norsavia.weppli.nsp.ntag.ITag;
import jp.norsavia.weppli.nsp.ntag.ITagContext;

/**
 * NSPで使用するタグライブラリ用の基底クラスです。
 */
public abstract class ANspTag extends jp.norsavia.weppli.nsp.ntag.ATag {

  /**
   * このタグの属性群。
   */
  protected jp.norsavia.util.StrAttrContext tagAttrContext = null;
  /**
   * このタグのタグコンテキスト。
   */
  protected ITagContext tagContext = null;
  /**
   * このタグのHTTPリクエスト。
   */
  protected IHttpWebletRequest request = null;
  /**
   * このタグのHTTPレスポンス。
   */
  protected IHttpWebletResponse response = null;
  /**
   * このタグのページコンテキスト。
   */
  protected IPageContext pageContext = null;
  /**
   * このタグのWeppliコンテキスト。
   */
  protected IWeppliContext weppliContext = null;
  /**
   * BODY評価後、自動的にBODYバッファを親タグに渡すかどうか。デフォルトはtrueです。
   */
  protected boolean fg_print_body_after_body_eval = true;

  public ANspTag() {
    // Each instance gets its own attribute store, so attributes set on one tag never show up on
    // another.
    tagAttrContext = new jp.norsavia.util.StrAttrContext();
  }

  public boolean isPrintBodyAfterBodyEval() {
    return fg_print_body_after_body_eval;
  }

  public void setPrintBodyAfterBodyEval( boolean fg_print_body_after_body_eval ) {
    this.fg_print_body_after_body_eval = fg_print_body_after_body_eval;
  }

  public ITagContext getTagContext() {
    return tagContext;
  }

  public void setTagContext( ITagContext p_iTagContext ) {
    tagContext = p_iTagContext;
    // These four values are read once from the tag context here, so calling setTagContext again is
    // the only way to refresh them; a null context throws NullPointerException at this line.
    request = tagContext.getRequest();
    response = tagContext.getResponse();
    pageContext = tagContext.getPageContext();
    weppliContext = tagContext.getWeppliContext();
  }

  public void initTagAttrs() {
    tagAttrContext.removeAllAttrs();
  }

  /**
   * サブタグのリセット時に追加処理が必要なときにオーバーライドします。
   */
  public void subInitTagAttrs() {}

  public String getTagAttr( String p_attr_name ) {
    return tagAttrContext.getAttr( p_attr_name );
  }

  public String getTagAttr( String p_attr_name, String p_default_value ) {
    String ret_value = getTagAttr( p_attr_name );
    // Example: an attribute stored as "" or as the literal text "null" counts as absent, so
    // getTagAttr("size", "10") returns "10".
    if( ! isSpecified( ret_value ) ) {
      ret_value = p_default_value;
    }
    return ret_value;
  }

  public void setTagAttr( String p_attr_name, String p_attr_value ) {
    tagAttrContext.setAttr( p_attr_name, p_attr_value );
  }

  public int handleStartTag() {
    // The base handlers only return 1; subclasses override them to act at each stage.
    return 1;
  }

  public int handleBeforeBodyEval() {
    return 1;
  }

  public int handleAfterBodyEval() {
    if( fg_print_body_after_body_eval ) {
      // Turning this flag off with setPrintBodyAfterBodyEval(false) keeps the evaluated body out
      // of the parent's output.
      this.getParentBodyBuffer().print( bodyBuffer.getBufferAsStr() );
    }
    return 1;
  }

  public int handleEndTag() {
    return 1;
  }

  /**
   * このタグの親タグをたどり、指定したクラスのインスタンスである最も近い祖先タグを取得します。
   */
  public ITag findAncestorWhichIsAnInstanceOf( Class cls ) {
    ITag ret_tag = null;
    ITag curr_tag = this;
    // A null class returns null at once, without walking the parent chain.
    if( cls == null ) return ret_tag;
    for( ; ; ) {
      // The walk starts at the parent, so this tag itself never matches even when it is an
      // instance of cls; reaching the root (null parent) ends the search with null.
      curr_tag = curr_tag.getParentTag();
      if( curr_tag == null ) break;
      if( cls.isInstance( curr_tag ) ) {
        ret_tag = curr_tag;
        break;
      }
    }
    return ret_tag;
  }

  public boolean isSpecified( String p_value ) {
    boolean result = false;
    // The literal string "null" is treated like null and "", so text produced from a null value
    // reads as unspecified.
    if(
        ( p_value != null ) &&
        ( !p_value.equals( "" ) ) &&
        ( !p_value.equals( "null" ) )
        ) {
      result = true;
    }

    return result;
  }

}
