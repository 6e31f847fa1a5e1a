/*
 * Builds and maintains one web application context from a "Weppli" config element. init records
 * the parent attribute context and registers default attributes. Each update pass creates a
 * WeppliContextCore on first use, from the host carton's host context, then pushes the base path,
 * linking flag and host-access flag into it and refreshes or reloads its repositories and class
 * loader. Child elements become sub-cartons, each given a copy of the init context with the core
 * registered under the key that child type reads. InitStrAttr children report back through
 * attrChanged and attrRemoved, which dereference the core, so an update pass must have run before
 * them.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.host.carton.IHostCarton;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.firecat.weppli.carton.AWeppliCarton;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class MotorConfigWeppliCarton extends AWeppliCarton implements IStrAttrActionListener {
	/**
	 * Kept unmodified after init; the core and every child receive createCopy() of it, so keys set
	 * for one consumer never show up in another's context.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Parent priority plus one, as a decimal string; a parent of "2" gives "3", which every child
	 * receives as its own parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	
	private WeppliContextCore weppliContextCore = null;
	private IHostCarton iHostCarton = null;

	/**
	 * Makes init run once: later calls, checked under the same lock, leave all state as the first
	 * call set it.
	 */
	private boolean fg_class_inited = false;
	
	@Override
	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				initAttrContext = attrContext;
				// Evaluation runs left to right, so the int is incremented before string
				// concatenation: "2" becomes 3, then "3". A missing or non-numeric attribute makes
				// parseInt throw, and a non-String value fails the cast.
				hierarchy_priority_str = Integer.parseInt((String)attrContext.getAttr("parent_hierarchy_priority")) + 1 + "";

				iHostCarton = (IHostCarton)attrContext.getAttr("hostCarton");
				
				idt_attr_name = "idt_web_context_path";
				element_name = "Weppli";
				
				// Defaults: root context path "/", base path "WWWROOT/", linking and host context
				// access both off.
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_web_context_path", "/", strValChecker);
				hotAttrContainer.addNewAttr("base_path", "WWWROOT/", strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_linking", "false", boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_host_context_access", "false", boolValChecker);

				hotConfigObjContainer = new HotConfigObjContainer();

				
				fg_class_inited = true;
			}
		}
	}

	@Override
	public WeppliContextCore getWeppliContextCore() {
		return weppliContextCore;
	}
	
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		try {
			AppLogger.out.printlnDebug("Updating MotorConfigWeppliCarton...");
			
			String base_path = hotAttrContainer.getAttrValue("base_path");
			String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");
			String fg_allow_host_context_access = hotAttrContainer.getAttrValue("fg_allow_host_context_access");
			
			boolean fg_weppli_context_created = false;
			
			// The core is created only on the first pass; idt_web_context_path is read only here,
			// so it takes effect only when the core is created.
			if(weppliContextCore == null) { 
				HostContextCore hostContextCore = iHostCarton.getHostContextCore();
				String idt_web_context_path = hotAttrContainer.getAttrValue("idt_web_context_path");
				// The host context and path are set on a copy, so they are not added to
				// initAttrContext, which is later copied for each child.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("hostContextCore", hostContextCore);
				temp_initAttrContext.setAttr("web_context_path", idt_web_context_path);
				
				weppliContextCore = new WeppliContextCore();
				weppliContextCore.init(temp_initAttrContext);
				
				fg_weppli_context_created = true;
			}
			
			weppliContextCore.setBase_path(base_path);
			
			
			// Captured before the flag is overwritten, so the end of this method can tell whether
			// linking changed.
			boolean fg_prev_allow_linking = weppliContextCore.getAllow_linking();
			// The comparison is exact and case-sensitive; any value other than "true", including
			// "TRUE", turns linking off.
			if(fg_allow_linking.equals("true"))
				weppliContextCore.setAllow_linking(true);
			else
				weppliContextCore.setAllow_linking(false);
			
			if(fg_allow_host_context_access.equals("true"))
				weppliContextCore.setHostContextAccessAllowed(true);
			else
				weppliContextCore.setHostContextAccessAllowed(false);
			
			weppliContextCore.rebuildContextPath();
			
			// A lighter refresh is used only when the core already existed and linking is
			// unchanged; for example, an existing core with linking off and a config of "true"
			// gives false != true and takes the full reload.
			if(!fg_weppli_context_created && (fg_prev_allow_linking == weppliContextCore.getAllow_linking())) {
				weppliContextCore.refreshContextRepositoriesAndClassLoader();
			} else {
				weppliContextCore.reloadContextRepositoriesAndClassLoader();
			}
		} catch(Exception e) {
			// Any failure, including from the core's own calls, reaches the caller as a
			// ConfigException wrapping the cause.
			throw new ConfigException(e);
		}
	}
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		try {
			AppLogger.out.printlnDebug("End MotorConfigWeppliCarton update.");
		} catch(Exception e) {
			throw new ConfigException("Creation of MotorConfigWeppliCarton - " +
					hotAttrContainer.getAttrValue("idt_weppli_name") + " failed: " + e.getMessage());
		}
	}
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		// Text and comment nodes yield null; every known element gets a sub-carton set up by init,
		// beginConfig and then updateConfig with the node, and any other element name throws.
		if(new_node_name.equals("#text")
				|| new_node_name.equals("#comment")) {
			//ignore
		} else if(new_node_name.equals("Filter")) {
			// Every listener branch follows one pattern: copy the init context, register the core
			// under the listener key the child reads, drop hostContextCore, and pass this carton's
			// priority as the child's parent priority.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new FilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("FilterMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new FilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("ContentTypeMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new ContentTypeMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("Weblet")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new WebletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("WebletMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new WebletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("Pagelet")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new PageletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("PageletMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new PageletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if(new_node_name.equals("NCron")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// NCron receives the core itself under "weppliContextCore" rather than under a
			// listener key.
			temp_initAttrContext.setAttr("weppliContextCore", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new NCronCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}  else if(new_node_name.equals("TagManager")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			ret_hotConfigurable = new TagManagerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}  else if(new_node_name.equals("InitStrAttr")) {
			// Unlike the other branches, hostContextCore is not removed here, and the listener is
			// this carton, so the child's attribute changes flow into attrChanged and attrRemoved.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else {
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}
	
	@Override
	protected void processDestroy() {
		// Releases the core created during the first update pass.
		weppliContextCore.destroy();
	}

	@Override
	public void attrChanged(String key, String value) {
		// Forwards each InitStrAttr change into the core's init attributes.
		weppliContextCore.setInitAttr(key, value);
	}

	@Override
	public void attrRemoved(String key) {
		weppliContextCore.removeInitAttr(key);
	}

}
