/*
 * Describes one loadable object for LoadingCache: id name, class name and string attributes.
 */
package jp.norsavia.firecat.config;

public interface ILoadingInfo
	extends IPriorityInfo
	{
	public String getAttr( String attr_name );
	public String[] getAttrNames();
	public String getIdt_Name();
	public String getLoadClassName();
	}
