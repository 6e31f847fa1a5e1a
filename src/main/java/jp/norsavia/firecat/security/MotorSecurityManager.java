/*
 * Security manager whose init only marks itself initialized and ignores the context it is given.
 * Its checkPermission reads the permission name and does nothing with it, so it never throws for a
 * non-null permission.
 */
package jp.norsavia.firecat.security;

import jp.norsavia.util.AttrContext;

public class MotorSecurityManager {

	private boolean fg_class_inited=false;
	public MotorSecurityManager() {
	}

	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				fg_class_inited=true;
			}
		}
	}

	public void checkPermission(ActionPermission actionPermission) {
		actionPermission.getName();
	}
}
