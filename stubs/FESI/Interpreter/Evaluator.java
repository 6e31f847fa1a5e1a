// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Interpreter;

import java.lang.reflect.InvocationTargetException;

import jp.norsavia.firecat.nsp.rhino.fesiext.Database;
import jp.norsavia.firecat.nsp.rhino.fesiext.RowSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import FESI.Data.ESObject;
import FESI.Data.GlobalObject;
import FESI.Data.ObjectPrototype;
import FESI.Exceptions.EcmaScriptException;

/**
 * One interpreter: a Rhino scope with the standard objects, plus the extensions added by name.
 */
public class Evaluator
{
	private final GlobalObject globalObject;
	private final ObjectPrototype objectPrototype = new ObjectPrototype(null, this);

	public Evaluator()
	{
		Context cx = Context.enter();
		try {
			globalObject = new GlobalObject(cx.initStandardObjects(), this);
		} finally {
			Context.exit();
		}
	}

	public GlobalObject getGlobalObject()
	{
		return globalObject;
	}

	public ESObject getObjectPrototype()
	{
		return objectPrototype;
	}

	/**
	 * BasicIO gives write/writeln to stdout; JavaAccess needs nothing, as Rhino's standard objects
	 * already hold Packages/java; Database defines the project's Rhino Database and RowSet classes.
	 */
	public void addMandatoryExtension(String extensionName) throws EcmaScriptException
	{
		Scriptable scope = globalObject.getScope();
		// Only these three names are known here; FESI loads any extension class by its name.
		if (extensionName.equals("FESI.Extensions.BasicIO")) {
			defineWrite(scope, "write", "");
			defineWrite(scope, "writeln", System.lineSeparator());
		} else if (extensionName.equals("FESI.Extensions.JavaAccess")) {
			// nothing to add
		} else if (extensionName.equals("FESI.Extensions.Database")) {
			Context.enter();
			try {
				ScriptableObject.defineClass(scope, Database.class);
				ScriptableObject.defineClass(scope, RowSet.class);
			} catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
				throw new EcmaScriptException("Cannot load extension " + extensionName, e);
			} finally {
				Context.exit();
			}
		} else {
			throw new EcmaScriptException("Extension not found: " + extensionName);
		}
	}

	private static void defineWrite(Scriptable scope, String name, String end)
	{
		ScriptableObject.defineProperty(scope, name, new LambdaFunction(scope, name, 1, (cx, s, thisObj, args) -> {
			StringBuilder sb = new StringBuilder();
			for (Object arg : args)
				sb.append(Context.toString(arg));
			System.out.print(sb.append(end));
			return Context.getUndefinedValue();
		}), ScriptableObject.DONTENUM);
	}
}
