/*
 * Field hiding test: the hiding field and overriding getter return "From child".
 */
package jp.norsavia.util.test;

public class ChildObject extends ParentObject{
	String str = "From child";
	
	public String getStr(){
		return str;
	}

}
