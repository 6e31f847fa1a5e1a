package jp.norsavia.firecat.msg;

public class Msg
{
	/**
	 * Null until setOut is called, so callers must set it before printing through it.
	 */
	public static MsgOut out = null;
	
	
	public static void setOut(final MsgOut p_out)
	{//set the msg to use.
		out = p_out;
	
		}//setOut
	}//Msg
