/*
 * Forwards every IHostContext call unchanged to a wrapped instance, so callers can be given this
 * wrapper in place of the underlying context.
 */
package jp.norsavia.firecat.host;

import jp.norsavia.weppli.IHostContext;
import jp.norsavia.weppli.IMotorContext;

public class HostContextProxy implements IHostContext {

  /**
   * All results, side effects and exceptions come from this object.
   */
  private IHostContext wrappedHostContext = null;

  /**
   * The argument is not checked; a null wrapped context fails with NullPointerException on the
   * first forwarded call.
   */
  public HostContextProxy(IHostContext wrappedHostContext) {
    this.wrappedHostContext = wrappedHostContext;
  }

  public Object getAttr(String param_attr_name) {
    return this.wrappedHostContext.getAttr(param_attr_name);
  }

  public String[] getAttrNames() {
    return this.wrappedHostContext.getAttrNames();
  }

  public String getInitAttr(String param_init_attr_name) {
    return this.wrappedHostContext.getInitAttr(param_init_attr_name);
  }

  public String[] getInitAttrNames() {
    return this.wrappedHostContext.getInitAttrNames();
  }

  public IMotorContext getMotorContext() {
    return this.wrappedHostContext.getMotorContext();
  }

  public boolean isMotorContextAccessAllowed() {
    return this.wrappedHostContext.isMotorContextAccessAllowed();
  }

  /**
   * lock and unlock act on the wrapped context, so locking follows its rules, not this wrapper's.
   */
  public void lock() {
    this.wrappedHostContext.lock();
  }

  public void removeAttr(String param_attr_name) {
    this.wrappedHostContext.removeAttr(param_attr_name);
  }

  public void setAttr(String param_attr_name, Object param_attr_value) {
    this.wrappedHostContext.setAttr(param_attr_name, param_attr_value);
  }

  public void unlock() {
    this.wrappedHostContext.unlock();
  }

}
