package jp.norsavia.util.xml;

import org.w3c.dom.CharacterData;

/**
 * Character data node (text, comment) whose data is kept in strBuffer.
 */
public class CharDataImpl extends ADomNode implements CharacterData
{
	protected StringBuffer strBuffer = new StringBuffer();

	public CharDataImpl()
	{
	}

	/**
	 * Plain character data here is a comment (ServerCommentNodeImpl); text nodes override this.
	 */
	public short getNodeType()
	{
		return COMMENT_NODE;
	}

	public String getNodeValue()
	{
		return strBuffer.toString();
	}

	public String getData()
	{
		return strBuffer.toString();
	}

	public void setData(String data)
	{
		// Replaces the whole content; setData(null) leaves the text "null".
		strBuffer.setLength(0);
		strBuffer.append(data);
	}

	public int getLength()
	{
		return strBuffer.length();
	}

	public String substringData(int offset, int count)
	{
		// A count past the end is cut at the length. A negative or too large offset throws
		// StringIndexOutOfBoundsException.
		return strBuffer.substring(offset, Math.min(offset + count, strBuffer.length()));
	}

	public void appendData(String arg)
	{
		strBuffer.append(arg);
	}

	public void insertData(int offset, String arg)
	{
		strBuffer.insert(offset, arg);
	}

	public void deleteData(int offset, int count)
	{
		// StringBuffer.delete, like replace below, cuts an end past the length at the length.
		strBuffer.delete(offset, offset + count);
	}

	public void replaceData(int offset, int count, String arg)
	{
		strBuffer.replace(offset, offset + count, arg);
	}
}
