/*
 * Message sink contract; CombinedMsgOut writes the d-prefixed pair only in debug mode.
 */
package jp.norsavia.firecat.msg;

public interface MsgOut
{
	public void print(final String p_str);
	
	public void dprint(final String p_str);
	
	public void println(final String p_str);
	
	public void dprintln(final String p_str);
	
	}//interface MsgOut
