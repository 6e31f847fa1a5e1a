/*
 * Sends each message to two sinks: a file through FileOutWriter, and a PrintStream that starts as
 * System.err and can be replaced by setErrStream. dprint and dprintln write only when the debug
 * flag given at construction is set, while print and println always write. The file is written
 * before the stream, so when the file write throws an IOException, the exception is printed and
 * that message never reaches the stream.
 */
package jp.norsavia.firecat.msg;

import java.io.IOException;
import java.io.PrintStream;

import jp.norsavia.util.FileOutWriter;

public class CombinedMsgOut implements MsgOut
{
	boolean fg_debug = false;
	FileOutWriter fileOutWriter = null;
	/**
	 * Must stay non-null, because every write method calls it without a check and setErrStream
	 * stores its argument as given.
	 */
	PrintStream err = null;
	
	
	
	public CombinedMsgOut(final String file_name, final String file_name_prefix, final String file_name_suffix, final String file_directory_absolute, final boolean fg_keep_msg_history, boolean fg_debug)
	{
		this.fg_debug = fg_debug;
		
		// Keeping history passes true for all three trailing FileOutWriter flags; otherwise only
		// the last flag is true.
		if(fg_keep_msg_history)	{
			fileOutWriter = new FileOutWriter(file_name, file_name_prefix, file_name_suffix, file_directory_absolute, true, true, true);
			}
		else	{		
			fileOutWriter = new FileOutWriter(file_name, file_name_prefix, file_name_suffix, file_directory_absolute, false, false, true);
			}
		err = System.err;
		}
		
	//-------------------------------------------------------------------------
	
	public void setErrStream(final PrintStream p_err)
	{err = p_err;} //setErrStream
	
	//-------------------------------------------------------------------------
	
	public void dprint(final String p_str)
	{							
		try {
		if(fg_debug)
		{
			fileOutWriter.write(p_str);
			err.print(p_str);
			}
		}
		catch(final IOException ioe)
		{ioe.printStackTrace();}
		
		}//dprint
	
	//-------------------------------------------------------------------------
	
	public void dprintln(final String p_str)
	{	
		try {
		if(fg_debug)
		{fileOutWriter.writeln(p_str);
			err.println(p_str);}
		}
		catch(final IOException ioe)
		{ioe.printStackTrace();}
		
		}//dprintln
	
	//-------------------------------------------------------------------------
	
	public void print(final String p_str)
	{							
		try {
		
			fileOutWriter.write(p_str);
			err.print(p_str);
		
			
		}
		catch(final IOException ioe)
		{ioe.printStackTrace();}
		
		}//print
	
	//-------------------------------------------------------------------------
	
	public void println(final String p_str)
	{	
		try {
		
			fileOutWriter.writeln(p_str);
			err.println(p_str);
			
		}
		catch(final IOException ioe)
		{ioe.printStackTrace();}
		
		}//println
	
	
	
}//CombinedMsgOut
