/*
 * Value object implementing ILoadingMapInfo: every field is assigned once by the constructor and
 * only read afterwards, since there are no setters. It pairs an id name and a map pattern with the
 * id name of a loading entry, and carries the priority values required by IPriorityInfo plus the
 * flag reported by isHanging_token_part_of_path_info.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.firecat.priority.FilePriorityCard;

public class LoadingMapInfoImpl implements ILoadingMapInfo
	{
	/**
	 * The "", "0" and false initial values are always overwritten by the only constructor, so a
	 * null argument is stored as null.
	 */
	private String idt_name = "";
	private String idt_load_name = "";
	private String map_pattern = "";

	// Priority Info
	private FilePriorityCard filePriorityCard = null;
	private String delegate_priority_str = "0";
	private String usr_specified_priority_str = "0";
	private String hierarchy_priority_str = "0";
	private String sib_priority_str = "0";

	private boolean fg_hanging_token_part_of_path_info = false;

	public LoadingMapInfoImpl( String idt_name,
							  String idt_load_name,
							  String map_pattern,
							  FilePriorityCard p_filePriorityCard,
							  String delegate_priority_str,
							  String usr_specified_priority_str,
							  String hierarchy_priority_str,
							  String sib_priority_str,
							  boolean fg_hanging_token_part_of_path_info )
		{
		this.idt_name = idt_name;
		this.idt_load_name = idt_load_name;
		this.map_pattern = map_pattern;
		this.filePriorityCard = p_filePriorityCard;
		this.delegate_priority_str = delegate_priority_str;
		this.usr_specified_priority_str = usr_specified_priority_str;

		this.hierarchy_priority_str = hierarchy_priority_str;
		this.sib_priority_str = sib_priority_str;
		this.fg_hanging_token_part_of_path_info = fg_hanging_token_part_of_path_info;
		}

	public String getIdt_name()
		{
		return idt_name;
		}

	public String getLoad_idt_name()
		{
		// The interface calls this getLoad_idt_name; it returns the field idt_load_name, which is
		// the constructor's second argument.
		return idt_load_name;
		}

	public String getMap_pattern()
		{
		return map_pattern;
		}

	// IPriorityInfo
	public FilePriorityCard getFilePriorityCard()
		{
		return this.filePriorityCard;
		}

	public String getDelegate_priority_str()
		{
		return this.delegate_priority_str;
		}

	public String getUsr_specified_priority_str()
		{
		return this.usr_specified_priority_str;
		}

	public String getHierarchy_priority_str()
		{
		return this.hierarchy_priority_str;
		}

	public String getSib_priority_str()
		{
		return this.sib_priority_str;
		}

	public boolean isHanging_token_part_of_path_info()
		{
		return this.fg_hanging_token_part_of_path_info;
		}

	}
