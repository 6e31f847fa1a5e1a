package jp.norsavia.util.test;

import FESI.Data.JSGlobalWrapper;
import FESI.Interpreter.Evaluator;
import FESI.jslib.JSException;
import FESI.jslib.JSGlobalObject;

import java.lang.reflect.InvocationTargetException;

import jp.norsavia.firecat.nsp.rhino.fesiext.Database;
import jp.norsavia.firecat.nsp.rhino.fesiext.RowSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Scriptable class used to test how Rhino passes undefined and null into Java methods.
 */
public class Temp extends ScriptableObject{
	/**
	 * defineClass needs a public no-argument constructor.
	 */
	public Temp()
	{
	}
	
	public void jsConstructor()
	{
	}

	public void print(Undefined param_obj)
	{
		// A non-null Undefined argument means the script passed undefined, and a Java null means
		// the script passed null.
		if(param_obj != null)
		{
			System.out.print("undefined");
		}
		else
		{
			System.out.print("null");
		}
	}
	
	public void println(Undefined param_obj)
	{
		if(param_obj != null)
		{
			System.out.println("undefined");
		}
		else
		{
			System.out.println("null");
		}
	}
	
	public void println(String param_obj)
	{
		System.out.println("String: " + param_obj);
	}
	
	/**
	 * defineClass uses this as the script-visible class name.
	 */
	public String getClassName()
	{
		return "Temp";
	}

	public Object getUndefined()
	{
		return(Undefined.instance);
	}
	
	/**
	 * The jsFunction_ prefix shows it to scripts as getObj.
	 */
	public Object jsFunction_getObj()
	{
		return Boolean.FALSE;
	}
	
	/**
	 * Runs one script under both Rhino and FESI to compare the output.
	 */
	public static void main(String[] args) {
		// Creates and enters a Context. The Context stores information
		// about the execution environment of a script.
		Context cx = Context.enter();
		try {	
			// Initialize the standard objects (Object, Function, etc.)
			// This must be done before scripts can be executed.
			Scriptable scope = cx.initStandardObjects();
			
			// Set up "out" as a JavaScript variable 
			Object jsOut = Context.javaToJS(System.out, scope);
			// System.out is wrapped, so out.println(num) picks a Java overload for a JS number,
			// while '' + num forces the String overload.
			ScriptableObject.putProperty(scope, "out", jsOut);
			
			cx.getWrapFactory();
			
			// Registering these classes makes them constructible by name from script code.
			ScriptableObject.defineClass(scope, Temp.class);
			
			//Database factory
			ScriptableObject.defineClass(scope, Database.class);
			
			//RowSet object
			ScriptableObject.defineClass(scope, RowSet.class);

			String print_str = "var num = 10;\n";
			print_str += "out.println(num);\n";
			print_str += "out.println('' + num);\n";
			
			Object obj = cx.evaluateString(scope, print_str, "<cmd>", 1, null);
			

			// The script's value is its last expression statement.
			System.err.println(Context.toString(obj));
			
			// Run the same script with the FESI evaluator
			Evaluator evaluator = new Evaluator();
			JSGlobalObject global = new JSGlobalWrapper(
			        evaluator.getGlobalObject(), evaluator);
			// The FESI run uses its own global object, so "out" has to be set again.
			global.setMember("out", System.out);
			global.eval(print_str);
		} catch (JSException jse) {
			jse.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (InstantiationException ie) {
			ie.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		} finally {
			Context.exit();
		}
	}
}
