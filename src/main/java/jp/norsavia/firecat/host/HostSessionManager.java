/*
 * Keeps the HTTP session groups of one host, keyed by session id. init reads the hostname, uses it
 * as the salt for the id generator, obtains the session manager through the privilege key and
 * registers this instance with it. Creation, lookup, purging and destruction all lock this
 * instance. destroy destroys every group and deregisters, but leaves the map populated.
 */
package jp.norsavia.firecat.host;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.session.HttpSessionContextGroup;
import jp.norsavia.firecat.session.SessionIdGenerator;
import jp.norsavia.firecat.session.SessionManager;
import jp.norsavia.util.AttrContext;

public class HostSessionManager {

  private AttrContext initAttrContext = null;
  private boolean fg_class_inited = false;

  private AttrContext all_httpSessionGroupContext = null;
  private SessionIdGenerator sessionIdGenerator = null;

  private String hostname = "";

  private MotorManager motorManager = null;

  private SessionManager sessionManager = null;

  /**
   * An empty typed array, used only to give the values array its element type.
   */
  private HttpSessionContextGroup[] httpSessionGroup_typeArr = new HttpSessionContextGroup[0];

  public void init(AttrContext p_initAttrContext) {

    synchronized (this) {

      if (this.fg_class_inited == false) {

        this.initAttrContext = p_initAttrContext;
        this.hostname = (String) initAttrContext.getAttr("hostname");

        this.all_httpSessionGroupContext = new AttrContext();
        this.sessionIdGenerator = new SessionIdGenerator();
        this.sessionIdGenerator.setSalt(this.hostname);

        this.motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));

        this.sessionManager = this.motorManager.getSessionManager();

        this.sessionManager.addHostSessionManager(this);

        this.fg_class_inited = true;
      }
    }
  }

  public String getHostname() {
    return this.hostname;
  }

  /**
   * A session counts as valid only if a group exists for the id and that group reports isValid.
   */
  public boolean hasValidHttpSessionContextForSession_id(String session_id) {
    synchronized (this) {
      boolean ret_bool = false;

      HttpSessionContextGroup httpSessionContextGroup = (HttpSessionContextGroup) this.all_httpSessionGroupContext
          .getAttr(session_id);

      if (httpSessionContextGroup != null && httpSessionContextGroup.isValid()) {
        ret_bool = true;
      }

      return ret_bool;
    }
  }

  public HttpSessionContextGroup getHttpSessionContextGroup(String session_id) {
    synchronized (this) {
      return (HttpSessionContextGroup) this.all_httpSessionGroupContext.getAttr(session_id);
    }
  }

  public HttpSessionContextGroup createNewHttpSessionContextGroup() {
    synchronized (this) {
      String new_session_id = sessionIdGenerator.generateNewSession_id();
      // Draws ids until none maps to a valid group; the nested lock reenters the same monitor. An
      // id held only by an invalid group counts as free, and setAttr then replaces that entry.
      while (hasValidHttpSessionContextForSession_id(new_session_id) == true) {
        new_session_id = sessionIdGenerator.generateNewSession_id();
      }

      HttpSessionContextGroup ret_httpSessionGroup = new HttpSessionContextGroup(new_session_id);
      all_httpSessionGroupContext.setAttr(new_session_id, ret_httpSessionGroup);
      return ret_httpSessionGroup;
    }
  }

  /**
   * Takes a snapshot array first so entries can be removed from the map while looping over the
   * snapshot.
   */
  public void purgeExpiredSesions() {

    synchronized (this) {

      HttpSessionContextGroup[] httpSessionGroup_arr = (HttpSessionContextGroup[]) this.all_httpSessionGroupContext
          .getAttrValuesAsArr(this.httpSessionGroup_typeArr);

      int httpSessionGroup_count = httpSessionGroup_arr.length;
      for (int i = 0; i < httpSessionGroup_count; i++) {
        if (httpSessionGroup_arr[i].isValid() == false) {
          // Each expired group is destroyed before its id is removed from the map.
          httpSessionGroup_arr[i].destroy();
          this.all_httpSessionGroupContext.removeAttr(httpSessionGroup_arr[i].getSession_id());
        }
      }

    }

  }

  public void destroy() {
    synchronized (this) {

      HttpSessionContextGroup[] httpSessionGroup_arr = (HttpSessionContextGroup[]) this.all_httpSessionGroupContext
          .getAttrValuesAsArr(this.httpSessionGroup_typeArr);

      int httpSessionGroup_count = httpSessionGroup_arr.length;
      for (int i = 0; i < httpSessionGroup_count; i++) {
        httpSessionGroup_arr[i].destroy();
      }

      // Deregisters from the session manager that init registered with.
      this.sessionManager.removeHostSessionManager(this);

    }
  }

}
