/*
 * Describes one named cached object: the class to instantiate, the slot holding its instance,
 * attributes and startup priority.
 */
package jp.norsavia.firecat.config;

public interface ICachingInfo
	{
	public String getAttr( String key );
	public int getStartupPriorityNum();
	public String getInheritedPriorityHash();
	public String getCachedObjName();
	public String getCachedObjClassName();
	public Object getCachedObj();
	public void setCachedObj( Object obj );
	}
