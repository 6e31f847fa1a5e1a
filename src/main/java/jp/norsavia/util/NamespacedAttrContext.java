/*
 * Keeps attributes grouped by namespace, one AttrContext per namespace held in a HashMap. setAttr
 * creates a namespace's AttrContext on first use, and removeAttr discards it once its size reaches
 * zero. Every method is synchronized on this object, so each lookup-then-change step is atomic
 * against other callers.
 */
package jp.norsavia.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Two-level attribute map: namespace, then key.
 */
public class NamespacedAttrContext implements Serializable
{
	private HashMap<String, AttrContext> namespaces = new HashMap<String, AttrContext>();

	public NamespacedAttrContext()
	{
	}

	public synchronized Object getAttr(String namespace, String key)
	{
		AttrContext attrContext = namespaces.get(namespace);
		// A missing namespace reads the same as a missing key: null.
		return (attrContext == null) ? null : attrContext.getAttr(key);
	}

	/** An unknown namespace has no keys. */
	public synchronized String[] getAttrKeys(String namespace)
	{
		AttrContext attrContext = namespaces.get(namespace);
		return (attrContext == null) ? new String[0] : attrContext.getAttrKeys();
	}

	public synchronized void setAttr(String namespace, String key, Object value)
	{
		AttrContext attrContext = namespaces.get(namespace);
		if (attrContext == null) {
			attrContext = new AttrContext();
			namespaces.put(namespace, attrContext);
		}
		attrContext.setAttr(key, value);
	}

	/** A namespace left empty is dropped. */
	public synchronized void removeAttr(String namespace, String key)
	{
		AttrContext attrContext = namespaces.get(namespace);
		if (attrContext != null) {
			attrContext.removeAttr(key);
			if (attrContext.size() == 0) {
				namespaces.remove(namespace);
			}
		}
	}
}
