/*
 * Turns one Weblet element into a LoadingInfoImpl and reports it to an IWebletInfoActionListener
 * taken from the init context. processBeforeUpdateChildNodes builds a new info object when
 * identifying attributes change. InitStrAttr children then push their values into it through
 * attrChanged and attrRemoved. processAfterUpdateChildNodes tells the listener whether the info
 * was added or replaced. loadingInfoImpl, old_loadingInfoImpl and
 * fg_loading_init_attr_context_update are shared across these hooks, so a rollback can hand the
 * previous info back to the listener.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.LoadingInfoImpl;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.weblet.IWebletInfoActionListener;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class WebletCarton extends ACartonBase implements
        IStrAttrActionListener {

    private AttrContext initAttrContext = null;
    private String hierarchy_priority_str = "";
    private boolean fg_class_inited = false;
    private IWebletInfoActionListener iWebletInfoActionListener = null;
    private LoadingInfoImpl loadingInfoImpl = null;
    /**
     * Holds the info in effect before the current change, so the listener can be told to swap back
     * on rollback.
     */
    private LoadingInfoImpl old_loadingInfoImpl = null;
    private FilePriorityCard filePriorityCard=null;
    /**
     * Set when the info was rebuilt or a child attribute changed; cleared once the listener is
     * notified or on rollback.
     */
    private boolean fg_loading_init_attr_context_update = false;

    public WebletCarton() {
    }

    public void init(AttrContext p_initAttrContext) {
        synchronized(this){
            if(!fg_class_inited){
                initAttrContext = p_initAttrContext;
                // Example: parent "1" gives "1" + 1 = "2", which is also passed to InitStrAttr
                // children as their parent level.
                hierarchy_priority_str = Integer.parseInt((String) p_initAttrContext
                        .getAttr("parent_hierarchy_priority")) + 1 + "";
                iWebletInfoActionListener = (IWebletInfoActionListener) p_initAttrContext
                        .getAttr("iWebletInfoActionListener");
                // Shared by every LoadingInfoImpl this carton builds.
                filePriorityCard=(FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");
                super.idt_attr_name = "idt_name";
                super.element_name = "Weblet";
                super.hotAttrContainer = new HotAttrContainer();
                super.hotAttrContainer.addNewAttr("idt_name","DEFAULT", strValChecker);
                super.hotAttrContainer.addNewAttr("class_name","", strValChecker);
                super.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
                super.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
                super.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
                super.hotConfigObjContainer = new HotConfigObjContainer();
                fg_class_inited=true;
            }
        }
    }

    protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
            throws ConfigException {
        String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;
        // Whitespace and comments produce no child.
        if (new_node_name.equals("#text") || new_node_name.equals("#comment")) {
        } else if (new_node_name.equals("InitStrAttr")) {
            AttrContext temp_initAttrContext = initAttrContext.createCopy();
            // The child's parent level is this carton's level, and this carton becomes its
            // listener so its values reach attrChanged and attrRemoved.
            temp_initAttrContext.setAttr("parent_hierarchy_priority",
                    hierarchy_priority_str);
            temp_initAttrContext.setAttr("iStrAttrActionListener", this);
            ret_hotConfigurable = new InitStrAttrCarton();
            ret_hotConfigurable.init(temp_initAttrContext);
            // The child is begun and updated at once so its values are delivered during this
            // update.
            ret_hotConfigurable.beginConfig();
            ret_hotConfigurable.updateConfig(newNode);
        } else {
            throw new ConfigException("Unexpected Node: "
                    + newNode.getNodeName());
        }
        return ret_hotConfigurable;
    }

    // ** hook method
    protected void processBeforeUpdateChildNodes() throws ConfigException {
        // A new LoadingInfoImpl is built on first update or when class_name, priority, sib_priority
        // or fg_delegate changes.
        if (loadingInfoImpl==null || hotAttrContainer.hasAttrChange("class_name")
                || hotAttrContainer.hasAttrChange("priority")
                || hotAttrContainer.hasAttrChange("sib_priority")
                || hotAttrContainer.hasAttrChange("fg_delegate")) {
            String temp_idt_name=hotAttrContainer.getAttrValue("idt_name");
            String temp_class_name = hotAttrContainer.getAttrValue("class_name");
            String temp_delegate_priority_str="0";
            String temp_usr_specified_priority_str=hotAttrContainer.getAttrValue("priority");
            String temp_sib_priority_str=hotAttrContainer.getAttrValue("sib_priority");
            // Only the exact string "true" gives delegate priority "1"; anything else leaves "0".
            if(hotAttrContainer.getAttrValue("fg_delegate").equals("true")){
                temp_delegate_priority_str="1";
            }
            // The replaced info is kept so processAfterUpdateChildNodes can report the swap.
            old_loadingInfoImpl = loadingInfoImpl;
            loadingInfoImpl = new LoadingInfoImpl(
                    temp_idt_name,
                    filePriorityCard,
                    temp_delegate_priority_str,
                    temp_usr_specified_priority_str,
                    hierarchy_priority_str,
                    temp_sib_priority_str
                    );
            // class_name goes to setLoadClassName, not to the constructor.
            loadingInfoImpl.setLoadClassName(temp_class_name);
            // Unchanged InitStrAttr children report nothing, so the new info starts with the old one's.
            if (old_loadingInfoImpl != null) {
                for (String attr_name : old_loadingInfoImpl.getAttrNames()) {
                    loadingInfoImpl.setAttr(attr_name, old_loadingInfoImpl.getAttr(attr_name));
                }
            }
            // Forces a listener call even if no child reports a change.
            fg_loading_init_attr_context_update = true;
        }
    }

    // ** hook method
    protected void processAfterUpdateChildNodes() throws ConfigException {
        if (fg_loading_init_attr_context_update) {
            if (old_loadingInfoImpl != null) {
                // The listener receives the replaced and the new info together.
                iWebletInfoActionListener.updateWebletInfo(
                        old_loadingInfoImpl, loadingInfoImpl);
            } else {
                // A null old info means this is the first build, so the info is added rather than
                // updated.
                iWebletInfoActionListener.addWebletInfo(loadingInfoImpl);
            }
            fg_loading_init_attr_context_update = false;
        }
    }

    // ** hook method
    protected void processDestroy() {
        // Removes whatever info is current.
        iWebletInfoActionListener.removeWebletInfo(loadingInfoImpl);
    }

    protected void processBeginConfig() {
        // At the start of a cycle old and current are the same object, so a rollback with no
        // rebuild does nothing.
        old_loadingInfoImpl = loadingInfoImpl;
    }

    protected void processRollbackConfig() {
        // True only when this cycle built a new info; the listener is told to go back from the new
        // one to the old one.
        if (old_loadingInfoImpl != null && old_loadingInfoImpl != loadingInfoImpl) {
            iWebletInfoActionListener.updateWebletInfo(loadingInfoImpl,
                    old_loadingInfoImpl);
            loadingInfoImpl = old_loadingInfoImpl;
            old_loadingInfoImpl = null;
        }
        if (fg_loading_init_attr_context_update) {
            fg_loading_init_attr_context_update = false;
        }
    }

    /**
     * Called by InitStrAttr children; setting the flag makes processAfterUpdateChildNodes notify
     * the listener even when no rebuild happened.
     */
    public void attrChanged(String key, String value) {
        if (!fg_loading_init_attr_context_update) {
            fg_loading_init_attr_context_update = true;
        }
        // Written into the current info, which after a rebuild is the new one.
        loadingInfoImpl.setAttr(key, value);
    }

    public void attrRemoved(String key) {
        // Drops the key from the current info.
        loadingInfoImpl.removeAttr(key);
    }
}
