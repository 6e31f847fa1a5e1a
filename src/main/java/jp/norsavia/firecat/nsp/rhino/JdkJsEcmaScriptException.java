/*
 * Adapts a javax.script ScriptException into the project's AEcmaScriptException. It keeps the
 * original exception and a line number. When the engine reports no line, the number is recovered
 * by parsing the message.
 */
package jp.norsavia.firecat.nsp.rhino;

import javax.script.ScriptException;

import jp.norsavia.firecat.nsp.ecmascript.AEcmaScriptException;

public class JdkJsEcmaScriptException extends AEcmaScriptException
{
	protected ScriptException scriptException=null;
	
	private int line_number=-1;
	
	public JdkJsEcmaScriptException(ScriptException se)
	{
		// The superclass message is the script message with the suffix appended directly, with no
		// separator.
		super(se.getMessage()+"RhinoEcmaScriptException");
		this.scriptException=se;
		this.line_number=this.scriptException.getLineNumber();
		
		// -1 means the engine gave no line, so the message text is searched instead.
		if(this.line_number==-1)
		{
			String err_msg=se.getMessage();
			int line_number_start_marker=err_msg.lastIndexOf("(<Unknown Source>#");
			if(line_number_start_marker!=-1)
			{
				// 18 is the length of "(<Unknown Source>#", so the index lands on the first digit.
				// For "...(<Unknown Source>#42)" the substring is "42".
				int line_number_start_index=line_number_start_marker+18;
				String line_number_str=err_msg.substring(line_number_start_index,err_msg.indexOf(")",line_number_start_index));
				try
				{
					this.line_number=Integer.parseInt(line_number_str);
				}
				catch(NumberFormatException nfe)
				{
					this.line_number=-1;
				}
			}
		}
	}
	
	@Override
	public int getLineNumber()
	{
		return this.line_number;
	}

	@Override
	public Throwable getOriginatingException()
	{
		return this.scriptException;
	}

	@Override
	public String getSimpleMessage()
	{
		return this.scriptException.getMessage();
	}
	

}
