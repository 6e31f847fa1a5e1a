/*
 * Keeps one filter definition: its class name, its priorities, and init string attributes supplied
 * by nested InitStrAttr elements. Before the children update, processBeforeUpdateChildNodes builds
 * a fresh LoadingInfoImpl when the element's own attributes changed. The children then report
 * through attrChanged and attrRemoved into the current info. Afterwards,
 * processAfterUpdateChildNodes tells the filter listener once if anything was rebuilt or changed.
 * fg_loading_init_attr_context_update carries that pending-change state across these steps, and
 * old_loadingInfoImpl holds the info from the start of the pass for rollback.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.LoadingInfoImpl;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class FilterCarton extends ACartonBase implements IStrAttrActionListener {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	private boolean fg_class_inited = false;

	private IFilterInfoActionListener iFilterInfoActionListener = null;

	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;

	private FilePriorityCard filePriorityCard = null;

	private boolean fg_loading_init_attr_context_update = false;

	public void init (final AttrContext attrContext) {
		synchronized (this) {
			if (this.fg_class_inited == false) {
				this.initAttrContext = attrContext;

				// A parent level of "1" gives this filter "2"; this value is handed to each
				// InitStrAttr child as its parent level.
				this.hierarchy_priority_str =
					new StringBuilder().append (Integer.parseInt (
							(String)attrContext.getAttr ("parent_hierarchy_priority") 
						) + 1).toString ();

				this.iFilterInfoActionListener = (IFilterInfoActionListener)
					attrContext.getAttr ("iFilterInfoActionListener");

				this.filePriorityCard = (FilePriorityCard)attrContext.getAttr ("file_priority_card");

				this.idt_attr_name = "idt_name";
				this.element_name = "Filter";

				this.hotAttrContainer = new HotAttrContainer ();
				this.hotAttrContainer.addNewAttr ("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr ("class_name", "", strValChecker);
				this.hotAttrContainer.addNewAttr ("priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr ("sib_priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr ("fg_delegate", "false", boolValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer ();
				this.fg_class_inited = true;
			}
		}
	}


	/**
	 * Text and comment nodes return null, so whitespace and comments between children add nothing;
	 * any other element name fails the pass with ConfigException.
	 */
	protected IHotConfigurableObj createNewHotConfigObj (Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName ();
		IHotConfigurableObj ret_hotConfigurable = null;

		if (new_node_name.equals ("#text") || new_node_name.equals ("#comment")) {
			// 何もしない
		}
		else if (new_node_name.equals ("InitStrAttr")) {
			// The child gets a copy of the context, so its overrides do not leak into this
			// carton's own context.
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy ();
			temp_initAttrContext.setAttr ("parent_hierarchy_priority", this.hierarchy_priority_str);
			// Registering this carton as the listener routes the child's reports to attrChanged
			// and attrRemoved below.
			temp_initAttrContext.setAttr ("iStrAttrActionListener", this);
			ret_hotConfigurable = new InitStrAttrCarton ();
			ret_hotConfigurable.init (temp_initAttrContext);
			// The child goes through its own begin and update before it is returned.
			ret_hotConfigurable.beginConfig ();
			ret_hotConfigurable.updateConfig (newNode);
		}
		else {
			throw new ConfigException (
				new StringBuilder ().append ("Unexpected Node: ")
					.append (newNode.getNodeName ()).toString ());
		}

		return ret_hotConfigurable;
	}

	protected void processBeforeUpdateChildNodes () throws ConfigException {
		// The first load, or a change of class_name, priority, sib_priority or fg_delegate, rebuilds.
		if (this.loadingInfoImpl == null
		|| this.hotAttrContainer.hasAttrChange ("class_name")
		|| this.hotAttrContainer.hasAttrChange ("priority")
		|| this.hotAttrContainer.hasAttrChange ("sib_priority")
		|| this.hotAttrContainer.hasAttrChange ("fg_delegate")) {
			String temp_idt_name = this.hotAttrContainer.getAttrValue ("idt_name");
			String temp_class_name = this.hotAttrContainer.getAttrValue ("class_name");
			String temp_delegate_priority_str = "0";
			String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue ("priority");
			String temp_sib_priority_str = this.hotAttrContainer.getAttrValue ("sib_priority");

			if (this.hotAttrContainer.getAttrValue ("fg_delegate").equals ("true")) {
				temp_delegate_priority_str = "1";
			}

			this.old_loadingInfoImpl = this.loadingInfoImpl;
			this.loadingInfoImpl = new LoadingInfoImpl (
				temp_idt_name,
				this.filePriorityCard,
				temp_delegate_priority_str,
				temp_usr_specified_priority_str,
				this.hierarchy_priority_str,
				temp_sib_priority_str);

			this.loadingInfoImpl.setLoadClassName (temp_class_name);
			// Unchanged InitStrAttr children report nothing, so the new info starts with the old one's.
			if (this.old_loadingInfoImpl != null) {
				for (String attr_name : this.old_loadingInfoImpl.getAttrNames ()) {
					this.loadingInfoImpl.setAttr (attr_name, this.old_loadingInfoImpl.getAttr (attr_name));
				}
			}

			// Setting the flag makes the listener hear about the rebuild even when no child
			// reports a change.
			this.fg_loading_init_attr_context_update = true;
		}
	}

	/**
	 * When no rebuild happened but a child called attrChanged, old_loadingInfoImpl and
	 * loadingInfoImpl are the same object, so the listener receives that object as both arguments.
	 */
	protected void processAfterUpdateChildNodes () throws ConfigException {
		if (this.fg_loading_init_attr_context_update) {
			if (this.old_loadingInfoImpl != null) {
				this.iFilterInfoActionListener.updateFilterInfo (
					this.old_loadingInfoImpl,
					this.loadingInfoImpl);
			}
			else {
				this.iFilterInfoActionListener.addFilterInfo (this.loadingInfoImpl);
			}

			// Reset so the next pass starts with no pending notification.
			this.fg_loading_init_attr_context_update = false;
		}
	}

	protected void processDestroy () {
		this.iFilterInfoActionListener.removeFilterInfo (this.loadingInfoImpl);
	}

	/**
	 * Recording the current info rather than null lets rollback tell whether this pass replaced
	 * it.
	 */
	protected void processBeginConfig () {
		this.old_loadingInfoImpl = this.loadingInfoImpl;
	}

	protected void processRollbackConfig () {
		// The identity check skips the revert when this pass made no rebuild.
		if (this.old_loadingInfoImpl != null && this.old_loadingInfoImpl != this.loadingInfoImpl) {
			this.iFilterInfoActionListener.updateFilterInfo (
				this.loadingInfoImpl,
				this.old_loadingInfoImpl);

			this.loadingInfoImpl = this.old_loadingInfoImpl;
			this.old_loadingInfoImpl = null;
		}

		// Any notification left pending by the failed pass is dropped.
		if (this.fg_loading_init_attr_context_update) {
			this.fg_loading_init_attr_context_update = false;
		}
	}

	/**
	 * Called by InitStrAttr children. It writes straight into the current info, which after a
	 * rebuild is the new one, and marks the pass as needing a listener call.
	 */
	public void attrChanged (String key, String value) {
		if (this.fg_loading_init_attr_context_update == false) {
			this.fg_loading_init_attr_context_update = true;
		}
		
		this.loadingInfoImpl.setAttr (key, value);
	}

	/**
	 * Removes the key from the current info without setting the flag, so it leads to a listener
	 * call only if something else in the pass set the flag.
	 */
	public void attrRemoved (String key) {
		this.loadingInfoImpl.removeAttr (key);
	}
}
