package jp.norsavia.util.xml;

/**
 * Root node of a tree.
 */
public class DocumentNodeImpl extends ADomNode
{
	public DocumentNodeImpl()
	{
		node_name = "#document";
	}

	public short getNodeType()
	{
		return DOCUMENT_NODE;
	}

	/**
	 * null, "" and the text "null" count as unspecified.
	 */
	public boolean isSpecified(String value)
	{
		// E.g. String.valueOf(null) gives "null", and that counts as unspecified too.
		return (value != null) && !value.equals("") && !value.equals("null");
	}
}
