/*
 * Keeps each node's parent and its ordered children, and answers tree navigation from those two
 * fields. Sibling lookups scan the parent's child list for this very instance. appendChild sets
 * parentNode and adds the child at the end, so a tree is built by calling it on each parent for
 * its children in order. Subclasses set node_name and the node type, and elements override
 * getAttributes. printTreeVerb walks the tree depth-first, parent before children. The other DOM
 * editing and query methods declared here throw a DOMException with NOT_SUPPORTED_ERR.
 */
package jp.norsavia.util.xml;

import java.io.PrintStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base of the light DOM the NSP parser builds: a Node with a parent, ordered children and the
 * source position (file, line, column) it was read from, which the generators write into the page.
 */
public abstract class ADomNode implements Node
{
	protected String node_name = null;
	protected String local_name = null;
	protected String prefix = null;
	/**
	 * Set by appendChild. It is null for a root or a node never appended, and then both sibling
	 * lookups return null.
	 */
	protected ADomNode parentNode = null;
	protected NodeListImpl childNodes = new NodeListImpl();

	/**
	 * Source position stays null, 0, 0 unless the setters are called.
	 */
	protected String node_src = null;
	protected int node_src_line = 0;
	protected int node_src_col = 0;

	public String getNodeSrc()
	{
		return node_src;
	}

	public void setNodeSrc(String node_src)
	{
		this.node_src = node_src;
	}

	public int getNodeSrcLine()
	{
		return node_src_line;
	}

	public void setNodeSrcLine(int node_src_line)
	{
		this.node_src_line = node_src_line;
	}

	public int getNodeSrcCol()
	{
		return node_src_col;
	}

	public void setNodeSrcCol(int node_src_col)
	{
		this.node_src_col = node_src_col;
	}

	public void setNodeLocalName(String local_name)
	{
		this.local_name = local_name;
	}

	public String getLocalName()
	{
		return local_name;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getNodeName()
	{
		return node_name;
	}

	public String getNodeValue()
	{
		return null;
	}

	/**
	 * Only elements have attributes; every other node gives null, as in the DOM.
	 */
	public NamedNodeMap getAttributes()
	{
		return null;
	}

	public Node getParentNode()
	{
		return parentNode;
	}

	public NodeList getChildNodes()
	{
		return childNodes;
	}

	public int getChildNodeCount()
	{
		return childNodes.getLength();
	}

	public ADomNode getChildNodeAt(int index)
	{
		return (ADomNode)childNodes.item(index);
	}

	public boolean hasChildNodes()
	{
		return childNodes.getLength() > 0;
	}

	public Node getFirstChild()
	{
		return childNodes.item(0);
	}

	public Node getLastChild()
	{
		// On an empty list the index is -1, which NodeListImpl.item turns into null instead of an
		// exception.
		return childNodes.item(childNodes.getLength() - 1);
	}

	public Node getNextSibling()
	{
		return getSibling(1);
	}

	public Node getPreviousSibling()
	{
		return getSibling(-1);
	}

	private Node getSibling(int step)
	{
		if (parentNode == null) {
			return null;
		}
		NodeList siblings = parentNode.childNodes;
		for (int i = 0; i < siblings.getLength(); i++) {
			// Nodes are compared by identity, so a distinct but equal node never matches. i + step
			// may fall off either end, where item gives null: for example, the last of three
			// children asks for item(3) and gets null.
			if (siblings.item(i) == this) {
				return siblings.item(i + step);
			}
		}
		// Reached when parentNode is set but this node is not among the parent's children. An
		// element's attribute node is such a case: it sits in the attribute list, not the child
		// list.
		return null;
	}

	/**
	 * The child must be an ADomNode; it becomes the last child of this node.
	 */
	public Node appendChild(Node newChild)
	{
		// A Node that is not an ADomNode throws ClassCastException. The child is not removed from
		// any earlier parent, so appending one node twice lists it twice and parentNode keeps the
		// last parent.
		ADomNode childNode = (ADomNode)newChild;
		childNode.parentNode = this;
		childNodes.add(childNode);
		return childNode;
	}

	/**
	 * Prints this node and its subtree, one node a line, indented by depth: class, node name,
	 * source position, attributes and value.
	 */
	public void printTreeVerb(PrintStream out)
	{
		printTreeVerb(out, "");
	}

	private void printTreeVerb(PrintStream out, String indent)
	{
		// The whole line is built first so that each node prints with a single println.
		StringBuffer line = new StringBuffer(indent);
		line.append(getClass().getName()).append(" name=[").append(getNodeName()).append("] ln=[")
			.append(node_src_line).append("], char=[").append(node_src_col).append("], file=[").append(node_src).append("]");
		NamedNodeMap attrs = getAttributes();
		// The null test covers every node type except elements, because getAttributes returns null
		// here.
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			line.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append('"');
		}
		if (getNodeValue() != null) {
			line.append(" value=[").append(getNodeValue()).append(']');
		}
		out.println(line);
		// Each level adds two spaces, so a grandchild's line starts with four.
		for (int i = 0; i < getChildNodeCount(); i++) {
			getChildNodeAt(i).printTreeVerb(out, indent + "  ");
		}
	}

	// The DOM members below are not used by this light DOM.
	protected static DOMException unsupported()
	{
		// The exception is returned, not thrown, so callers write throw unsupported() and the
		// compiler treats the method as ending there.
		return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported by this light DOM");
	}

	public void setNodeValue(String nodeValue) { throw unsupported(); }
	public Document getOwnerDocument() { throw unsupported(); }
	public Node insertBefore(Node newChild, Node refChild) { throw unsupported(); }
	public Node replaceChild(Node newChild, Node oldChild) { throw unsupported(); }
	public Node removeChild(Node oldChild) { throw unsupported(); }
	public Node cloneNode(boolean deep) { throw unsupported(); }
	public void normalize() { throw unsupported(); }
	public boolean isSupported(String feature, String version) { throw unsupported(); }
	public String getNamespaceURI() { throw unsupported(); }
	public boolean hasAttributes() { throw unsupported(); }
	public String getBaseURI() { throw unsupported(); }
	public short compareDocumentPosition(Node other) { throw unsupported(); }
	public String getTextContent() { throw unsupported(); }
	public void setTextContent(String textContent) { throw unsupported(); }
	public boolean isSameNode(Node other) { throw unsupported(); }
	public String lookupPrefix(String namespaceURI) { throw unsupported(); }
	public boolean isDefaultNamespace(String namespaceURI) { throw unsupported(); }
	public String lookupNamespaceURI(String prefix) { throw unsupported(); }
	public boolean isEqualNode(Node arg) { throw unsupported(); }
	public Object getFeature(String feature, String version) { throw unsupported(); }
	public Object setUserData(String key, Object data, UserDataHandler handler) { throw unsupported(); }
	public Object getUserData(String key) { throw unsupported(); }
}
