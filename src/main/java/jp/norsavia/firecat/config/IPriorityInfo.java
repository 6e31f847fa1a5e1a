/*
 * Priority data shared by loading and mapping infos: a FilePriorityCard plus four priority values
 * kept as strings.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.firecat.priority.FilePriorityCard;

public interface IPriorityInfo
	{
	public FilePriorityCard getFilePriorityCard();
	public String getDelegate_priority_str();
	public String getUsr_specified_priority_str();
	public String getHierarchy_priority_str();
	public String getSib_priority_str();
	}
