/*
 * Registers one alias hostname with the HostContextCore taken from the init context. When
 * idt_alias_hostname changes, the name is checked against the host's own name and its existing
 * aliases before it is added, and processDestroy removes the alias named by the current value.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

public class HostAliasCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	private HostContextCore hostContextCore = null;

	IStrAttrActionListener iStrAttrActionListener = null;

	private boolean fg_class_inited = false;

	public void init (final AttrContext attrContext) {
		synchronized (this) {
			if (this.fg_class_inited == false) {
				this.initAttrContext = attrContext;

				this.iStrAttrActionListener = (IStrAttrActionListener)
					attrContext.getAttr ("iStrAttrActionListener");

				// The level is the parent's plus one, and parent_hierarchy_priority must parse as
				// an int.
				this.hierarchy_priority_str =
					new StringBuilder().append (Integer.parseInt (
							(String)attrContext.getAttr ("parent_hierarchy_priority")
						) + 1).toString ();

				this.hostContextCore = (HostContextCore)attrContext.getAttr ("hostContextCore");

				this.idt_attr_name = "idt_alias_hostname";
				this.element_name = "HostAlias";

				this.hotAttrContainer = new HotAttrContainer ();
				this.hotAttrContainer.addNewAttr ("idt_alias_hostname", "DEFAULT", strValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer ();
				this.fg_class_inited = true;
			}
		}
	}

	/**
	 * An alias equal to the host's name, or one already present, is rejected. The ConfigException
	 * fails the pass before addHostAlias runs, so a name is never added twice.
	 */
	protected void processAfterUpdateChildNodes () throws ConfigException {
		if (this.hotAttrContainer.hasAttrChange ("idt_alias_hostname")) {
			String alias_hostname = this.hotAttrContainer.getAttrValue ("idt_alias_hostname");
			if (alias_hostname.equals (this.hostContextCore.getHostname ())) {
				throw new ConfigException ("alias_hostname is the same as hostContext.getHostname(): " + alias_hostname);
			}
			else if (this.hostContextCore.hasHostAlias (alias_hostname)) {
				throw new ConfigException ("alias_hostname is already taken: " + alias_hostname);
			}

			this.hostContextCore.addHostAlias (alias_hostname);
		}
	}

	/**
	 * Removal uses the attribute value held at destroy time.
	 */
	protected void processDestroy () {
		this.hostContextCore.removeHostAlias (
			this.hotAttrContainer.getAttrValue ("idt_alias_hostname"));
	}
}
