/*
 * Base of the hiding test: its field and getter give "From parent".
 */
package jp.norsavia.util.test;

public class ParentObject {
	String str = "From parent";
	
	public String getStr(){
		return str;
	}

}
