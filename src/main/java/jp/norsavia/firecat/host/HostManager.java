/*
 * Maps hostnames to HostContextCore instances, with the DEFAULT_HOST key reserved for the fallback
 * entry. Several names may map to the same core, and isAlias detects this. init creates the map,
 * so any other method called before init fails with NullPointerException.
 */
package jp.norsavia.firecat.host;

import jp.norsavia.util.AttrContext;

public class HostManager {

  private AttrContext hostMappingContext = null;

  private boolean fg_class_inited = false;

  public static final String DEFAULT_HOSTNAME = "DEFAULT_HOST";

  public void init(AttrContext p_initAttrContext) {

    synchronized (this) {

      if (this.fg_class_inited == false) {

        this.hostMappingContext = new AttrContext();

        this.fg_class_inited = true;
      }

    }

  }

  public HostContextCore[] getAllHostContextCores() {
    return (HostContextCore[]) this.hostMappingContext.getAttrValuesAsArr(new HostContextCore[0]);
  }

  public boolean hasHostMapping(String hostname) {
    return this.hostMappingContext.hasAttr(hostname);
  }

  public HostContextCore getHostContextCoreForHostname(String hostname) {
    return (HostContextCore) this.hostMappingContext.getAttr(hostname);
  }

  /**
   * Returns whatever is registered under DEFAULT_HOSTNAME, or null if nothing is.
   */
  public HostContextCore getDefaultHostContextCoreForHostname() {
    return (HostContextCore) this.hostMappingContext.getAttr(DEFAULT_HOSTNAME);
  }

  public void setHostMapping(String hostname, HostContextCore hostContextCore) {
    this.hostMappingContext.setAttr(hostname, hostContextCore);
  }

  /**
   * Removes the entry only if it still holds this exact instance, so a caller cannot remove a
   * mapping that was replaced after it read it.
   */
  public void removeHostMapping(String hostname, HostContextCore hostContextCore) {
    if ((this.hostMappingContext.getAttr(hostname)) == hostContextCore) {
      this.hostMappingContext.removeAttr(hostname);
    }
  }

  /**
   * Both names must map to the same non-null core. Two unknown names give null and null, and the
   * null check returns false.
   */
  public boolean isAlias(String hostname_1, String hostname_2) {
    boolean ret_bool = false;

    HostContextCore hostContextCore_1 = getHostContextCoreForHostname(hostname_1);
    HostContextCore hostContextCore_2 = getHostContextCoreForHostname(hostname_2);

    if (hostContextCore_1 != null && hostContextCore_1 == hostContextCore_2) {
      ret_bool = true;
    }

    return ret_bool;
  }
}
