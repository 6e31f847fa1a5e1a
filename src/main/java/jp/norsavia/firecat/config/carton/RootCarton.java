/*
 * Top of the configuration tree. It is bound to the DOM document node, has no attributes and
 * accepts Motor as its only child element, which it configures completely as soon as the node is
 * seen. It starts the hierarchy priority chain: each Motor child receives "0" as its parent's
 * level.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class RootCarton extends ACartonBase {

    private AttrContext initAttrContext = null;
    /**
     * A fixed starting level, not derived from a parent as in the other cartons.
     */
    private String hierarchy_priority_str = "0";
    private boolean fg_class_inited = false;

    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;

                // initialize
                element_name = "#document";
                hotAttrContainer = new HotAttrContainer();
                hotConfigObjContainer = new HotConfigObjContainer();

                fg_class_inited = true;
            }
        }
    }

    protected void processBeforeUpdateChildNodes() throws ConfigException {
    }

    protected void processAfterUpdateChildNodes() throws ConfigException {
    }

    protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
            throws ConfigException {
        String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;

        // Whitespace text and comments between elements produce no child, so null is returned for
        // them.
        if (
                new_node_name.equals("#text")
                || new_node_name.equals("#comment")
                ) {
            // nothing to do
        }
        else if (new_node_name.equals("Motor")) {
            // The copy keeps the key set next out of this object's own context.
            AttrContext temp_initAttrContext = initAttrContext.createCopy();
            // hierarchy_priority
            temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
            ret_hotConfigurable = new MotorCarton();
            ret_hotConfigurable.init(temp_initAttrContext);
            ret_hotConfigurable.beginConfig();
            ret_hotConfigurable.updateConfig(newNode);
            // A Motor child is begun, updated and committed within this call.
            ret_hotConfigurable.commitConfig();
        }
        else {
            // Any element other than Motor under the document is rejected.
            throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
        }
        return ret_hotConfigurable;
    }

    protected void processDestroy() {
    }
}
