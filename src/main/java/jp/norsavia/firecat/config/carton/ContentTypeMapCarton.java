/*
 * Turns one ContentTypeMap element, which maps file extensions to a content type, into a
 * ContentTypeMapInfoImpl and keeps the registered listener in step with it. init runs once and
 * declares the element's attributes and their defaults. After each update the info is rebuilt when
 * needed and passed to the listener as an add or an update. Rollback swaps the previous info back
 * in, destroy removes the current one, and the element accepts no children.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.page.ContentTypeMapInfoImpl;
import jp.norsavia.firecat.page.IContentTypeMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.config.ConfigException;

/**
 * Content-Typeマップ（拡張子とContent-Typeの対応）のカートン
 */
public class ContentTypeMapCarton extends AChildlessCartonBase {

	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private ContentTypeMapInfoImpl contentTypeMapInfoImpl = null;
	private ContentTypeMapInfoImpl old_contentTypeMapInfoImpl = null;

	private IContentTypeMapInfoActionListener iContentTypeMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	/**
	 * Runs its body only on the first call. The hierarchy priority is the parent's plus one, e.g.
	 * a parent of "2" gives "3", and a missing or non-numeric parent value makes parseInt throw
	 * NumberFormatException.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) { //初期化が完了していない場合のみ
				//初期化コンテキストの保存
				initAttrContext = p_initAttrContext;
				//階層・優先順の取得,hierarchy_priority_strフィールドセット
				hierarchy_priority_str = Integer.toString(Integer
						.parseInt((String) p_initAttrContext
								.getAttr("parent_hierarchy_priority")) + 1);

				iContentTypeMapInfoActionListener = (IContentTypeMapInfoActionListener) p_initAttrContext
						.getAttr("iContentTypeMapInfoActionListener");
				filePriorityCard = (FilePriorityCard) p_initAttrContext
						.getAttr("file_priority_card");

				idt_attr_name = "idt_name";
				element_name = "ContentTypeMap";
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_name", "DEFAULT",
						strValChecker);
				hotAttrContainer.addNewAttr("ext_types", "*", strValChecker);
				hotAttrContainer.addNewAttr("content_type", "", strValChecker);
				hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				hotAttrContainer.addNewAttr("fg_delegate", "true",
						boolValChecker);
				hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited = true;
			}
		}
	}

	/**
	 * Only ext_types, content_type and priority are checked for changes when deciding whether to
	 * build a new info.
	 */
	protected void processAfterUpdateChildNodes()
			throws ConfigException {
		//ここでMapInfoを追加または更新
		if (contentTypeMapInfoImpl == null || hotAttrContainer.hasAttrChange("ext_types") || hotAttrContainer.hasAttrChange("content_type") || hotAttrContainer.hasAttrChange("priority") ) { //info未作成または属性に変更がある場合
			String temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
			String temp_ext_types = hotAttrContainer.getAttrValue("ext_types");
			String temp_content_type = hotAttrContainer.getAttrValue("content_type");
			String temp_delegate_priority_str = "0";
			String temp_usr_specified_priority_str = hotAttrContainer.getAttrValue("priority");
			String temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
			// The delegate priority is "1" only when fg_delegate is exactly "true", and "0"
			// otherwise.
			if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			//infoの生成
			old_contentTypeMapInfoImpl = contentTypeMapInfoImpl;
			contentTypeMapInfoImpl = new ContentTypeMapInfoImpl(temp_idt_name,GenUtils.parseCommaDelimitedToStrArray(temp_ext_types),temp_content_type,filePriorityCard,temp_delegate_priority_str,temp_usr_specified_priority_str,hierarchy_priority_str,temp_sib_priority_str);
			//info登録
			if (old_contentTypeMapInfoImpl != null) {
				iContentTypeMapInfoActionListener.updateContentTypeMapInfo(old_contentTypeMapInfoImpl, contentTypeMapInfoImpl);
			} else {
				iContentTypeMapInfoActionListener.addContentTypeMapInfo(contentTypeMapInfoImpl);
			}

		}
	}

	/**
	 * Clearing the saved info means a rollback undoes only a replacement made during this
	 * configuration pass.
	 */
	protected void processBeginConfig() {
		old_contentTypeMapInfoImpl = null;
	}

	protected void processRollbackConfig() {
		// The listener is told to swap the new info back to the old one before the field is
		// restored, and the saved info is cleared so a second rollback does nothing.
		if (old_contentTypeMapInfoImpl != null) {
			iContentTypeMapInfoActionListener.updateContentTypeMapInfo(contentTypeMapInfoImpl,old_contentTypeMapInfoImpl);
			contentTypeMapInfoImpl = old_contentTypeMapInfoImpl;
			old_contentTypeMapInfoImpl = null;
		}
	}


	protected void processDestroy() {
		//ここでinfoを削除
		iContentTypeMapInfoActionListener.removeContentTypeMapInfo(contentTypeMapInfoImpl);
	}

}
