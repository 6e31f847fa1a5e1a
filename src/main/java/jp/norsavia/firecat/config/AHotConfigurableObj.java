/*
 * Base for configuration objects that are built from a DOM element and can be reconfigured while
 * running, with each change made as a transaction. A caller runs beginConfig, then updateConfig,
 * then either commitConfig or rollbackConfig. beginConfig snapshots this object's node, its
 * attributes and its child objects. updateConfig checks the element name, loads the attributes and
 * then reconciles the child objects with the child nodes. Commit and rollback pass down to the
 * attribute container and the child container, then call the subclass hook. Subclasses set
 * element_name and idt_attr_name, register every allowed attribute in hotAttrContainer and build
 * children in createNewHotConfigObj.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.config.ConfigException;
import jp.norsavia.util.param_value_checker.BoolValChecker;
import jp.norsavia.util.param_value_checker.IntValChecker;
import jp.norsavia.util.param_value_checker.StrValChecker;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AHotConfigurableObj implements IHotConfigurableObj{
	//
	// attrs management.
	//
	protected HotAttrContainer hotAttrContainer            = null;
	protected HotConfigObjContainer hotConfigObjContainer  = null;

	//
	// value checker. valid for creation.
	//
	protected StrValChecker strValChecker = new StrValChecker();
	protected BoolValChecker boolValChecker = new BoolValChecker();
	protected IntValChecker intValChecker = new IntValChecker();

	//
	// config management
	//
	protected Node current_configNode      = null;
	/**
	 * Holds the node that was current at beginConfig so rollback can put it back; it is null
	 * outside a transaction.
	 */
	protected Node old_configNode          = null;
	/**
	 * Guards begin, commit and rollback so repeated calls do nothing.
	 */
	protected boolean fg_in_config_tx      = false;

	//
	// immutables
	//
	protected String idt_attr_name    = null;
	/**
	 * processAttrs and checkNode_name require these values; a null idt_attr_name means the element
	 * has no identifying attribute.
	 */
	protected String element_name     = null;


	public Node getConfigNode(){
		return this.current_configNode;
	}

	public AHotConfigurableObj(){
		this.hotAttrContainer = new HotAttrContainer();
		this.hotConfigObjContainer = new HotConfigObjContainer();
		return;
	}


	public void beginConfig() {
		synchronized(this){
		  // A second beginConfig while a transaction is open is ignored, so the first snapshot is
		  // kept.
		  if (this.fg_in_config_tx == false){
		    //regist old_configNode.
		    this.old_configNode = this.current_configNode;
		    
		    //regist old values.
		    this.hotAttrContainer.beginConfig();
		    this.hotConfigObjContainer.beginConfig();
		    
		    this.fg_in_config_tx = true;

		    // The hook runs only after the snapshots exist and the flag is set.
		    this.processBeginConfig();
		  }
		}
	}

	public void commitConfig() {
		synchronized(this){
		  if (this.fg_in_config_tx == true){
		    this.hotAttrContainer.commitConfig();
		    this.hotConfigObjContainer.commitConfig();
		    this.old_configNode = null;
		    this.fg_in_config_tx = false;

		    this.processCommitConfig();
		  }
		}
	}

	public void rollbackConfig() {
		synchronized(this){
		  if (this.fg_in_config_tx == true){
		    this.hotAttrContainer.rollbackConfig();
		    this.hotConfigObjContainer.rollbackConfig();
		    // Puts back the node from before the failed update along with the attribute and child
		    // values.
		    this.current_configNode = this.old_configNode;
		    this.old_configNode = null;
		    this.fg_in_config_tx = false;

		    this.processRollbackConfig();
		  }
		}
	}

	public void updateConfig(Node configNode) throws ConfigException{
		synchronized(this){
		  try{
		    // The node is recorded before any check, so a rollback must restore old_configNode
		    // over it.
		    this.current_configNode = configNode;
		
		    this.checkNode_name();
		    
		    this.processAttrs(configNode.getAttributes());
		    this.processBeforeUpdateChildNodes();
		    this.processUpdateChildNodes(configNode.getChildNodes());
		    this.processAfterUpdateChildNodes();
		  }catch(CartonConfigRtException cce){
		    // A failure already wrapped by a child passes up unchanged after this level rolls
		    // back; the rollback only has effect if beginConfig was called.
		    this.rollbackConfig();
		    throw cce;
		  }catch(ConfigException ce){
		    // The identifier is read before the rollback because the rollback restores the old
		    // attribute values. For example, if a new name="b" fails, the message still shows "b"
		    // rather than the old "a".
		    String temp_idt_indentifier = getIdt_indentifier();
		    this.rollbackConfig();
		    throw new CartonConfigRtException("ConfigException from : " + temp_idt_indentifier + " msg: " + ce.getMessage(), ce);
		  }
		}
	}

	public void checkNode_name() throws ConfigException{
	  // For example, an object whose element_name is "carton" rejects a node named "box".
	  if ( this.current_configNode.getNodeName().equals(this.getElement_name()) == false ){
	    throw new ConfigException("Element/Node Name mismatch: " + this.getElement_name() + "/" + current_configNode.getNodeName());
	  }
	  return;
	}

	protected void processAttrs(NamedNodeMap configAttrNamedNodeMap) throws ConfigException{
	  // A null attribute map has nothing to load, so the method returns before the identifier
	  // check as well.
	  if (configAttrNamedNodeMap == null){ return; }
	  int i;
	  int size = configAttrNamedNodeMap.getLength();


	  Attr cur_attr;
	  String cur_attr_name;
	  for(i = 0; i < size; i ++){
	    cur_attr = (Attr) configAttrNamedNodeMap.item(i);

	    cur_attr_name = cur_attr.getName();
	    // Every attribute must be registered beforehand; an unknown one aborts the whole update.
	    if (this.hotAttrContainer.hasAttr(cur_attr_name) == false){
	      throw new ConfigException("Unexpected Attribute for " + getElement_name() + ": " + getElement_name() + "." + cur_attr_name);
	    }

	    // setAttr also runs the registered value checker and throws if the value is refused.
	    this.hotAttrContainer.setAttr(cur_attr_name, cur_attr.getValue());
	  }

	  if (this.hasIdt_attr() == true){
	    // The identifier value falls back to its default if it was not set. A value of "", "null"
	    // or null fails isSpecified and throws.
	    if (this.isSpecified(this.getIdt_attr_value()) == false ){
	      throw new ConfigException("Idt_attr not specified for " + getElement_name() + ".");
	    }
	  }

	  
	}


	protected void processUpdateChildNodes(NodeList childNodeList) throws ConfigException{
	  // An element with no child nodes at all returns here, so existing child objects are neither
	  // removed nor updated.
	  if( childNodeList.getLength() == 0){
	    //nothing to do.
	    return;
	  }
		
	  // All three lists are taken from the same child list before any change is made.
	  HotConfigObjList deletedHotConfigObjList = hotConfigObjContainer.getDeletedHotConfigObjListFromNodeList(childNodeList);
	  NodeList existingHotConfigNodeList = hotConfigObjContainer.getExistingHotConfigNodeListFromNodeList(childNodeList);
	  NodeList newHotConfigNodeList = hotConfigObjContainer.getNewHotConfigNodeListFromNodeList(childNodeList);
			
	  if (AppLogger.out.isDebugMode() == true){
	    for(int i = 0; i < childNodeList.getLength(); i ++){
	      Node aNode = childNodeList.item(i);
	      AppLogger.out.printlnDebug("Child Node: " + aNode.getNodeName());
	    }
			
	    for(int i = 0; i < existingHotConfigNodeList.getLength(); i ++){
	      Node aNode = existingHotConfigNodeList.item(i);
	      AppLogger.out.printlnDebug("Existing Node: " + aNode.getNodeName());
	    }
				
	    for(int i = 0; i < newHotConfigNodeList.getLength(); i ++){
	      Node aNode = newHotConfigNodeList.item(i);
	      AppLogger.out.printlnDebug("New Node: " + aNode.getNodeName());
	    }
	  }

	  //first remove all destroyed hotconfigs.	
	  hotConfigObjContainer.removeHotConfigObjs(deletedHotConfigObjList);
			
	  hotConfigObjContainer.updateConfigs(existingHotConfigNodeList);
			
	  // all added hotconfigobjs are registered on this scope. the commit/rollbacking will be done on this scope.
	  IHotConfigurableObj newHotConfigObj = null;
	  int i;
	  int size = newHotConfigNodeList.getLength();
	  for(i = 0; i < size; i ++){
	    newHotConfigObj = this.createNewHotConfigObj(newHotConfigNodeList.item(i));
	    // A null from createNewHotConfigObj means the node makes no object, and it is skipped.
	    if(newHotConfigObj != null){
	      hotConfigObjContainer.addNewHotConfigObj(newHotConfigObj);
	    }
	  }

	}
	

	
	abstract protected IHotConfigurableObj createNewHotConfigObj(Node childNode) throws ConfigException;
	abstract protected void processBeforeUpdateChildNodes()  throws ConfigException;
	abstract protected void processAfterUpdateChildNodes()  throws ConfigException;
	abstract protected void processCommitConfig();
	abstract protected void processRollbackConfig();
	abstract protected void processBeginConfig();
	abstract protected void processDestroy();


	public String getIdt_indentifier(){
		// For example, element "carton" with attribute name="a" gives carton(name="a").
		return this.getElement_name() + "(" + this.getIdt_attr_name() + "=\"" + this.getIdt_attr_value() + "\")";
	}
	
	public String getElement_name(){
		return this.element_name;
	}

	public boolean hasIdt_attr(){
	  if (this.idt_attr_name != null){ return true; }
	  return false;
	}

	public String getIdt_attr_name(){
	  return this.idt_attr_name;
	}

	public String getIdt_attr_value(){
	  return this.hotAttrContainer.getAttrValue(this.getIdt_attr_name());
	}
	
	/**
	 * Child objects are destroyed before this object's own hook runs.
	 */
	public void destroy() {
	  this.hotConfigObjContainer.destroy();
	  this.processDestroy();
	  return;
	}
	
	public boolean isSpecified(String value){
	  boolean result = false;
	  // For example, "x" is specified, while null, "" and the literal text "null" are not.
	  if (value != null && value.equals("") == false && value.equals("null") == false){
	    result = true;
	  }
	  return result;
	}
	


}
