/*
 * Resolves tag manager class names by namespace prefix. The motor-wide MotorContextTagManager is
 * asked first, and host-local mappings are used only as a fallback. Set and remove touch only the
 * host-local map, so a prefix defined at motor level can be neither overridden nor removed here.
 */
package jp.norsavia.firecat.host;

import jp.norsavia.firecat.core.MotorContextTagManager;
import jp.norsavia.util.StrAttrContext;

public class HostContextTagManager {

  StrAttrContext ns_classnameAttrContext = null;
  MotorContextTagManager motorContextTagManager = null;
  
  HostContextCore hostContextCore = null;

  public HostContextTagManager(HostContextCore hostContextCore, MotorContextTagManager motorContextTagManager) {

    this.ns_classnameAttrContext = new StrAttrContext();
    this.motorContextTagManager = motorContextTagManager;
    this.hostContextCore = hostContextCore;

  }

  /**
   * Returns true if either the motor level or the host level knows the prefix.
   */
  public boolean hasTagManagerInfo(String prefix) {
    boolean ret_bool = false;

    ret_bool = motorContextTagManager.hasTagManagerInfo(prefix);

    if (ret_bool == false) {
      ret_bool = this.ns_classnameAttrContext.hasAttr(prefix);
    }

    return ret_bool;
  }

  public String getTagManagerClassNameForPrefix(String prefix) {
    String ret_str = null;

    // A null from the motor level means "not found there", and only then is the host-local map
    // consulted.
    ret_str = this.motorContextTagManager.getTagManagerClassNameForPrefix(prefix);

    if (ret_str == null) {
      ret_str = this.ns_classnameAttrContext.getAttr(prefix);
    }

    return ret_str;
  }

  public void setTagManagerInfo(String prefix, String classname) {
    this.ns_classnameAttrContext.setAttr(prefix, classname);
  }

  public void removeTagManagerInfo(String prefix) {
    this.ns_classnameAttrContext.removeAttr(prefix);
  }

}
