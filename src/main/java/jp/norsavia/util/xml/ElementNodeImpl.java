package jp.norsavia.util.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Element node: a (prefix, local name) pair and attributes kept in the order they were first set.
 */
public class ElementNodeImpl extends ADomNode
{
	/**
	 * AttrNodes in the order first set. Lookup is a linear scan, so its cost grows with the
	 * attribute count.
	 */
	private final NodeListImpl attrList = new NodeListImpl();

	/**
	 * Read-only view over attrList; changes go only through setAttribute.
	 */
	private final NamedNodeMap attrMap = new NamedNodeMap()
	{
		public int getLength() { return attrList.getLength(); }
		public Node item(int index) { return attrList.item(index); }
		public Node getNamedItem(String name) { return findAttr(name); }
		public Node setNamedItem(Node arg) { throw unsupported(); }
		public Node removeNamedItem(String name) { throw unsupported(); }
		public Node getNamedItemNS(String namespaceURI, String localName) { throw unsupported(); }
		public Node setNamedItemNS(Node arg) { throw unsupported(); }
		public Node removeNamedItemNS(String namespaceURI, String localName) { throw unsupported(); }
	};

	public ElementNodeImpl()
	{
	}

	/**
	 * The qualified name, "prefix:local" (e.g. "nsp:SayHello"), which end tags are matched against.
	 */
	public String getNodeName()
	{
		// With no prefix, just the local name, e.g. "div".
		return (prefix == null) ? local_name : prefix + ":" + local_name;
	}

	public short getNodeType()
	{
		return ELEMENT_NODE;
	}

	public NamedNodeMap getAttributes()
	{
		return attrMap;
	}

	/**
	 * Unlike the DOM, an attribute that is not set gives null.
	 */
	public String getAttribute(String name)
	{
		AttrNode attrNode = findAttr(name);
		return (attrNode == null) ? null : attrNode.value;
	}

	/**
	 * Setting a name again replaces its value and keeps its position.
	 */
	public void setAttribute(String name, String value)
	{
		AttrNode attrNode = findAttr(name);
		if (attrNode == null) {
			attrNode = new AttrNode(name);
			// The element becomes the attribute's parent, though the attribute is not among its
			// child nodes.
			attrNode.parentNode = this;
			attrList.add(attrNode);
		}
		attrNode.value = value;
	}

	private AttrNode findAttr(String name)
	{
		for (int i = 0; i < attrList.getLength(); i++) {
			AttrNode attrNode = (AttrNode)attrList.item(i);
			// Exact, case-sensitive match on the full name; a null name never matches.
			if (attrNode.node_name.equals(name)) {
				return attrNode;
			}
		}
		return null;
	}

	/**
	 * The whole name is both its node name and its local name, with no prefix split off.
	 */
	private static class AttrNode extends ADomNode
	{
		String value = null;

		AttrNode(String name)
		{
			node_name = name;
			local_name = name;
		}

		public String getNodeValue()
		{
			return value;
		}

		public short getNodeType()
		{
			return ATTRIBUTE_NODE;
		}
	}
}
