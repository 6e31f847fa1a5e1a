/*
 * Runs a network server whose class is named by the "NjpConnector" element's idt_class_name and
 * loaded by reflection. The first update pass instantiates and inits that class and sets its port;
 * every pass then applies worker count and timeout and calls rebuild. beginConfig stops the
 * server, and commit and rollback both start it again. Class name and port are read only at
 * creation, so later changes to them do not reach an existing server. Only text and comment nodes
 * are accepted as children.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.connector.NetServer;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class NjpConnectorCarton extends ACartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	/**
	 * Null until the first update pass creates it.
	 */
	protected NetServer netServer = null;
	
	private boolean fg_class_inited = false;
	
	@Override
	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				initAttrContext = attrContext;
				hierarchy_priority_str = Integer.parseInt((String)attrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
				
				element_name = "NjpConnector";
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_class_name", "jp.norsavia.firecat.njp.server.Njp13Server", strValChecker);
				hotAttrContainer.addNewAttr("port", "9009", intValChecker);
				hotAttrContainer.addNewAttr("worker_count", "5", intValChecker);
				hotAttrContainer.addNewAttr("worker_timeout_ms", "150000", intValChecker);
				
				hotConfigObjContainer = new HotConfigObjContainer();
				
				fg_class_inited = true;
			}
		}
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// Same lock as init, so creation and reconfiguration cannot overlap a first init call.
		synchronized(this) {
			AppLogger.out.printlnDebug("processing update...");
			try {
				if(netServer==null) {
					String class_name = hotAttrContainer.getAttrValue("idt_class_name");
					AttrContext temp_initAttrContext = initAttrContext.createCopy();
					
					// The class must be loadable, have an accessible no-argument constructor and
					// be a NetServer; any failure here becomes the ConfigException below.
					netServer = (NetServer) Class.forName(class_name).newInstance();
					netServer.init(temp_initAttrContext);
					
					AppLogger.out.printlnDebug("preparing NetServer...");

					AppLogger.out.printlnDebug("setting NetServer...");
					// Applied only when the server is created; a later port value is ignored.
					netServer.setPort(Integer.parseInt(hotAttrContainer.getAttrValue("port")));
				}
				netServer.setWorker_count(Integer.parseInt(hotAttrContainer.getAttrValue("worker_count")));
				netServer.setWorker_timeout_ms(Integer.parseInt(hotAttrContainer.getAttrValue("worker_timeout_ms")));
				
				AppLogger.out.printlnDebug("rebuilding NetServer...");
				netServer.rebuild();
			} catch(Exception e) {
				// Keeps the original exception as the cause and names the configured class in the
				// message.
				throw new ConfigException("Creation of " + hotAttrContainer.getAttrValue("idt_class_name") + " failed: " + e.getMessage(), e);
			}
			
			AppLogger.out.printlnDebug("end update...");
		}
	}

	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		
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
	protected void processBeginConfig() {
		if(netServer != null) { netServer.stop(); }
	}


	@Override
	protected void processCommitConfig() {
		if(netServer != null) { netServer.start(); }
	}


	@Override
	protected void processRollbackConfig() {
		// Rollback only restarts the server; settings already applied in this pass are not
		// reverted here.
		if(netServer != null) { netServer.start(); }
	}


	@Override
	protected void processDestroy() {

	}
	
}
