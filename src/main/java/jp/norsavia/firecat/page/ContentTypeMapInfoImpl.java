/*
 * Holds one content-type mapping: an identifier, the file extensions it covers, a content type, a
 * FilePriorityCard and four priority values kept as text. The constructor sets every field, and
 * afterwards the fields are only read, through getters that return the stored references as given.
 */
package jp.norsavia.firecat.page;

import jp.norsavia.firecat.priority.FilePriorityCard;

public class ContentTypeMapInfoImpl implements IContentTypeMapInfo
{
	/**
	 * These initial values are always replaced by the constructor, which stores its arguments as
	 * passed, nulls included.
	 */
	private String idt_name = "";
	private String [] ext_type_arr = new String[0];
	private String content_type = "";
	private FilePriorityCard filePriorityCard = null;
	/**
	 * Priorities are held as text; nothing here parses them or checks their range.
	 */
	private String delegate_priority_str = "0";
	private String usr_specified_priority_str = "0";
	private String hierarchy_priority_str = "0";
	private String sib_priority_str = "0";

	public ContentTypeMapInfoImpl(String idt_name,String [] ext_type_arr,String content_type,FilePriorityCard p_filePriorityCard
			,String delegate_priority_str,String usr_specified_priority_str,String hierarchy_priority_str,String sib_priority_str)
	{
		this.idt_name = idt_name;
		// The array is stored by reference, so later changes by the caller show through
		// getExtTypes.
		this.ext_type_arr = ext_type_arr;
		this.content_type = content_type;
		this.filePriorityCard = p_filePriorityCard;
		this.delegate_priority_str = delegate_priority_str;
		this.usr_specified_priority_str = usr_specified_priority_str;
		this.hierarchy_priority_str = hierarchy_priority_str;
		this.sib_priority_str = sib_priority_str;
	}

	public String [] getExtTypes()
	{
		return ext_type_arr;
	}

	public String getContentType()
	{
		return content_type;
	}

	public String getIdt_name() {
		return idt_name;
	}

	public FilePriorityCard getFilePriorityCard() {
		return filePriorityCard;
	}

	public String getDelegate_priority_str() {
		return delegate_priority_str;
	}

	public String getUsr_specified_priority_str() {
		return usr_specified_priority_str;
	}

	public String getHierarchy_priority_str() {
		return hierarchy_priority_str;
	}

	public String getSib_priority_str() {
		return sib_priority_str;
	}
}
