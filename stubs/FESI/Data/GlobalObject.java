// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import java.util.Enumeration;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;

import FESI.Interpreter.Evaluator;

/**
 * The global object of an Evaluator: a Rhino top-level scope.
 */
public class GlobalObject extends ESObject
{
	private final Scriptable scope;

	public GlobalObject(Scriptable scope, Evaluator evaluator)
	{
		super(null, evaluator);
		this.scope = scope;
	}

	public Scriptable getScope()
	{
		return scope;
	}

	public Enumeration getProperties()
	{
		Vector<String> names = new Vector<String>();
		for (Object id : scope.getIds())
			names.add(String.valueOf(id));
		return names.elements();
	}
}
