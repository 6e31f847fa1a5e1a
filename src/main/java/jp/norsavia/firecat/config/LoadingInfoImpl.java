/*
 * Holds one loading entry for LoadingCache: the id name used as cache key, the class name to
 * instantiate, free-form string attributes and the priority values from IPriorityInfo. The id name
 * and priority values are fixed by the constructor, while the class name and attributes are filled
 * in afterwards through setLoadClassName and setAttr.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.StrAttrContext;

public class LoadingInfoImpl implements ILoadingInfo
	{
	StrAttrContext initAttrContext = null;
	String idt_name = null;
	/**
	 * Starts null, because the constructor takes no class name; it stays null until
	 * setLoadClassName runs.
	 */
	String load_classname = null;

	// Priority Info
	private FilePriorityCard filePriorityCard = null;
	/**
	 * These "0" defaults never survive: the only constructor assigns all four fields, so a null
	 * argument leaves null.
	 */
	private String delegate_priority_str = "0";
	private String usr_specified_priority_str = "0";
	private String hierarchy_priority_str = "0";
	private String sib_priority_str = "0";

	public LoadingInfoImpl( String idt_name,
							FilePriorityCard p_filePriorityCard,
							String delegate_priority_str,
							String usr_specified_priority_str,
							String hierarchy_priority_str,
							String sib_priority_str )
		{
		this.initAttrContext = new StrAttrContext();
		this.idt_name = idt_name;

		this.filePriorityCard = p_filePriorityCard;
		this.delegate_priority_str = delegate_priority_str;
		this.usr_specified_priority_str = usr_specified_priority_str;

		this.hierarchy_priority_str = hierarchy_priority_str;
		this.sib_priority_str = sib_priority_str;
		}

	public String getAttr( String key )
		{
		return this.initAttrContext.getAttr( key );
		}

	public String[] getAttrNames()
		{
		return this.initAttrContext.getAttrKeys();
		}

	public void setAttr( String key, String value )
		{
		this.initAttrContext.setAttr( key, value );
		}

	public void removeAttr( String key )
		{
		this.initAttrContext.removeAttr( key );
		}

	public String getIdt_Name()
		{
		return this.idt_name;
		}

	public String getLoadClassName()
		{
		// Class name access is synchronized because it is the field set after construction;
		// LoadingCache reads it to decide whether a replacement info should drop the cached
		// instance.
		synchronized( this )
			{
			return this.load_classname;
			}
		}

	public void setLoadClassName( String load_classname )
		{
		synchronized( this )
			{
			this.load_classname = load_classname;
			}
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

	}
