/*
 * Keeps one end-point filter mapping, read from the element's attributes and registered with the
 * listener found in the init context. init sets up the attribute table once. On each config pass,
 * processAfterUpdateChildNodes builds a fresh LoadingMapInfoImpl when needed and hands it to the
 * listener, either as an add or as a replacement of the previous info. The replaced info is held
 * until the next processBeginConfig so processRollbackConfig can swap it back, and processDestroy
 * withdraws whichever info is current.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.LoadingMapInfoImpl;
import jp.norsavia.firecat.filter.IEndPointFilterMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class EndPointFilterMapCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	private boolean fg_class_inited = false;

	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;

	private IEndPointFilterMapInfoActionListener iEndPointFilterMapInfoActionListener = null;

	private FilePriorityCard filePriorityCard = null;

	/**
	 * The body runs once per instance under the instance lock, so later calls keep the first
	 * context. The context must hold parent_hierarchy_priority as a decimal string, because
	 * Integer.parseInt throws NumberFormatException on anything else, null included.
	 */
	public void init (final AttrContext attrContext) {
		synchronized (this) {
			if (this.fg_class_inited == false) {
				this.initAttrContext = attrContext;

				// This element sits one level below its parent: a parent_hierarchy_priority of "2"
				// gives "3".
				this.hierarchy_priority_str =
					new StringBuilder().append (Integer.parseInt (
							(String)attrContext.getAttr ("parent_hierarchy_priority")
						) + 1).toString ();

				this.iEndPointFilterMapInfoActionListener = (IEndPointFilterMapInfoActionListener)
					attrContext.getAttr ("iEndPointFilterMapInfoActionListener");

				this.filePriorityCard = (FilePriorityCard)attrContext.getAttr ("file_priority_card");

				this.idt_attr_name = "idt_name";
				this.element_name = "EndPointFilterMap";

				// Each attribute gets a default, used when the element omits it, and a checker for
				// its type; priority and sib_priority go through the integer checker.
				this.hotAttrContainer = new HotAttrContainer ();
				this.hotAttrContainer.addNewAttr ("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr ("map_pattern", "*", strValChecker);
				this.hotAttrContainer.addNewAttr ("filter_name", "", strValChecker);
				this.hotAttrContainer.addNewAttr ("priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr ("sib_priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr ("fg_delegate", "false", boolValChecker);
				this.hotAttrContainer.addNewAttr ("fg_hanging_token_part_of_path_info", "false", boolValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer ();
				this.fg_class_inited = true;
			}
		}
	}


	/**
	 * A new info is built on the first pass or when map_pattern, filter_name or priority changed;
	 * the other attributes are read only as part of such a rebuild.
	 */
	protected void processAfterUpdateChildNodes () throws ConfigException {
		if (this.loadingMapInfoImpl == null
		|| this.hotAttrContainer.hasAttrChange ("map_pattern")
		|| this.hotAttrContainer.hasAttrChange ("filter_name")
		|| this.hotAttrContainer.hasAttrChange ("priority")) {
			String temp_idt_name = this.hotAttrContainer.getAttrValue ("idt_name");
			String temp_idt_load_name = this.hotAttrContainer.getAttrValue ("filter_name");
			String temp_map_pattern = this.hotAttrContainer.getAttrValue ("map_pattern");
			String temp_delegate_priority_str = "0";
			String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue ("priority");
			String temp_sib_priority_str = this.hotAttrContainer.getAttrValue ("sib_priority");
			boolean temp_fg_hanging_token_part_of_path_info = false;

			// Only the exact string "true" selects delegate priority "1"; any other value leaves
			// "0".
			if (this.hotAttrContainer.getAttrValue ("fg_delegate").equals ("true")) {
				temp_delegate_priority_str = "1";
			}

			if (this.hotAttrContainer.getAttrValue ("fg_hanging_token_part_of_path_info").equals ("true")) {
				temp_fg_hanging_token_part_of_path_info = true;
			}

			// Keeping the outgoing info lets rollback restore it and gives the listener both sides
			// of the replacement.
			this.old_loadingMapInfoImpl = this.loadingMapInfoImpl;
			this.loadingMapInfoImpl = new LoadingMapInfoImpl (
				temp_idt_name,
				temp_idt_load_name,
				temp_map_pattern,
				this.filePriorityCard,
				temp_delegate_priority_str,
				temp_usr_specified_priority_str,
				this.hierarchy_priority_str,
				temp_sib_priority_str,
				temp_fg_hanging_token_part_of_path_info);

			// With no earlier info this is the first load, so the listener gets an add instead of
			// an update.
			if (this.old_loadingMapInfoImpl != null) {
				this.iEndPointFilterMapInfoActionListener.updateEndPointFilterMapInfo (
					this.old_loadingMapInfoImpl,
					this.loadingMapInfoImpl);
			}
			else {
				this.iEndPointFilterMapInfoActionListener.addEndPointFilterMapInfo (this.loadingMapInfoImpl);
			}
		}
	}

	/**
	 * Clearing here limits rollback to a replacement made in the current pass.
	 */
	protected void processBeginConfig () {
		this.old_loadingMapInfoImpl = null;
	}

	/**
	 * The listener is told to replace the new info with the old, with the arguments in reverse
	 * order to the update in processAfterUpdateChildNodes.
	 */
	protected void processRollbackConfig () {
		if (this.old_loadingMapInfoImpl != null) {
			this.iEndPointFilterMapInfoActionListener.updateEndPointFilterMapInfo (
				this.loadingMapInfoImpl,
				this.old_loadingMapInfoImpl);

			this.loadingMapInfoImpl = this.old_loadingMapInfoImpl;
			this.old_loadingMapInfoImpl = null;
		}
	}

	/**
	 * Removes the current info, which after a rollback is the restored one.
	 */
	protected void processDestroy () {
		this.iEndPointFilterMapInfoActionListener.removeEndPointFilterMapInfo (this.loadingMapInfoImpl);
	}
}
