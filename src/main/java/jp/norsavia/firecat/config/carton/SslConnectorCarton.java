/*
 * Manages one HTTPS server described by an SslConnector element, whose implementation class is
 * loaded by name from idt_class_name. processBeforeUpdateChildNodes creates the server on first
 * use or when the class changes. Whenever any attribute changed, it applies the key store, port,
 * protocol, worker and proxy settings and calls rebuild. beginConfig stops the server and both
 * commitConfig and rollbackConfig start it again, so it is stopped between those calls; destroy
 * releases it. No child elements are accepted.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.http.HttpsServer;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class SslConnectorCarton extends ACartonBase {

    private AttrContext initAttrContext = null;
    private String hierarchy_priority_str = "";
    /**
     * Null until the first successful update; protected, so subclasses can reach it.
     */
    protected HttpsServer httpsServer = null;
    private boolean fg_class_inited = false;

    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;
                // make hierarchy_priority_str
                String s = (String) p_initAttrContext.getAttr("parent_hierarchy_priority");
                // The parent's level must parse as an int; "1" becomes "2" here.
                int i = Integer.parseInt(s);
                i++;
                this.hierarchy_priority_str = new Integer(i).toString();

                element_name = "SslConnector";
                hotAttrContainer = new HotAttrContainer();
                hotAttrContainer.addNewAttr("idt_class_name", "jp.norsavia.firecat.http.w3c.W3cHttpsServer", strValChecker);
                hotAttrContainer.addNewAttr("key_store_file_path", "", strValChecker);
                hotAttrContainer.addNewAttr("key_store_pass", "", strValChecker);
                hotAttrContainer.addNewAttr("port", "9443", intValChecker);
                hotAttrContainer.addNewAttr("protocol", "TLS", strValChecker);
                hotAttrContainer.addNewAttr("worker_count", "5", intValChecker);
                hotAttrContainer.addNewAttr("worker_timeout_ms", "150000", intValChecker);
                hotAttrContainer.addNewAttr("allowed_proxies", "", strValChecker);
                hotConfigObjContainer = new HotConfigObjContainer();

                fg_class_inited = true;
            }
        }
    }

    protected void processBeforeUpdateChildNodes() throws ConfigException {
        // Holds the same lock that init takes for the whole rebuild.
        synchronized (this) {
            AppLogger.out.printlnDebug("processing update...");
            try {
            AppLogger.out.printlnDebug("preparing HttpsServer...");
                // A change to any attribute, not just the class name, reapplies every setting and
                // rebuilds; with no change and an existing server the block does nothing.
                if (hotAttrContainer.hasChange() || httpsServer == null) {
                    String class_name = hotAttrContainer.getAttrValue("idt_class_name");
                    // An unknown class name throws ClassNotFoundException, which is reported below
                    // as a ConfigException.
                    Class class_nameClass = Class.forName(class_name);
                    // A server of the same class is reused and reconfigured; a different class
                    // shuts the old one down and creates a new one through its no-argument
                    // constructor.
                    if (httpsServer == null
                            || httpsServer.getClass() != class_nameClass ) {
                        if (httpsServer != null) {
                            httpsServer.shutdown();
                        }
                        AttrContext temp_initAttrContext = initAttrContext.createCopy();
                        // A class that is not an HttpsServer fails this cast with
                        // ClassCastException, also wrapped below.
                        httpsServer = (HttpsServer) class_nameClass.newInstance();
                        httpsServer.init(temp_initAttrContext);
                    }
                    
            AppLogger.out.printlnDebug("setting HttpsServer...");
                    httpsServer.setKeyStoreFilePath(hotAttrContainer.getAttrValue("key_store_file_path"));
                    httpsServer.setKeyStorePass(hotAttrContainer.getAttrValue("key_store_pass"));
                    // Text that does not parse as an int throws NumberFormatException here, caught
                    // by the same handler.
                    httpsServer.setPort(Integer.parseInt(hotAttrContainer.getAttrValue("port")));
                    httpsServer.setProtocol(hotAttrContainer.getAttrValue("protocol"));
                    httpsServer.setWorker_count(Integer.parseInt(hotAttrContainer.getAttrValue("worker_count")));
                    httpsServer.setWorker_timeout_ms(Integer.parseInt(hotAttrContainer.getAttrValue("worker_timeout_ms")));
                    httpsServer.setAllowed_proxies(hotAttrContainer.getAttrValue("allowed_proxies"));
            AppLogger.out.printlnDebug("rebuilding HttpsServer...");
                    httpsServer.rebuild();
                }
            } catch (Exception e) {
                // Any failure in the block, including one from rebuild, becomes a ConfigException
                // that names the configured class and keeps the original as its cause.
                throw new ConfigException(
                        "Creation of "
                        + hotAttrContainer.getAttrValue("idt_class_name")
                        + " failed"
                        + ": "
                        + e.getMessage()
                        ,
                        e
                        );
            }
        AppLogger.out.printlnDebug("end update...");
        }
    }

    protected void processAfterUpdateChildNodes() throws ConfigException {
    }

    protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
            throws ConfigException {
        String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;

        // Only text and comment nodes are accepted, and they yield null.
        if (
                new_node_name.equals("#text")
                || new_node_name.equals("#comment")
                ) {
            // nothing to do
        }
        else {
            throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
        }
        return ret_hotConfigurable;
    }

    /**
     * Stops the server so it can be reconfigured; the first round has no server yet and skips
     * this.
     */
    protected void processBeginConfig() {
        if (httpsServer != null) {
            httpsServer.stop();
        }
    }

    protected void processCommitConfig() {
        if (httpsServer != null) {
            httpsServer.start();
        }
    }

    /**
     * Starts the server again with whatever settings it now holds, as commit does.
     */
    protected void processRollbackConfig() {
        if (httpsServer != null) {
            httpsServer.start();
        }
    }

    protected void processDestroy() {
        if (httpsServer != null) {
            httpsServer.destroy();
        }
    }
}
