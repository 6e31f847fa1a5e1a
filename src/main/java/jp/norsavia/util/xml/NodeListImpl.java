package jp.norsavia.util.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ordered node list of the light DOM (children of a node, attributes of an element).
 */
public class NodeListImpl implements NodeList
{
	private final ArrayList<Node> nodeList = new ArrayList<Node>();

	/**
	 * Package-private, so only the light DOM classes can add nodes. The list has no removal.
	 */
	void add(Node node)
	{
		nodeList.add(node);
	}

	public int getLength()
	{
		return nodeList.size();
	}

	/**
	 * As in the DOM, an index out of range gives null.
	 */
	public Node item(int index)
	{
		return (index >= 0 && index < nodeList.size()) ? nodeList.get(index) : null;
	}
}
