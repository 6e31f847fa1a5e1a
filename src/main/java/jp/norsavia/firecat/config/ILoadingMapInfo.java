/*
 * Ties an id name and a map pattern to a loading entry's id name, with priority data.
 */
package jp.norsavia.firecat.config;

public interface ILoadingMapInfo
	extends IPriorityInfo
	{
	public String getIdt_name();
	public String getMap_pattern();
	public String getLoad_idt_name();
	public boolean isHanging_token_part_of_path_info();
	}
