/*
 * Turns an EndPointFilter element into a LoadingInfoImpl that names the filter class and carries
 * string attributes, and keeps the filter listener in step with it. Before child nodes are
 * processed, the info is rebuilt when none exists or when class_name, priority, sib_priority or
 * fg_delegate changed, and the old info's attributes are copied across. InitStrAttr children then
 * report their attributes back through attrChanged and attrRemoved, which write into the current
 * info. After the children, a set update flag makes the listener receive an add or an update, and
 * rollback restores the info saved at the start of the pass.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.LoadingInfoImpl;
import jp.norsavia.firecat.filter.IEndPointFilterInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * エンドポイントフィルターおよびその初期化属性（InitStrAttr）を包むカートン
 */
public class EndPointFilterCarton extends ACartonBase implements
		IStrAttrActionListener {

	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private IEndPointFilterInfoActionListener iEndPointFilterInfoActionListener = null;
	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;

	private FilePriorityCard filePriorityCard = null;

	/**
	 * Set when the info was rebuilt or a child reported a changed attribute; cleared once the
	 * listener has been notified, or on rollback.
	 */
	private boolean fg_loading_init_attr_context_update = false;

	/**
	 * Runs only on the first call; unlike ContentTypeMapCarton, fg_delegate defaults to "false"
	 * here.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) { //初期化が完了していない場合のみ
				//子カートン生成のための初期化コンテキストの保存
				initAttrContext = p_initAttrContext;
				//階層・優先順の取得,hierarchy_priority_strフィールドセット
				hierarchy_priority_str = Integer.toString(Integer
						.parseInt((String) p_initAttrContext
								.getAttr("parent_hierarchy_priority")) + 1);

				iEndPointFilterInfoActionListener = (IEndPointFilterInfoActionListener) p_initAttrContext
						.getAttr("iEndPointFilterInfoActionListener");
				filePriorityCard = (FilePriorityCard) p_initAttrContext
						.getAttr("file_priority_card");

				super.idt_attr_name = "idt_name";
				super.element_name = "EndPointFilter";
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_name", "DEFAULT",
						strValChecker);
				super.hotAttrContainer.addNewAttr("class_name", "",
						strValChecker);
				super.hotAttrContainer.addNewAttr("priority", "0",
						intValChecker);
				super.hotAttrContainer.addNewAttr("sib_priority", "0",
						intValChecker);
				super.hotAttrContainer.addNewAttr("fg_delegate",
						"false", boolValChecker);
				super.hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited = true;
			}
		}
	}

	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		// Text and comment nodes produce null, meaning no child carton.
		if (new_node_name.equals("#text") || new_node_name.equals("#comment")) { //テキスト・コメントの場合は無視
			;
		} else {
			if (new_node_name.equals("InitStrAttr")) {
				// The child gets this carton's hierarchy priority as its parent priority and this
				// carton as its attribute listener, so its attribute reports reach attrChanged and
				// attrRemoved.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("parent_hierarchy_priority",
						hierarchy_priority_str);
				temp_initAttrContext.setAttr("iStrAttrActionListener", this); //リスナ登録
				ret_hotConfigurable = new InitStrAttrCarton(); //カートンインスタンス生成
				ret_hotConfigurable.init(temp_initAttrContext);
				// The child is begun and given its node at once, before this method returns it.
				ret_hotConfigurable.beginConfig(); //設定開始
				ret_hotConfigurable.updateConfig(newNode);
			} else {
				throw new ConfigException("Unexpected Node: "
						+ newNode.getNodeName());
			}
		}
		return ret_hotConfigurable;
	}

	/**
	 *  LoadingInfoImplを再生成する必要があるかを判断し、必要なら生成する
	 */
	protected void processBeforeUpdateChildNodes()
			throws ConfigException {
		if (loadingInfoImpl == null
				|| hotAttrContainer.hasAttrChange("class_name") //info未作成またはクラス名に変更がある場合
				|| hotAttrContainer.hasAttrChange("priority")
				|| hotAttrContainer.hasAttrChange("sib_priority")
				|| hotAttrContainer.hasAttrChange("fg_delegate")) {
			String temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
			String temp_class_name = hotAttrContainer
					.getAttrValue("class_name");
			String temp_delegate_priority_str = "0";
			String temp_usr_specified_priority_str = hotAttrContainer
					.getAttrValue("priority");
			String temp_sib_priority_str = hotAttrContainer
					.getAttrValue("sib_priority");
			// The delegate priority becomes "1" only for the exact text "true".
			if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			//loadingInfoインスタンスの生成
			old_loadingInfoImpl = loadingInfoImpl;
			loadingInfoImpl = new LoadingInfoImpl(temp_idt_name,
					filePriorityCard, temp_delegate_priority_str,
					temp_usr_specified_priority_str, hierarchy_priority_str, temp_sib_priority_str );
			loadingInfoImpl.setLoadClassName(temp_class_name);
			// Unchanged InitStrAttr children report nothing, so the new info starts with the old one's.
			if (old_loadingInfoImpl != null) {
				for (String attr_name : old_loadingInfoImpl.getAttrNames()) {
					loadingInfoImpl.setAttr(attr_name, old_loadingInfoImpl.getAttr(attr_name));
				}
			}
			fg_loading_init_attr_context_update = true;
		}
	}

	protected void processAfterUpdateChildNodes()
			throws ConfigException {
		if (fg_loading_init_attr_context_update) { //loadingInfoが生成または更新されていたら
			// Because processBeginConfig saved the current info, a pass that only changed child
			// attributes arrives here with old and new being the same object, and the listener
			// gets an update from that info to itself.
			if (old_loadingInfoImpl != null) {
				iEndPointFilterInfoActionListener.updateEndPointFilterInfo(
						old_loadingInfoImpl, loadingInfoImpl);
			} else {
				iEndPointFilterInfoActionListener
						.addEndPointFilterInfo(loadingInfoImpl);
			}
			fg_loading_init_attr_context_update = false;
		}
	}

	protected void processDestroy() {
		//ここでinfoを削除
		iEndPointFilterInfoActionListener
				.removeEndPointFilterInfo(loadingInfoImpl);
	}

	/**
	 * Saving the current info lets rollback tell whether this pass replaced it.
	 */
	protected void processBeginConfig() {
		old_loadingInfoImpl = loadingInfoImpl;
	}

	protected void processRollbackConfig() {
		// Reverts only when a rebuild replaced the info: the listener swaps back to the saved info
		// and the field is restored.
		if (old_loadingInfoImpl != null && old_loadingInfoImpl != loadingInfoImpl) {
			iEndPointFilterInfoActionListener.updateEndPointFilterInfo(
					loadingInfoImpl, old_loadingInfoImpl);
			loadingInfoImpl = old_loadingInfoImpl;
			old_loadingInfoImpl = null;
		}
		if (fg_loading_init_attr_context_update) { //loadingInfoが生成または更新されていたら
			fg_loading_init_attr_context_update = false;
		}
	}

	public void attrChanged(String key, String value) {
		if (!fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = true;
		}
		loadingInfoImpl.setAttr(key, value);
	}

	/**
	 * Removes the attribute from the current info without setting the update flag.
	 */
	public void attrRemoved(String key) {
		loadingInfoImpl.removeAttr(key);
	}

}
