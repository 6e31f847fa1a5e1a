/*
 * Holds one pagelet's loading data: its identity name, file priority card and four priority
 * strings, all fixed at construction. It also carries a set of string attributes and two values
 * that can be set later, the load class name and the NSP context URI path. Accessors for those two
 * lock the instance, so a value set on one thread is seen by readers on another.
 */
package jp.norsavia.firecat.pagelet;

import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.StrAttrContext;

public class PageletLoadingInfoImpl implements IPageletLoadingInfo{
	
  
  /**
   * Each instance gets its own attribute store in the constructor, and the attribute methods
   * delegate to it.
   */
  StrAttrContext initAttrContext = null;
  
  String idt_name = null;
  //load_classname is the corresponding class name of the pagelet.
  String load_classname = null;
  
  //the uri path representation of the nsp weblet
  String nsp_contet_uri_path = null;
  
  private FilePriorityCard filePriorityCard = null;
  /**
   * These "0" defaults are always replaced by the constructor arguments, which may be null.
   */
  private String delegate_priority_str = "0"; 
  private String usr_specified_priority_str = "0";
  private String hierarchy_priority_str = "0";
  private String sib_priority_str = "0";
  
  public PageletLoadingInfoImpl(
  String idt_name,
  FilePriorityCard p_filePriorityCard, 
  String delegate_priority_str, 
  String usr_specified_priority_str, 
  String hierarchy_priority_str, 
  String sib_priority_str){
    
    this.initAttrContext = new StrAttrContext();
    
    this.idt_name = idt_name;
    
  	this.filePriorityCard = p_filePriorityCard;
  	this.delegate_priority_str = delegate_priority_str;  	
  	this.usr_specified_priority_str = usr_specified_priority_str;
  	this.hierarchy_priority_str = hierarchy_priority_str;
  	this.sib_priority_str = sib_priority_str;
  }
  
  public String getAttr(String key){
    return initAttrContext.getAttr(key);
  }
  
  public String[] getAttrNames(){
    return initAttrContext.getAttrKeys();
  }
  
  public void setAttr(String key, String val){
    initAttrContext.setAttr(key, val);
  }
  
  public void removeAttr(String key){
    initAttrContext.removeAttr(key);
  }
  
  public String getIdt_Name(){
    return idt_name;
  }
  
  public String getLoadClassName(){
    // Locking pairs with setLoadClassName so the class name can be set after the info is shared.
    synchronized(this){
      return load_classname;
    }
  }
  
  public void setLoadClassName(String load_classname) {
    synchronized(this) {
      this.load_classname = load_classname;
    }
  }
  
  public FilePriorityCard getFilePriorityCard(){
  	return filePriorityCard;
  }
  
  public String getDelegate_priority_str(){
  	return delegate_priority_str;
  }
  
  public String getUsr_specified_priority_str(){
  	return usr_specified_priority_str;
  }
  
  public String getHierarchy_priority_str(){
    return hierarchy_priority_str;
  }
  
  public String getSib_priority_str(){
  	return sib_priority_str;
  }
  
  public String getNspContextUriPath(){
    // Null until setNspContextUriPath runs; the no-cache loader throws when it finds null here.
    synchronized(this){
      return nsp_contet_uri_path;
    }
  }
   
  public void setNspContextUriPath(String nsp_contet_uri_path){
    synchronized(this){
      this.nsp_contet_uri_path = nsp_contet_uri_path;
    }
  }
}
