// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import FESI.Interpreter.Evaluator;

/**
 * A Java array seen as a script object.
 */
public class ESArrayWrapper extends ESObject
{
	private final Object javaArray;

	public ESArrayWrapper(Object javaArray, Evaluator evaluator)
	{
		super(null, evaluator);
		this.javaArray = javaArray;
	}

	public Object toJavaObject()
	{
		return javaArray;
	}
}
