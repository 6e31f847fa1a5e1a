package jp.norsavia.util;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NodeList that nodes can be added to.
 */
public class GenericNodeList implements NodeList
{
	private ArrayList<Node> nodes = new ArrayList<Node>();

	public GenericNodeList()
	{
	}

	/**
	 * Nodes are kept in the order added; duplicates and null are kept too.
	 */
	public void add(Node node)
	{
		nodes.add(node);
	}

	/** null when the index is out of range, as NodeList specifies. */
	public Node item(int index)
	{
		return (index < 0 || index >= nodes.size()) ? null : nodes.get(index);
	}

	public int getLength()
	{
		return nodes.size();
	}
}
