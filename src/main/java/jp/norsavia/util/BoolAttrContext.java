package jp.norsavia.util;

import java.util.HashMap;

/**
 * String-to-boolean flag map; a flag never set reads as false.
 */
public class BoolAttrContext
{
	private HashMap<String, Boolean> attrs = new HashMap<String, Boolean>();

	public BoolAttrContext()
	{
	}

	public boolean getAttr(String key)
	{
		Boolean value = attrs.get(key);
		// A key never set reads as false, the same as an explicit false.
		return (value != null) && value.booleanValue();
	}

	public void setAttr(String key, boolean value)
	{
		attrs.put(key, Boolean.valueOf(value));
	}

	public void removeAllAttrs()
	{
		attrs.clear();
	}
}
