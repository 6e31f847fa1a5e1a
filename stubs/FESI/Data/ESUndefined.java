// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

/**
 * Script undefined; Utils maps it to Rhino's Undefined.
 */
public final class ESUndefined extends ESValue
{
	public String toString()
	{
		return "undefined";
	}
}
