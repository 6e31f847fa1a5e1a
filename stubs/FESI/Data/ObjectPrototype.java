// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import FESI.Interpreter.Evaluator;

/**
 * Plain object used as a prototype (Object.prototype, or the row-set prototype of the Database extension).
 */
public class ObjectPrototype extends ESObject
{
	public ObjectPrototype(ESObject prototype, Evaluator evaluator)
	{
		super(prototype, evaluator);
	}
}
