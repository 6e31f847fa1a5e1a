/*
 * Read-only indexed list of hot-configurable objects, read by index from zero to getLength() minus
 * one.
 */
package jp.norsavia.firecat.config;

public interface HotConfigObjList
	{
	public int getLength();
	public IHotConfigurableObj getItemAt( int aIndex );
	}
