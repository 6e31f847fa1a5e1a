/*
 * Drives an NCronWorker from an "NCron" element holding schedule fields (day of week, month, day
 * of month, hour, minute) and nsp_context_uri_path. init creates the worker once from a copy of
 * the init context. beginConfig stops it, the update pass hands it a snapshot of the attributes
 * when they are new or changed, and commit starts it again. On rollback, the snapshot taken before
 * this pass's change, if any, is reapplied before restarting. Only text and comment nodes are
 * accepted as children.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.ncron.NCronWorker;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class NCronCarton extends ACartonBase {

	private AttrContext initAttrContext = null;
	
	private boolean fg_class_inited = false;
	
	private StrAttrContext cartonAttrContext = null;
	/**
	 * Attributes in force before this pass's change; null means there is nothing to restore on
	 * rollback.
	 */
	private StrAttrContext old_cartonAttrContext = null;
	
	/**
	 * Set when this pass reconfigured the worker; processAfterUpdateChildNodes and
	 * processRollbackConfig reset it.
	 */
	private boolean fg_loading_init_attr_context_update = false;
	
	
	private NCronWorker nCronWorker = null;

	
	@Override
	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				initAttrContext = attrContext;
				
				idt_attr_name = "idt_name";
				element_name = "NCron";
				
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				hotAttrContainer.addNewAttr("nsp_context_uri_path", "", strValChecker);
				hotAttrContainer.addNewAttr("day_of_week", "", strValChecker);
				hotAttrContainer.addNewAttr("month", "", strValChecker);
				hotAttrContainer.addNewAttr("day_of_month", "", strValChecker);
				hotAttrContainer.addNewAttr("hour", "", strValChecker);
				hotAttrContainer.addNewAttr("minute", "", strValChecker);
				
				hotConfigObjContainer = new HotConfigObjContainer();

				AttrContext temp_initAttrContext = initAttrContext.createCopy();

				nCronWorker = new NCronWorker();
				nCronWorker.init(temp_initAttrContext);
				
				fg_class_inited = true;
			}
		}
	}
	
	
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		if(new_node_name.equals("#text")
				|| new_node_name.equals("#comment")) {
			//ignore
		} else {
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		
		return ret_hotConfigurable;
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// On the first pass cartonAttrContext is null, so the old snapshot stays null and a
		// rollback of that pass reconfigures nothing.
		if(cartonAttrContext == null || hotAttrContainer.hasChange()) {
			old_cartonAttrContext = cartonAttrContext;
			cartonAttrContext = hotAttrContainer.getAttrCopy();
			
			nCronWorker.configure(cartonAttrContext);
			
			fg_loading_init_attr_context_update = true;
		}
	}
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		if(fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = false;
		}
	}
	@Override
	protected void processDestroy() {
		if(nCronWorker!=null)
			nCronWorker.stop();
	}
	@Override
	protected void processRollbackConfig() {
		// Restores the previous schedule, then clears it so a second rollback cannot apply it
		// again.
		if(old_cartonAttrContext !=null) {
			nCronWorker.configure(old_cartonAttrContext);
			old_cartonAttrContext = null;
		}
		if(nCronWorker!=null)
			nCronWorker.start();
		
		if(fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = false;
		}
	}
	@Override
	protected void processBeginConfig() {
		// Cleared at the start of each pass, so a rollback restores only what this pass changed.
		old_cartonAttrContext = null;
		if(nCronWorker!=null)
			nCronWorker.stop();
	}
	@Override
	protected void processCommitConfig() {
		if(nCronWorker!=null)
			nCronWorker.start();
	}

}
