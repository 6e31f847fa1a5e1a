// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Exceptions;

import jp.norsavia.firecat.nsp.ecmascript.AEcmaScriptException;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

/**
 * A script error with its script line (-1 if unknown). The originating exception is the Java
 * exception a host method threw, or null for an error of the script itself.
 */
public class EcmaScriptException extends AEcmaScriptException
{
	private int line_number = -1;
	private String simpleMessage;
	private Throwable originatingException;

	public EcmaScriptException(String message)
	{
		this(message, null);
	}

	public EcmaScriptException(String message, Throwable originatingException)
	{
		super(message);
		this.simpleMessage = message;
		this.originatingException = originatingException;
		if (originatingException != null)
			initCause(originatingException);
	}

	public EcmaScriptException(RhinoException re)
	{
		this(re.getMessage(), re instanceof WrappedException ? ((WrappedException) re).getWrappedException() : null);
		this.simpleMessage = re.details();
		this.line_number = re.lineNumber() > 0 ? re.lineNumber() : -1;
		if (originatingException == null)
			initCause(re);
	}

	public int getLineNumber()
	{
		return line_number;
	}

	public String getSimpleMessage()
	{
		return simpleMessage;
	}

	public Throwable getOriginatingException()
	{
		return originatingException;
	}
}
