/*
 * Configures one TagManager element: its prefix, class name and priorities become a
 * LoadingInfoImpl, which is added to or replaced in the ITagManagerInfoActionListener from the
 * init context. InitStrAttr children are created in createNewHotConfigObj with this object as
 * their IStrAttrActionListener, and they put their values into the current info through
 * attrChanged and attrRemoved. A new info is built on first load or when class_name changes,
 * carrying over the previous info's attributes. The flag fg_loading_init_attr_context_update, set
 * by a rebuild or a child report, makes processAfterUpdateChildNodes publish the info once;
 * rollback restores the previous info.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.LoadingInfoImpl;
import jp.norsavia.firecat.nsp.ntag.ITagManagerInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class TagManagerCarton extends ACartonBase
        implements IStrAttrActionListener {

    private AttrContext initAttrContext = null;
    private String hierarchy_priority_str = "";
    private boolean fg_class_inited = false;

    private ITagManagerInfoActionListener iTagManagerInfoActionListener = null;

    private LoadingInfoImpl loadingInfoImpl = null;
    /**
     * Previous info, taken at beginConfig and at each rebuild; it is reported as replaced and
     * restored on rollback.
     */
    private LoadingInfoImpl old_loadingInfoImpl = null;

    private FilePriorityCard filePriorityCard = null;

    /**
     * True while the current info holds changes the listener has not yet received.
     */
    private boolean fg_loading_init_attr_context_update = false;

    /**
     * The body runs only once per instance under the object's lock; later calls are ignored.
     */
    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;

                // make hierarchy_priority_str
                String s = (String) p_initAttrContext.getAttr("parent_hierarchy_priority");
                // The parent's level must be a decimal string; "1" gives this element "2", also
                // passed to its InitStrAttr children.
                int i = Integer.parseInt(s);
                i++;
                this.hierarchy_priority_str = new Integer(i).toString();

                iTagManagerInfoActionListener = (ITagManagerInfoActionListener) p_initAttrContext.getAttr("iTagManagerInfoActionListener");
                filePriorityCard = (FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");

                // initialization
                idt_attr_name = "idt_prefix";
                element_name = "TagManager";
                hotAttrContainer = new HotAttrContainer();
                hotAttrContainer.addNewAttr("idt_prefix", "DEFAULT", strValChecker);
                hotAttrContainer.addNewAttr("class_name", "", strValChecker);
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
     * InitStrAttr, and throws for any other element.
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
            // A copy, so the keys set next do not alter this element's own context.
            AttrContext temp_initAttrContext = initAttrContext.createCopy();
            // hierarchy_priority
            temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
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
        // Only the first load or a class_name change builds a new info; a changed priority,
        // sib_priority or fg_delegate alone keeps the existing info with its earlier priorities.
        if (
                (loadingInfoImpl == null)
                || this.hotAttrContainer.hasAttrChange("class_name")
                ) {
            String temp_idt_prefix = this.hotAttrContainer.getAttrValue("idt_prefix");
            String temp_class_name = this.hotAttrContainer.getAttrValue("class_name");
            String temp_delegate_priority_str = "0";
            String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue("priority");
            String temp_sib_priority_str = this.hotAttrContainer.getAttrValue("sib_priority");
            // Only the exact string "true" gives delegate priority "1".
            if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
                temp_delegate_priority_str = "1";
            }
            this.old_loadingInfoImpl = this.loadingInfoImpl;
            this.loadingInfoImpl = new LoadingInfoImpl(
                    temp_idt_prefix ,
                    filePriorityCard ,
                    temp_delegate_priority_str,
                    temp_usr_specified_priority_str,
                    hierarchy_priority_str,
                    temp_sib_priority_str
                    );
            loadingInfoImpl.setLoadClassName(temp_class_name);
            // Unchanged InitStrAttr children report nothing, so the new info starts with the old one's.
            if (this.old_loadingInfoImpl != null) {
                // A child that reports later in this round writes into the new info and overrides
                // the copied value.
                for (String attr_name : this.old_loadingInfoImpl.getAttrNames()) {
                    this.loadingInfoImpl.setAttr(attr_name, this.old_loadingInfoImpl.getAttr(attr_name));
                }
            }
            // Ensures a rebuilt info is published even when no child reports.
            this.fg_loading_init_attr_context_update = true;
        }
    }

    /**
     * Publishes as a replacement when a previous info exists, otherwise as an addition. After a
     * child-only change, old and current are the same object, so the update receives it twice.
     */
    protected void processAfterUpdateChildNodes() throws ConfigException {
        if (this.fg_loading_init_attr_context_update) {
            if (this.old_loadingInfoImpl != null) {
                iTagManagerInfoActionListener.updateTagManagerInfo(this.old_loadingInfoImpl, this.loadingInfoImpl);
            }
            else {
                iTagManagerInfoActionListener.addTagManagerInfo(this.loadingInfoImpl);
            }
            this.fg_loading_init_attr_context_update = false;
        }
    }

    /**
     * Removes whichever info is current at destroy time.
     */
    protected void processDestroy() {
        iTagManagerInfoActionListener.removeTagManagerInfo(this.loadingInfoImpl);
    }

    /**
     * If nothing is rebuilt in this round, old stays equal to current and rollback leaves the
     * listener alone.
     */
    protected void processBeginConfig() {
        this.old_loadingInfoImpl = this.loadingInfoImpl;
    }

    protected void processRollbackConfig() {
        // Puts the previous info back in the listener and in loadingInfoImpl.
        if (this.old_loadingInfoImpl != null && this.old_loadingInfoImpl != this.loadingInfoImpl) {
            iTagManagerInfoActionListener.updateTagManagerInfo(this.loadingInfoImpl, this.old_loadingInfoImpl);
            this.loadingInfoImpl = this.old_loadingInfoImpl;
            this.old_loadingInfoImpl = null;
        }

        // Drops any unpublished change, so the next round starts clean.
        if (this.fg_loading_init_attr_context_update) {
            this.fg_loading_init_attr_context_update = false;
        }
    }

    /**
     * Writes into the info current at call time, which is the new object after a rebuild, and
     * marks it for publishing.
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
