/*
 * Keeps one filter mapping, meaning a pattern tied to a filter name with priorities, and reports
 * it to the filter-map listener from the init context. init prepares the attributes once.
 * processAfterUpdateChildNodes creates a LoadingMapInfoImpl on the first pass or after a relevant
 * change, and announces it as an add or as a replacement. The previous info stays available from
 * that point until the next processBeginConfig so that processRollbackConfig can reinstate it, and
 * processDestroy withdraws the current one.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.LoadingMapInfoImpl;
import jp.norsavia.firecat.filter.IFilterMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class FilterMapCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	private boolean fg_class_inited = false;

	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;

	private IFilterMapInfoActionListener iFilterMapInfoActionListener = null;

	private FilePriorityCard filePriorityCard = null;

	/**
	 * Guarded by a flag under the instance lock, so only the first context is used.
	 * parent_hierarchy_priority must parse as an int; a value of "0" yields this element's level
	 * "1".
	 */
	public void init (final AttrContext attrContext) {
		synchronized (this) {
			if (this.fg_class_inited == false) {
				this.initAttrContext = attrContext;

				this.hierarchy_priority_str =
					new StringBuilder().append (Integer.parseInt (
							(String)attrContext.getAttr ("parent_hierarchy_priority")
						) + 1).toString ();

				this.iFilterMapInfoActionListener = (IFilterMapInfoActionListener)
					attrContext.getAttr ("iFilterMapInfoActionListener");

				this.filePriorityCard = (FilePriorityCard)attrContext.getAttr ("file_priority_card");

				this.idt_attr_name = "idt_name";
				this.element_name = "FilterMap";

				// Omitted attributes take these defaults, such as map_pattern "*" and priority
				// "0".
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
	 * Only a change to map_pattern, filter_name or priority, or the absence of any info yet,
	 * causes a rebuild; all attribute values are then read afresh.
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

			// Delegate priority is "1" only for the exact value "true", and "0" otherwise.
			if (this.hotAttrContainer.getAttrValue ("fg_delegate").equals ("true")) {
				temp_delegate_priority_str = "1";
			}

			if (this.hotAttrContainer.getAttrValue ("fg_hanging_token_part_of_path_info").equals ("true")) {
				temp_fg_hanging_token_part_of_path_info = true;
			}

			// The outgoing info is kept both for the listener's update call and for rollback.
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

			if (this.old_loadingMapInfoImpl != null) {
				this.iFilterMapInfoActionListener.updateFilterMapInfo (
					this.old_loadingMapInfoImpl,
					this.loadingMapInfoImpl);
			}
			else {
				this.iFilterMapInfoActionListener.addFilterMapInfo (this.loadingMapInfoImpl);
			}
		}
	}

	/**
	 * Dropping the saved info confines rollback to a replacement made in this pass.
	 */
	protected void processBeginConfig () {
		this.old_loadingMapInfoImpl = null;
	}

	/**
	 * Swaps back by asking the listener to replace the new info with the saved one, then restores
	 * the field.
	 */
	protected void processRollbackConfig () {
		if (this.old_loadingMapInfoImpl != null) {
			this.iFilterMapInfoActionListener.updateFilterMapInfo (
				this.loadingMapInfoImpl,
				this.old_loadingMapInfoImpl);

			this.loadingMapInfoImpl = this.old_loadingMapInfoImpl;
			this.old_loadingMapInfoImpl = null;
		}
	}

	/**
	 * The listener removes whatever info is current at destroy time.
	 */
	protected void processDestroy () {
		this.iFilterMapInfoActionListener.removeFilterMapInfo (this.loadingMapInfoImpl);
	}
}
