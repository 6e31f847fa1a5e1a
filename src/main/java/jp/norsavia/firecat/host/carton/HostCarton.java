/*
 * Configures one Host element. init sets this carton's hierarchy priority to one above its
 * parent's and takes the HostContextCore from the init attributes. createNewHotConfigObj turns
 * each child element into a child carton. That carton is initialized from a copy of these
 * attributes with its own listener, then begun and updated with the node. Init string attributes
 * flow back through attrChanged and attrRemoved into the HostContextCore's init attributes. Text
 * and comment nodes are skipped, and any other unexpected element aborts with ConfigException.
 */
package jp.norsavia.firecat.host.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.carton.ContentTypeMapCarton;
import jp.norsavia.firecat.config.carton.FilterCarton;
import jp.norsavia.firecat.config.carton.FilterMapCarton;
import jp.norsavia.firecat.config.carton.InitStrAttrCarton;
import jp.norsavia.firecat.config.carton.TagManagerCarton;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

public class HostCarton extends AHostCarton implements IStrAttrActionListener {

  private AttrContext initAttrContext = null;
  private String hierarchy_priority_str = "";

  private HostContextCore hostContextCore = null;

  private boolean fg_class_inited = false;

  public void init(AttrContext p_initAttrContext) {

    synchronized (this) {
      if (this.fg_class_inited == false) {

        this.initAttrContext = p_initAttrContext;

        // parent_hierarchy_priority must be a decimal string: "2" becomes "3". A missing value
        // makes parseInt throw NumberFormatException, and a non-String value causes a
        // ClassCastException.
        int ihierarchy_priority = Integer.parseInt((String) p_initAttrContext
            .getAttr("parent_hierarchy_priority")) + 1;
        this.hierarchy_priority_str = Integer.toString(ihierarchy_priority);

        this.hostContextCore = (HostContextCore) p_initAttrContext.getAttr("hostContextCore");

        // Sets the element name for this carton to "Host".
        super.element_name = "Host";

        super.hotAttrContainer = new HotAttrContainer();
        super.hotConfigObjContainer = new HotConfigObjContainer();

        this.fg_class_inited = true;
      }
    }

  }

  public HostContextCore getHostContextCore() {
    return this.hostContextCore;
  }

  /**
   * Any exception raised while logging is wrapped as ConfigException.
   */
  protected void processBeforeUpdateChildNodes() throws ConfigException {

    try {
      AppLogger.out.printlnDebug("Updating HostCarton...");

    } catch (Exception e) {
      throw new ConfigException(e);
    }

  }

  protected void processAfterUpdateChildNodes() throws ConfigException {
    try {
      AppLogger.out.printlnDebug("End HostCarton update.");
    } catch (Exception e) {

      // The message names the host through the idt_host_name hot attribute.
      throw new ConfigException("Creation of HostCarton - "
          + this.hotAttrContainer.getAttrValue("idt_host_name") + " failed: "
          + e.getMessage());

    }
  }

  protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
    String new_node_name = newNode.getNodeName();
    IHotConfigurableObj ret_hotConfigurable = null;

    // These are the DOM names of text and comment nodes; for them the method returns null.
    if (new_node_name.equals("#text") || new_node_name.equals("#comment")) {
      // NOP (ignore text nodes and comment nodes)
    } else if (new_node_name.equals("Weppli")) {

      // Each branch below follows the same steps: copy the init attributes, set one listener,
      // remove motorContextCore, pass this carton's priority as the parent priority, then init,
      // begin and update. The child is not committed in this method.
      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      temp_initAttrContext.setAttr("hostCarton", this);
      temp_initAttrContext.removeAttr("motorContextCore");
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);

      ret_hotConfigurable = new HostConfigWeppliCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else if (new_node_name.equals("Filter")) {

      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      // The HostContextCore receives the filter definitions as their listener; the next three
      // branches do the same for filter maps, content type maps and tag managers.
      temp_initAttrContext.setAttr("iFilterInfoActionListener", this.hostContextCore);
      temp_initAttrContext.removeAttr("motorContextCore");
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);

      ret_hotConfigurable = new FilterCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else if (new_node_name.equals("FilterMap")) {

      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      temp_initAttrContext.setAttr("iFilterMapInfoActionListener", this.hostContextCore);
      temp_initAttrContext.removeAttr("motorContextCore");
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);

      ret_hotConfigurable = new FilterMapCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else if (new_node_name.equals("ContentTypeMap")) {

      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", this.hostContextCore);
      temp_initAttrContext.removeAttr("motorContextCore");
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);

      ret_hotConfigurable = new ContentTypeMapCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else if (new_node_name.equals("TagManager")) {

      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      temp_initAttrContext.setAttr("iTagManagerInfoActionListener", this.hostContextCore);
      temp_initAttrContext.removeAttr("motorContextCore");
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);

      ret_hotConfigurable = new TagManagerCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else if (new_node_name.equals("InitStrAttr")) {

      // Unlike the other branches, motorContextCore is kept here, and this carton is the listener,
      // so attribute changes reach the core through attrChanged and attrRemoved.
      AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
      temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
      temp_initAttrContext.setAttr("iStrAttrActionListener", this);

      ret_hotConfigurable = new InitStrAttrCarton();
      ret_hotConfigurable.init(temp_initAttrContext);
      ret_hotConfigurable.beginConfig();
      ret_hotConfigurable.updateConfig(newNode);
    } else {
      // Any other element name stops the update with this exception.
      throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
    }

    return ret_hotConfigurable;
  }

  protected void processDestroy() {

    // Do Nothing;

  }

  /**
   * Copies each changed init string attribute into the host context core's init attributes.
   */
  public void attrChanged(String key, String value) {
    this.hostContextCore.setInitAttr(key, value);
  }

  public void attrRemoved(String key) {
    this.hostContextCore.removeInitAttr(key);
  }

}
