/*
 * Value holder pairing a priority string with a sub-priority string, both set by the constructor
 * and read through getters.
 */
package jp.norsavia.firecat.priority;

public class FilePriorityCard {
	String priority_str="0";
	String sub_priority_str="0";
	public FilePriorityCard(String priority_str,String sub_priority_str) {
		this.priority_str=priority_str;
		this.sub_priority_str=sub_priority_str;
	}
	public String getPriority_str() {
		return priority_str;
	}
	public String getSub_priority_str() {
		return sub_priority_str;
	}
}
