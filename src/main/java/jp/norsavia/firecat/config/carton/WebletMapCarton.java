/*
 * Turns one WebletMap element, which has no children, into a LoadingMapInfoImpl. It registers that
 * info with an IWebletMapInfoActionListener taken from the init context. Each update rebuilds the
 * info when it does not exist yet or a key attribute changed, and reports it as an add or an
 * update. old_loadingMapInfoImpl is cleared at the start of every cycle, so a rollback reverts
 * only an info built during that cycle.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.LoadingMapInfoImpl;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.weblet.IWebletMapInfoActionListener;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class WebletMapCarton 
	extends AChildlessCartonBase {

	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	/**
	 * Set only when the current cycle replaced the info; null otherwise.
	 */
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;
	private IWebletMapInfoActionListener iWebletMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard=null;

	public WebletMapCarton() {
	}

	public void init(AttrContext p_initAttrContext) {

		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				// Example: parent "0" gives "1".
				hierarchy_priority_str = Integer.parseInt((String) p_initAttrContext
						.getAttr("parent_hierarchy_priority")) + 1 + "";
				iWebletMapInfoActionListener = 
					(IWebletMapInfoActionListener) p_initAttrContext.getAttr("iWebletMapInfoActionListener");
				filePriorityCard=(FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");
				idt_attr_name = "idt_name";
				element_name = "WebletMap";
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_name","DEFAULT",strValChecker);
				// Defaults to "*".
				hotAttrContainer.addNewAttr("map_pattern","*", strValChecker);
				hotAttrContainer.addNewAttr("weblet_name", "",strValChecker);
				hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
				hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info", "false", boolValChecker);
				hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited=true;
			}
		}
	}

    // ** hook method
	protected void processAfterUpdateChildNodes()
	throws ConfigException{
		// A rebuild happens only on the first update or a change to map_pattern, weblet_name or
		// priority; a change to any other attribute alone does not produce a new info.
		if(	loadingMapInfoImpl==null || hotAttrContainer.hasAttrChange("map_pattern") ||
			hotAttrContainer.hasAttrChange("weblet_name") || 
			hotAttrContainer.hasAttrChange("priority") ){
	        String temp_idt_name=hotAttrContainer.getAttrValue("idt_name");
			String temp_idt_load_name=hotAttrContainer.getAttrValue("weblet_name");
			String temp_map_pattern=hotAttrContainer.getAttrValue("map_pattern");
			String temp_delegate_priority_str="0";
			String temp_usr_specified_priority_str=hotAttrContainer.getAttrValue("priority");
			String temp_sib_priority_str=hotAttrContainer.getAttrValue("sib_priority");
			boolean temp_fg_hanging_token_part_of_path_info=false;
			// Exact "true" gives delegate priority "1", otherwise "0".
			if(hotAttrContainer.getAttrValue("fg_delegate").equals("true")){
				temp_delegate_priority_str="1";
			}
			// Exact "true" sets the flag; anything else leaves it false.
			if(hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true")){
				temp_fg_hanging_token_part_of_path_info=true;
			}
			old_loadingMapInfoImpl=loadingMapInfoImpl;
			loadingMapInfoImpl = new LoadingMapInfoImpl(
				temp_idt_name,
				temp_idt_load_name,
				temp_map_pattern,
                filePriorityCard,
				temp_delegate_priority_str,
				temp_usr_specified_priority_str,
				hierarchy_priority_str,
				temp_sib_priority_str,
				temp_fg_hanging_token_part_of_path_info
				);
				// The listener gets an update when an older info existed, otherwise an add.
				if (old_loadingMapInfoImpl != null) {
					iWebletMapInfoActionListener.updateWebletMapInfo(
							old_loadingMapInfoImpl, loadingMapInfoImpl);
				} else {
					iWebletMapInfoActionListener.addWebletMapInfo(loadingMapInfoImpl);
				}
		}
	}

    protected void processBeginConfig() {
		// Makes a later rollback a no-op unless this cycle builds a new info.
		old_loadingMapInfoImpl = null;
	}

    protected void processRollbackConfig() {
		if (old_loadingMapInfoImpl != null) {
			// The arguments are reversed from the update call, taking the listener from the new
			// info back to the old one.
			iWebletMapInfoActionListener.updateWebletMapInfo(loadingMapInfoImpl,
					old_loadingMapInfoImpl);
			loadingMapInfoImpl = old_loadingMapInfoImpl;
			old_loadingMapInfoImpl = null;
		}
	}

	protected void processDestroy() {
		// Removes the info that is current at destroy time.
		iWebletMapInfoActionListener.removeWebletMapInfo(loadingMapInfoImpl);
	}
}
