/*
 * Holds text in the inherited StringBuffer and reports TEXT_NODE with the name "#text". The
 * StringBuffer overload of appendData lets consecutive text be added without first building a
 * String. The Text-specific split and whole-text methods throw.
 */
package jp.norsavia.util.xml;

import org.w3c.dom.Text;

/**
 * Text node; the parser keeps appending consecutive text to one node with appendData.
 */
public class TextNodeImpl extends CharDataImpl implements Text
{
	public TextNodeImpl(String text)
	{
		node_name = "#text";
		// A null String appends the four characters "null" instead of failing.
		strBuffer.append(text);
	}

	public TextNodeImpl(StringBuffer text_strBuffer)
	{
		node_name = "#text";
		strBuffer.append(text_strBuffer);
	}

	public void appendData(StringBuffer text_strBuffer)
	{
		strBuffer.append(text_strBuffer);
	}

	public short getNodeType()
	{
		return TEXT_NODE;
	}

	public Text splitText(int offset) { throw unsupported(); }
	public boolean isElementContentWhitespace() { throw unsupported(); }
	public String getWholeText() { throw unsupported(); }
	public Text replaceWholeText(String content) { throw unsupported(); }
}
