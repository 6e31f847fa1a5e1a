// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

import java.util.Collections;
import java.util.Enumeration;

import FESI.Interpreter.Evaluator;

/**
 * Script object with a prototype; ESDatabase and ESRowSet extend it.
 */
public abstract class ESObject extends ESValue
{
	protected ESObject prototype;
	protected Evaluator evaluator;

	protected ESObject(ESObject prototype, Evaluator evaluator)
	{
		this.prototype = prototype;
		this.evaluator = evaluator;
	}

	/**
	 * Names of the object's enumerable properties; none unless the object stands for a Rhino one.
	 */
	public Enumeration getProperties()
	{
		// Always empty in this stub, unlike FESI, which enumerates the object's properties.
		return Collections.emptyEnumeration();
	}
}
