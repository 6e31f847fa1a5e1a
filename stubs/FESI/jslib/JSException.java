// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.jslib;

import FESI.Exceptions.EcmaScriptException;
import jp.norsavia.firecat.nsp.ecmascript.AEcmaScriptException;
import jp.norsavia.firecat.nsp.ecmascript.AJsException;

/**
 * A script error seen through JSGlobalObject; it carries the EcmaScriptException with the line.
 */
public class JSException extends AJsException
{
	private final EcmaScriptException ecmaScriptException;

	public JSException(EcmaScriptException ecmaScriptException)
	{
		super(ecmaScriptException.getMessage());
		initCause(ecmaScriptException);
		this.ecmaScriptException = ecmaScriptException;
	}

	public AEcmaScriptException getOriginatingEcmaScriptException()
	{
		return ecmaScriptException;
	}
}
