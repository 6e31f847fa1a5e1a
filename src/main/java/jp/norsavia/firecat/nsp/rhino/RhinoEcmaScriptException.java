/*
 * Adapts an exception from the Rhino engine into AEcmaScriptException. It stores the exception and
 * a line number supplied by the caller. When the caller passes -1, it tries to read the line from
 * the message. getOriginatingException unwraps a Rhino WrappedException, so the underlying Java
 * exception is reported.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.firecat.nsp.ecmascript.AEcmaScriptException;

import org.mozilla.javascript.WrappedException;

public class RhinoEcmaScriptException extends AEcmaScriptException
{
	protected Exception rhinoException=null;
	
	private int line_number=-1;
	
	/**
	 * Passing -1 as line_number asks the constructor to recover the line from the message text.
	 */
	public RhinoEcmaScriptException(Exception re,int line_number)
	{
		// The superclass message is the Rhino message with the suffix joined directly, with no
		// separator.
		super(re.getMessage()+"RhinoEcmaScriptException");
		this.rhinoException=re;
		this.line_number=line_number;
		
		if(this.line_number==-1)
		{
			String err_msg=re.getMessage();
			int line_number_start_marker=err_msg.lastIndexOf("(<Unknown Source>#");
			if(line_number_start_marker!=-1)
			{
				// 18 skips the marker "(<Unknown Source>#". For "...(<Unknown Source>#7)" the
				// digits "7" are parsed.
				int line_number_start_index=line_number_start_marker+18;
				String line_number_str=err_msg.substring(line_number_start_index,err_msg.indexOf(")",line_number_start_index));
				try
				{
					this.line_number=Integer.parseInt(line_number_str);
				}
				catch(NumberFormatException nfe)
				{
					// A non-numeric value between the marker and ")" leaves the line unknown.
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
		// A Java exception thrown under the script (such as HaltRequestRtException) comes
		// wrapped by Rhino; the filters look for that exception itself.
		if(this.rhinoException instanceof WrappedException)
		{
			return ((WrappedException)this.rhinoException).getWrappedException();
		}
		return this.rhinoException;
	}

	@Override
	public String getSimpleMessage()
	{
		// Uses the outer exception's message, even when getOriginatingException returns the
		// wrapped one.
		return this.rhinoException.getMessage();
	}
	

}
