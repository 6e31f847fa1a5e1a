/*
 * Supplies one named string attribute to its parent through the IStrAttrActionListener in the init
 * context. A change to the name or the value reports the current pair with attrChanged, and
 * destruction reports the name with attrRemoved.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

public class InitStrAttrCarton extends AChildlessCartonBase {

	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";

	IStrAttrActionListener iStrAttrActionListener = null;

	private boolean fg_class_inited = false;

	public void init (final AttrContext attrContext) {
		synchronized (this) {
			if (this.fg_class_inited == false) {
				this.initAttrContext = attrContext;

				this.iStrAttrActionListener = (IStrAttrActionListener)
					attrContext.getAttr ("iStrAttrActionListener");

				// A FilterCarton passes its own level as the parent level, making this element one
				// deeper than the filter.
				this.hierarchy_priority_str =
					new StringBuilder().append (Integer.parseInt (
							(String)attrContext.getAttr ("parent_hierarchy_priority")
						) + 1).toString ();

				this.idt_attr_name = "idt_name";
				this.element_name = "InitStrAttr";

				this.hotAttrContainer = new HotAttrContainer ();
				this.hotAttrContainer.addNewAttr ("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr ("value", "", strValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer ();
				this.fg_class_inited = true;
			}
		}
	}

	/**
	 * A change to either attribute resends both, so the listener always gets the whole pair; with
	 * neither changed, nothing is sent.
	 */
	protected void processAfterUpdateChildNodes () throws ConfigException {
		if (this.hotAttrContainer.hasAttrChange ("value")
		|| this.hotAttrContainer.hasAttrChange ("idt_name")) {
			this.iStrAttrActionListener.attrChanged (
				this.hotAttrContainer.getAttrValue ("idt_name"),
				this.hotAttrContainer.getAttrValue ("value"));
		}
	}

	/**
	 * The name reported is the one current at destroy time.
	 */
	protected void processDestroy () {
		this.iStrAttrActionListener.attrRemoved (
			this.hotAttrContainer.getAttrValue ("idt_name"));
	}
}
