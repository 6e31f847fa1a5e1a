/*
 * Mutable holder for an action name, which MotorSecurityManager.checkPermission reads.
 */
package jp.norsavia.firecat.security;

public class ActionPermission {

	private String action_name="";
	
	public ActionPermission(String name) {
		this.action_name=name;
	}
	
	public String getName() {
		return this.action_name;
	}
	public void setName(String name) {
		this.action_name=name;
	}
}
