// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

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

	/**
	 * Page and tag buffers print one script value as the script prints it (undefined, null, 3), so
	 * Rhino need not choose among the Java print overloads.
	 */
	private static final WrapFactory wrapFactory = new WrapFactory()
	{
		@Override
		public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType)
		{
			if (!(javaObject instanceof ANspBodyBuffer))
				return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
			ANspBodyBuffer buffer = (ANspBodyBuffer) javaObject;
			return new NativeJavaObject(scope, javaObject, staticType)
			{
				@Override
				public Object get(String name, Scriptable start)
				{
					if (!name.equals("print") && !name.equals("println"))
						return super.get(name, start);
					return new LambdaFunction(scope, name, 1, (cx2, s, thisObj, args) -> {
						if (args.length == 0 && name.equals("println")) {
							buffer.println();
						} else {
							Object arg = args.length == 0 ? Undefined.instance : args[0];
							String str = arg instanceof Wrapper ? String.valueOf(((Wrapper) arg).unwrap()) : Context.toString(arg);
							if (name.equals("print"))
								buffer.print(str);
							else
								buffer.println(str);
						}
						return Undefined.instance;
					});
				}
			};
		}
	};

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
			cx.setWrapFactory(wrapFactory);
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
		Context.enter().setWrapFactory(wrapFactory);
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
