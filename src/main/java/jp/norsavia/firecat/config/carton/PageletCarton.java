/*
 * Configures one Pagelet element and keeps a PageletLoadingInfoImpl in step with it, passing each
 * new or replaced info to the IPageletInfoActionListener taken from the init context. Its own
 * attributes become a fresh info object when they change. InitStrAttr child elements, built in
 * createNewHotConfigObj with this object as their listener, write name/value pairs into the
 * current info through attrChanged and attrRemoved. The flag fg_loading_init_attr_context_update
 * links these steps: a rebuild or a child report sets it, and it makes
 * processAfterUpdateChildNodes publish the info once before being cleared, or is dropped on
 * rollback.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.pagelet.IPageletInfoActionListener;
import jp.norsavia.firecat.pagelet.PageletLoadingInfoImpl;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class PageletCarton extends ACartonBase
        implements IStrAttrActionListener {

    private AttrContext initAttrContext = null;
    private String hierarchy_priority_str = "";
    private boolean fg_class_inited = false;

    private IPageletInfoActionListener iPageletInfoActionListener = null;

    private PageletLoadingInfoImpl loadingInfoImpl = null;
    /**
     * Previous info, taken at beginConfig and again at each rebuild; processAfterUpdateChildNodes
     * reports it as the one replaced, and rollback restores it.
     */
    private PageletLoadingInfoImpl old_loadingInfoImpl = null;

    private FilePriorityCard filePriorityCard = null;

    /**
     * True while the current info holds changes the listener has not yet received.
     */
    private boolean fg_loading_init_attr_context_update = false;

    /**
     * The body runs only once per instance; later calls are ignored even with a different context,
     * and the lock keeps two first calls from both initialising.
     */
    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;

                // make hierarchy_priority_str
                String s = (String) p_initAttrContext.getAttr("parent_hierarchy_priority");
                // The parent's level must be a decimal string, or parseInt throws
                // NumberFormatException; a parent value of "2" gives this element "3", which it
                // also hands to its InitStrAttr children.
                int i = Integer.parseInt(s);
                i++;
                this.hierarchy_priority_str = new Integer(i).toString();

                iPageletInfoActionListener = (IPageletInfoActionListener) p_initAttrContext.getAttr("iPageletInfoActionListener");
                filePriorityCard = (FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");

                // initialization
                idt_attr_name = "idt_name";
                element_name = "Pagelet";
                hotAttrContainer = new HotAttrContainer();
                // Each attribute gets a default and a checker: integer for the two priorities,
                // boolean for fg_delegate.
                hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
                hotAttrContainer.addNewAttr("nsp_context_uri_path", "", strValChecker);
                hotAttrContainer.addNewAttr("priority", "0", intValChecker);
                hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
                hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
                hotConfigObjContainer = new HotConfigObjContainer();

                fg_class_inited = true;
            }
        }
    }

    /**
     * Returns null for text and comment nodes and a begun and updated InitStrAttrCarton for
     * InitStrAttr, and throws for any other element; the child is not committed here.
     */
    protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
            throws ConfigException {
        String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;

        if (
                new_node_name.equals("#text")
                || new_node_name.equals("#comment")
                ) {
            // nothing to do.
        }
        else if (new_node_name.equals("InitStrAttr")) {
            // The child gets a copy, so the keys set next leave this element's own context
            // unchanged.
            AttrContext temp_initAttrContext = initAttrContext.createCopy();
            // hierarchy_priority
            temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
            // Lets the child report its attribute to attrChanged and attrRemoved below.
            temp_initAttrContext.setAttr("iStrAttrActionListener", (IStrAttrActionListener) this);

            ret_hotConfigurable = new InitStrAttrCarton();

            ret_hotConfigurable.init(temp_initAttrContext);
            ret_hotConfigurable.beginConfig();
            ret_hotConfigurable.updateConfig(newNode);
        }
        else {
            throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
        }
        return ret_hotConfigurable;
    }
    
    protected void processBeforeUpdateChildNodes() throws ConfigException {
        // A new loading info is built on first load or when nsp_context_uri_path, priority,
        // sib_priority or fg_delegate changes.
        if (
                (loadingInfoImpl == null)
                || hotAttrContainer.hasAttrChange("nsp_context_uri_path")
                || hotAttrContainer.hasAttrChange("priority")
                || hotAttrContainer.hasAttrChange("sib_priority")
                || hotAttrContainer.hasAttrChange("fg_delegate")
                ) {
            String temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
            String temp_nsp_context_uri_path = hotAttrContainer.getAttrValue("nsp_context_uri_path");
            String temp_delegate_priority_str = "0";
            String temp_usr_specified_priority_str = hotAttrContainer.getAttrValue("priority");
            String temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
            // Only the exact string "true" gives delegate priority "1"; any other value keeps "0".
            if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
                temp_delegate_priority_str = "1";
            }
            this.old_loadingInfoImpl = this.loadingInfoImpl;
            this.loadingInfoImpl = new PageletLoadingInfoImpl(
                    temp_idt_name ,
                    filePriorityCard ,
                    temp_delegate_priority_str,
                    temp_usr_specified_priority_str,
                    hierarchy_priority_str,
                    temp_sib_priority_str
                    );
            loadingInfoImpl.setNspContextUriPath(temp_nsp_context_uri_path);
            // Unchanged InitStrAttr children report nothing, so the new info starts with the old one's.
            if (this.old_loadingInfoImpl != null) {
                // A child that reports in this round writes into the new info afterwards, so its
                // value replaces the copied one.
                for (String attr_name : this.old_loadingInfoImpl.getAttrNames()) {
                    this.loadingInfoImpl.setAttr(attr_name, this.old_loadingInfoImpl.getAttr(attr_name));
                }
            }
            // Ensures a rebuilt info is published even if no child reports a change.
            this.fg_loading_init_attr_context_update = true;
        }
    }

    /**
     * Publishes as a replacement when a previous info exists, otherwise as an addition. When only
     * a child changed, old and current are the same object from beginConfig, so the listener's
     * update receives that object in both arguments.
     */
    protected void processAfterUpdateChildNodes() throws ConfigException {
        if (this.fg_loading_init_attr_context_update) {
            if (this.old_loadingInfoImpl != null) {
                iPageletInfoActionListener.updatePageletInfo(this.old_loadingInfoImpl, this.loadingInfoImpl);
            }
            else {
                iPageletInfoActionListener.addPageletInfo(loadingInfoImpl);
            }
            this.fg_loading_init_attr_context_update = false;
        }
    }

    /**
     * Removes whichever info is current at destroy time.
     */
    protected void processDestroy() {
        iPageletInfoActionListener.removePageletInfo(this.loadingInfoImpl);
    }

    /**
     * Marks the current info as the one to return to; if nothing is rebuilt in this round, old and
     * current stay identical and rollback leaves the listener alone.
     */
    protected void processBeginConfig() {
        this.old_loadingInfoImpl = this.loadingInfoImpl;
    }

    protected void processRollbackConfig() {
        // Puts the listener and the field loadingInfoImpl back on the previous info.
        if (this.old_loadingInfoImpl != null && this.old_loadingInfoImpl != this.loadingInfoImpl) {
            iPageletInfoActionListener.updatePageletInfo(this.loadingInfoImpl, this.old_loadingInfoImpl);
            this.loadingInfoImpl = this.old_loadingInfoImpl;
            this.old_loadingInfoImpl = null;
        }

        // Drops any unpublished change, so the next round does not start with a pending publish.
        if (this.fg_loading_init_attr_context_update) {
            this.fg_loading_init_attr_context_update = false;
        }
    }

    /**
     * Writes into the info that is current when called, which after a rebuild in the same round is
     * the new object, and marks it for publishing.
     */
    public void attrChanged(String key, String value) {
        if (this.fg_loading_init_attr_context_update == false) {
            this.fg_loading_init_attr_context_update = true;
        }
        loadingInfoImpl.setAttr(key, value);
    }

    /**
     * Does not set the publish flag itself.
     */
    public void attrRemoved(String key) {
        loadingInfoImpl.removeAttr(key);
    }
}
