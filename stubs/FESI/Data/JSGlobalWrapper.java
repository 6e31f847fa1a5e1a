// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;
import FESI.jslib.JSException;
import FESI.jslib.JSGlobalObject;

/**
 * Runs script text in the evaluator's global scope and moves values between Java and script.
 */
public class JSGlobalWrapper implements JSGlobalObject
{
	private final Scriptable scope;

	public JSGlobalWrapper(GlobalObject globalObject, Evaluator evaluator)
	{
		this.scope = globalObject.getScope();
	}

	/**
	 * Line numbers of errors count from 1 at the first line of the script text.
	 */
	public Object eval(String script) throws JSException
	{
		Context cx = Context.enter();
		try {
			// Interpreted mode: page scripts can be too large for a compiled class.
			cx.setOptimizationLevel(-1);
			return toJava(cx.evaluateString(scope, script, "eval", 1, null));
		} catch (RhinoException re) {
			throw new JSException(new EcmaScriptException(re));
		} finally {
			Context.exit();
		}
	}

	public Object getMember(String name)
	{
		return toJava(ScriptableObject.getProperty(scope, name));
	}

	public void setMember(String name, Object value)
	{
		Context.enter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	private static Object toJava(Object value)
	{
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Number)
			return new ESNumber(((Number) value).doubleValue()).toJavaObject();
		if (value == Undefined.instance || value == Scriptable.NOT_FOUND)
			return null;
		return value;
	}
}
