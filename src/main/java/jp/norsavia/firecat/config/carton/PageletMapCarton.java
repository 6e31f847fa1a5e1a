/*
 * Turns one childless PageletMap element into a LoadingMapInfoImpl that binds a map pattern to a
 * named pagelet with its priorities, and hands it to the IPageletMapInfoActionListener from the
 * init context. All work happens in processAfterUpdateChildNodes. It builds a new info on first
 * load or when map_pattern, pagelet_name or priority changes, and reports it as an addition or as
 * a replacement of the previous info. processBeginConfig clears the remembered previous info, so
 * rollback only undoes a replacement made since the last beginConfig.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.LoadingMapInfoImpl;
import jp.norsavia.firecat.pagelet.IPageletMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class PageletMapCarton extends AChildlessCartonBase {

    private AttrContext initAttrContext = null;
    private String hierarchy_priority_str = "";
    private boolean fg_class_inited = false;

    private LoadingMapInfoImpl loadingMapInfoImpl = null;
    /**
     * Non-null only after a replacement in the current round.
     */
    private LoadingMapInfoImpl old_loadingMapInfoImpl = null;

    private IPageletMapInfoActionListener iPageletMapInfoActionListener = null;

    private FilePriorityCard filePriorityCard = null;

    /**
     * Runs once per instance under the object's lock; later calls are ignored.
     */
    public void init(AttrContext p_initAttrContext) {
        synchronized (this) {
            if (fg_class_inited == false) {
                this.initAttrContext = p_initAttrContext;

                // make hierarchy_priority_str
                String s = (String) p_initAttrContext.getAttr("parent_hierarchy_priority");
                // parent_hierarchy_priority must parse as an int, or parseInt throws; the element
                // sits one level deeper, so "1" becomes "2".
                int i = Integer.parseInt(s);
                i++;
                this.hierarchy_priority_str = new Integer(i).toString();

                iPageletMapInfoActionListener = (IPageletMapInfoActionListener) p_initAttrContext.getAttr("iPageletMapInfoActionListener");
                filePriorityCard = (FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");

                // initialization
                idt_attr_name = "idt_name";
                element_name = "PageletMap";
                hotAttrContainer = new HotAttrContainer();
                hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
                hotAttrContainer.addNewAttr("map_pattern", "*", strValChecker);
                hotAttrContainer.addNewAttr("pagelet_name", "", strValChecker);
                hotAttrContainer.addNewAttr("priority", "0", intValChecker);
                hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
                hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
                // Only the exact text "true" later turns this into a true flag.
                hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info", "false", boolValChecker);
                hotConfigObjContainer = new HotConfigObjContainer();

                fg_class_inited = true;
            }
        }
    }

    protected void processAfterUpdateChildNodes() throws ConfigException {
        // A change to sib_priority, fg_delegate or fg_hanging_token_part_of_path_info alone does
        // not rebuild; their values are read only when one of these conditions holds.
        if (
                (loadingMapInfoImpl == null)
                ||hotAttrContainer.hasAttrChange("map_pattern")
                ||hotAttrContainer.hasAttrChange("pagelet_name")
                ||hotAttrContainer.hasAttrChange("priority")
                ) {
            String temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
            // pagelet_name is passed as the name to load, separate from the element's own
            // idt_name.
            String temp_idt_load_name = hotAttrContainer.getAttrValue("pagelet_name");
            String temp_map_pattern = hotAttrContainer.getAttrValue("map_pattern");
            String temp_delegate_priority_str = "0";
            String temp_usr_specified_priority_str = hotAttrContainer.getAttrValue("priority");
            String temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
            boolean temp_fg_hanging_token_part_of_path_info = false;
            // Only the exact string "true" gives delegate priority "1"; anything else keeps "0".
            if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
                temp_delegate_priority_str = "1";
            }
            if (hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true")) {
                temp_fg_hanging_token_part_of_path_info = true;
            }
            this.old_loadingMapInfoImpl = this.loadingMapInfoImpl;
            this.loadingMapInfoImpl = new LoadingMapInfoImpl(
                    temp_idt_name ,
                    temp_idt_load_name ,
                    temp_map_pattern ,
                    filePriorityCard ,
                    temp_delegate_priority_str,
                    temp_usr_specified_priority_str,
                    hierarchy_priority_str,
                    temp_sib_priority_str,
                    temp_fg_hanging_token_part_of_path_info
                    );
            // An existing previous info means the listener already holds one, so it is replaced
            // rather than added a second time.
            if (this.old_loadingMapInfoImpl != null) {
                iPageletMapInfoActionListener.updatePageletMapInfo(this.old_loadingMapInfoImpl, this.loadingMapInfoImpl);
            }
            else {
                iPageletMapInfoActionListener.addPageletMapInfo(this.loadingMapInfoImpl);
            }
        }
    }

    /**
     * Forgets the previous round's replacement so that a rollback in this round cannot revert it.
     */
    protected void processBeginConfig() {
        this.old_loadingMapInfoImpl = null;
    }

    protected void processRollbackConfig() {
        // Restores the previous mapping in the listener; loadingMapInfoImpl refers to the
        // restored object afterwards.
        if (this.old_loadingMapInfoImpl != null) {
            // Swaps the listener back from the new info to the one it replaced.
            iPageletMapInfoActionListener.updatePageletMapInfo(this.loadingMapInfoImpl, this.old_loadingMapInfoImpl);
            this.loadingMapInfoImpl = this.old_loadingMapInfoImpl;
            this.old_loadingMapInfoImpl = null;
        }
    }

    protected void processDestroy() {
        // Removes the current info; it is null if no build has happened yet.
        iPageletMapInfoActionListener.removePageletMapInfo(this.loadingMapInfoImpl);
    }
}
