/*
 * Keeps named string attributes with a default value, a value checker and a transaction snapshot
 * for each. Four structures share one position per attribute: attrDictionary, default_values,
 * old_values and valueCheckHandlers. addNewAttr appends to all four, which keeps them aligned.
 * Current values start as null, and reads fall back to the default. beginConfig copies current
 * values into old_values, rollbackConfig writes them back and commitConfig clears them.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.ObjVector;
import jp.norsavia.util.OrderedStrDictionary;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrVector;
import jp.norsavia.util.config.ConfigException;
import jp.norsavia.util.param_value_checker.ParamValChecker;

public class HotAttrContainer{
	OrderedStrDictionary attrDictionary  = null;
	StrVector default_values             = null;
	StrVector old_values                 = null;
	ObjVector valueCheckHandlers         = null;
	boolean fg_in_config_tx              = false;


	public HotAttrContainer(){
		this.attrDictionary = new OrderedStrDictionary();
		this.default_values = new StrVector();
		this.old_values = new StrVector();
		this.valueCheckHandlers = new ObjVector();
	}

	public void addNewAttr(String attr_name, String attr_default_value, ParamValChecker paramValChecker){
		synchronized(this){
			// A duplicate name or a null default is silently ignored, so that name stays
			// unregistered and hasAttr stays false for it.
			if(this.attrDictionary.indexOfKey(attr_name) == -1 && attr_default_value != null){
				this.attrDictionary.setValue(attr_name, null);
				this.default_values.addStr(attr_default_value);
				this.old_values.addStr(null);
				this.valueCheckHandlers.addObj(paramValChecker);
			}
		}
	}

	public boolean hasAttr(String attr_name){
		if(this.attrDictionary.indexOfKey(attr_name) != -1){
		  return true;
		}
		return false;
	}



	public String[] getAttrNames(){
		return this.attrDictionary.getKeys();
	}
	/**
	 * Each value is resolved through getAttrValue, so attributes that were never set show their
	 * defaults.
	 */
	public String[] getAttrValues(){
		String[] attr_name_arr = this.attrDictionary.getKeys();
		
		String[] attr_value_arr = new String[attr_name_arr.length];
		for( int i = 0; i < attr_name_arr.length; i ++){
			attr_value_arr[i] = this.getAttrValue(attr_name_arr[i]);
		}
		return attr_value_arr;
	}
	public StrAttrContext getAttrCopy(){
		String[] attr_name_arr = this.attrDictionary.getKeys();
		
		String[] attr_value_arr = new String[attr_name_arr.length];
		for( int i = 0; i < attr_name_arr.length; i ++){
			attr_value_arr[i] = this.getAttrValue(attr_name_arr[i]);
		}
		return new StrAttrContext(attr_name_arr, attr_value_arr);
	}
	/**
	 * For example, "port" with default "80" reads "80" until setAttr("port", "8080") is called,
	 * and "8080" after that; an unregistered name gives null.
	 */
	public String getAttrValue(String attr_name){
		synchronized(this){
			String ret_str = this.attrDictionary.getValue(attr_name);
			if (ret_str == null){
				int attr_index = this.attrDictionary.indexOfKey(attr_name);
				if (attr_index != -1 ){
					ret_str = this.default_values.getStrAt(attr_index);
				}
			}
			return ret_str;
		}
	}


	public void setAttr(String attr_name, String attr_value) throws ConfigException{
		synchronized(this){
		  // A null value leaves the current value unchanged and is not checked.
		  if (attr_value == null){ return; }
		  int key_index = this.attrDictionary.indexOfKey(attr_name);
		  ParamValChecker valChecker = (ParamValChecker)this.valueCheckHandlers.getObjAt(key_index);
		  if ( (key_index == -1) || (valChecker.isAcceptableValue(attr_value) == false) ){
		    throw new ConfigException("Unacceptable Attr: " + attr_name + "=\"" + attr_value + "\"");
		  }
		  String curr_value = this.attrDictionary.getValueAt(key_index);
		  // Writing an equal value again is skipped.
		  if (attr_value.equals(curr_value) == false){
		    this.attrDictionary.setValue(attr_name, attr_value);
		  }
		}
	}

	/**
	 * Compares the current value with the snapshot from beginConfig. Outside a transaction the
	 * snapshot is null, so any attribute that has been set reports true. An unregistered name also
	 * reports true.
	 */
	public boolean hasAttrChange(String attr_name){
		synchronized(this){
			boolean ret_bool = true;
			int key_index = this.attrDictionary.indexOfKey(attr_name);
			if(key_index != -1){
				String old_value = this.old_values.getStrAt(key_index);
				String curr_value = this.attrDictionary.getValueAt(key_index);
				if( (curr_value == old_value) || ( (curr_value != null) && curr_value.equals(old_value)) ){
					ret_bool = false;
				}
			}
			return ret_bool;
		}
	}

	public boolean hasChange(){
		synchronized(this){	
			boolean ret_bool = false;
			// Outside a transaction this always reports false.
			if(this.fg_in_config_tx == true){
				String[] old_value_arr = this.old_values.getAllStrs();
				String[] curr_value_arr = this.attrDictionary.getValues();
				int value_count = curr_value_arr.length;
				int i;
				for( i = 0; i < value_count; i ++){
					// The three tests cover a value added, a value cleared and a value altered.
					// For example, an old "a" against a current "b" reports a change.
					if( (old_value_arr[i] != null && curr_value_arr[i] == null) ||
					          (old_value_arr[i] == null && curr_value_arr[i] != null) ||
					          ( (old_value_arr[i] != null && curr_value_arr[i] != null) && curr_value_arr[i].equals(old_value_arr[i]) == false) ){
						ret_bool = true;
						break;
					}
				}
			}
			return ret_bool;
		}
	}

	public void beginConfig(){
		synchronized(this){
		  if(this.fg_in_config_tx == false){
		    this.fg_in_config_tx = true;
		    int i;
		    // The loop uses the size of old_values, which grows together with attrDictionary in
		    // addNewAttr.
		    int old_values_count = old_values.size();
		    for(i = 0; i < old_values_count; i ++) {
		      this.old_values.setStrAt(i, this.attrDictionary.getValueAt(i));
		    }
		  }
		}
	}

	public void rollbackConfig(){
		synchronized(this){
			if(this.fg_in_config_tx == true){
				int i;
				String old_value;
				int old_values_count = this.old_values.size();
				for(i = 0; i < old_values_count; i ++){
					old_value = this.old_values.getStrAt(i);
					// Restores each raw value, which may be null, and then clears the snapshot
					// slot.
					this.attrDictionary.setValueAt(i, old_value);
					this.old_values.setStrAt(i, null);
				}
				this.fg_in_config_tx = false;
			}
		}
	}

	public void commitConfig(){
		synchronized(this){
			if(this.fg_in_config_tx == true){
				int i;
				int old_values_count = this.old_values.size();
				for(i = 0; i < old_values_count; i ++){
					// Only the snapshot is cleared; the current values stay as set.
					this.old_values.setStrAt(i, null);
				}
				this.fg_in_config_tx = false;
			}
		}
	}

}
