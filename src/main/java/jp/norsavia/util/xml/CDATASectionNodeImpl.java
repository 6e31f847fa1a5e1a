package jp.norsavia.util.xml;

import org.w3c.dom.CDATASection;

/**
 * CDATA section; the parser never merges other text into it.
 */
public class CDATASectionNodeImpl extends TextNodeImpl implements CDATASection
{
	public CDATASectionNodeImpl(String text)
	{
		super(text);
		// Set after super, replacing the "#text" name that TextNodeImpl gives.
		node_name = "#cdata-section";
	}

	public short getNodeType()
	{
		return CDATA_SECTION_NODE;
	}
}
