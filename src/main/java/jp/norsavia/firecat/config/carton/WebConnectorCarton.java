/*
 * Keeps one HttpServer matching the WebConnector element's attributes. init sets the attribute
 * defaults and must run first, because the update step reads the containers and context it stores.
 * On an update, processBeforeUpdateChildNodes builds a new server only when the configured class
 * differs from the running one, then pushes port, worker count, timeout and proxy list into it.
 * The server stays stopped from processBeginConfig until a commit or rollback restarts it.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.http.HttpServer;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class WebConnectorCarton extends ACartonBase {

	/**
	 * Kept so that each newly built server receives a copy of it in its own init call.
	 */
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	protected HttpServer httpServer = null;
	/**
	 * Makes init run once: later calls are ignored, so the defaults and containers are never
	 * replaced.
	 */
	private boolean fg_class_inited = false;

	public WebConnectorCarton() {
	}

	public void init(AttrContext p_initAttrContext) {

		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				// Example: a parent priority of "2" gives "3"; a missing or non-numeric value
				// makes parseInt throw NumberFormatException.
				hierarchy_priority_str = Integer
						.parseInt((String) p_initAttrContext
								.getAttr("parent_hierarchy_priority")) + 1
						+ "";
				super.element_name = "WebConnector";
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_class_name",
						"jp.norsavia.firecat.http.SimpleHttpServer",
						strValChecker);
				super.hotAttrContainer.addNewAttr("port", "9090",
						intValChecker);
				super.hotAttrContainer.addNewAttr("worker_count", "5",
						intValChecker);
				super.hotAttrContainer.addNewAttr("worker_timeout_ms",
						"150000", intValChecker);
				super.hotAttrContainer.addNewAttr("allowed_proxies", "",
						strValChecker);
				super.hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited = true;
			}
		}
	}

	protected void processBeforeUpdateChildNodes() throws ConfigException {
		synchronized(this){
			AppLogger.out.printlnDebug("processing update...");
			try {
				AppLogger.out.printlnDebug("preparing HttpServer...");
				// Nothing is done if no attribute changed and a server already exists.
				if (hotAttrContainer.hasChange() || (httpServer == null)) {
					String class_name = hotAttrContainer
							.getAttrValue("idt_class_name");
					// An unknown class name throws ClassNotFoundException, which the catch below
					// turns into a ConfigException.
					Class class_nameClass = Class.forName(class_name);
					// replace the server only when the configured implementation class differs
					if (httpServer == null
							|| httpServer.getClass() != class_nameClass) {
						if (httpServer != null) {
							httpServer.shutdown();
						}
						AttrContext temp_initAttrContext = initAttrContext.createCopy();
						// Needs a no-argument constructor; a class that is not an HttpServer fails
						// the cast and is reported the same way.
						httpServer = (HttpServer) class_nameClass.newInstance();
						httpServer.init(temp_initAttrContext);
					}
					AppLogger.out.printlnDebug("setting HttpServer...");
					// Example: the default "9090" becomes setPort(9090); a non-numeric port fails
					// here and is wrapped below.
					httpServer.setPort(Integer.parseInt(hotAttrContainer
							.getAttrValue("port")));
					httpServer
							.setWorker_count(Integer
									.parseInt(hotAttrContainer
											.getAttrValue("worker_count")));
					httpServer
							.setWorker_timeout_ms(Integer.parseInt(hotAttrContainer
									.getAttrValue("worker_timeout_ms")));
					httpServer.setAllowed_proxies(hotAttrContainer
							.getAttrValue("allowed_proxies"));
					AppLogger.out.printlnDebug("rebuilding HttpServer...");
					// rebuild comes last so it sees the port, worker count, timeout and proxy list
					// set just above.
					httpServer.rebuild();
				}
			} catch (Exception e) {
				// Wraps every failure, including bad numbers, with the configured class name and
				// the cause.
				throw new ConfigException("Creation of "
						+ hotAttrContainer.getAttrValue("idt_class_name")
						+ " failed: " + e.getMessage(), e);
			}
			AppLogger.out.printlnDebug("end update...");
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
	}

	// hook methods
	// ** hook method
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException {
		// Text and comment nodes are ignored by returning null; any element child is rejected, so
		// WebConnector takes no child elements.
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		if (new_node_name.equals("#text") || new_node_name.equals("#comment")) {
		} else {
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		return ret_hotConfigurable;
	}

	protected void processBeginConfig() {
		if (httpServer != null) {
			// Stopped here and started again by processCommitConfig or processRollbackConfig.
			httpServer.stop();
		}
	}

	protected void processCommitConfig() {
		if (httpServer != null) {
			httpServer.start();
		}
		
	}

	protected void processRollbackConfig() {
		if (httpServer != null) {
			// Restarts whichever instance httpServer holds at this point.
			httpServer.start();
		}
	}

	protected void processDestroy() {
		if (httpServer != null) {
			httpServer.destroy();
		}
	}

}
