/*
 * Turns a FESI value into a plain Java or Rhino value so that database results can be handed back
 * to Rhino scripts.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import FESI.Data.ESArrayWrapper;
import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESString;
import FESI.Data.ESUndefined;

import org.mozilla.javascript.Undefined;

public class Utils {
	/**
	 * DBは文字列、数値、bool、NULLといったデータが来るので、
	 * JavaScriptオブジェクトを含んでいるときは考慮に入れない。
	 */
	public static Object convertFesiToRhino(Object var_obj){
		Object ret_obj = null;
		if(var_obj instanceof ESString){
			ret_obj = ((ESString)var_obj).toString();
		}else if(var_obj instanceof ESNumber){
			ret_obj = ((ESNumber)var_obj).toJavaObject();
		}else if(var_obj instanceof ESBoolean){
			ret_obj = ((ESBoolean)var_obj).booleanValue();
		}else if(var_obj instanceof ESUndefined){
			// FESI undefined maps to Rhino's Undefined.instance while FESI null becomes Java null,
			// so scripts can still tell the two apart.
			ret_obj = Undefined.instance;
		}else if(var_obj instanceof ESNull){
			ret_obj = null;
		} else if(var_obj instanceof ESArrayWrapper){
			ret_obj = (((ESArrayWrapper)var_obj).toJavaObject());
		}else{
			// Any other object, such as an ESRowSet, is returned unchanged;
			// Database.executeRetrieval checks for row sets itself.
			ret_obj = var_obj;
		}
		return ret_obj;
	}
}
